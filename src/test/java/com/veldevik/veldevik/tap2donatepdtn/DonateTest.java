/*
 * Runs the donation path from the campaign list through the duties screen and the donation form to
 * the user's donation list, with a new customer signed in before each test. Each screen is built
 * from the Intent the previous one started, so the extras flow as they do in the app. Other tests
 * build the donation form from a hand-made Intent for creator 802. They cover an amount too large
 * for an int, a balance that never loaded, and the time format of the donee payment list.
 */
package com.veldevik.veldevik.tap2donatepdtn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.userdonationspdtn.userdonationstap2paypdtnListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Tap to donate: pick a campaign from the list, donate from the wallet, find the donation under "My Donations". */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        String phone = TestBackend.newCustomer(app, "12345");
        TestBackend.signInThroughLogin(phone, "12345");
    }

    @Test
    public void donateToADoneeFromTheListAndSeeItUnderMyDonations() throws Exception {
        tap2donatepdtnListActivity campaigns = Robolectric.buildActivity(tap2donatepdtnListActivity.class).setup().get();
        ListView list = campaigns.findViewById(R.id.listViewExpense);
        // The campaign list fills later, and the wait ends once an adapter is set.
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        // The row is found by its title, because its position depends on what the backend lists.
        int position = positionOf(list.getAdapter(), "Books for Gulu");
        // performItemClick needs the row's view, and the position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        tap2donatepdtnBusinessDuties duties = Robolectric.buildActivity(tap2donatepdtnBusinessDuties.class,
                shadowOf(campaigns).getNextStartedActivity()).setup().get();
        duties.findViewById(R.id.make_payment_pdtn).performClick();
        Intent form = shadowOf(duties).getNextStartedActivity();
        tap2donatepdtnActivity donate = Robolectric.buildActivity(tap2donatepdtnActivity.class, form).setup().get();
        // The form shows a dialog while it loads, so waiting for it to close means its data is in
        // before the amount is entered.
        TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Send Donation to: \nBooks for Gulu", ((TextView) donate.findViewById(R.id.action_bar_title)).getText().toString());

        ((TextView) donate.findViewById(R.id.editAmount)).setText("2000");
        // No reason is filled here, unlike the scan forms, and the save still reaches the
        // confirmation.
        donate.findViewById(R.id.btnSave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(donate::isFinishing);
        // After the donation the form starts the campaign list again.
        assertEquals(tap2donatepdtnListActivity.class.getName(), shadowOf(donate).getNextStartedActivity().getComponent().getClassName());

        userdonationstap2paypdtnListActivity mine = Robolectric.buildActivity(userdonationstap2paypdtnListActivity.class).setup().get();
        ListView rows = mine.findViewById(R.id.listViewUserPayments);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        // The new customer has made only this one donation, so the list has a single row.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("UGX 2,000", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
    }

    @SuppressWarnings("unchecked")
    private static int positionOf(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((Map<String, String>) adapter.getItem(i)).get("donee_title"))) return i;
        }
        throw new AssertionError("no campaign " + title);
    }

    private tap2donatepdtnActivity form() {
        // The form is built from fixed extras instead of the list: a collection key, creator id
        // 802, the titles and a String production flag.
        Intent form = new Intent(app, tap2donatepdtnActivity.class).putExtra("collection_key", "CK802").putExtra("created_by", "802")
                .putExtra("callback_host", "Books for Gulu").putExtra("donee_title", "Books for Gulu").putExtra("is_semi_production", "false");
        return Robolectric.buildActivity(tap2donatepdtnActivity.class, form).setup().get();
    }

    @Test
    public void anAmountTooLargeForTheFormIsRefused() {
        tap2donatepdtnActivity donate = form();
        TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((TextView) donate.findViewById(R.id.editAmount)).setText("5000000000");
        // 5000000000 is beyond int range and is refused with the under-500 toast.
        donate.findViewById(R.id.btnSave).performClick();
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBalanceThatDidNotLoadLeavesTheDonationToTheServer() {
        // The backend is offline while the form is set up, so its loads fail. The finally brings
        // the backend back before the save.
        TestBackend.offline(true);
        tap2donatepdtnActivity donate;
        try {
            donate = form();
            TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestBackend.offline(false);
        }
        ((TextView) donate.findViewById(R.id.editAmount)).setText("2000");
        donate.findViewById(R.id.btnSave).performClick();
        // With no balance loaded the form does not refuse the amount itself; it still asks for
        // confirmation and leaves the check to the server.
        assertEquals("Donate Confirmation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aTimeWithMicrosecondsShowsItsOwnMinute() {
        // created_by selects the payments made to donee 802.
        Intent donee = new Intent(app, tap2donatepdtnListActivityPayments.class).putExtra("created_by", "802");
        tap2donatepdtnListActivityPayments payments = Robolectric.buildActivity(tap2donatepdtnListActivityPayments.class, donee).setup().get();
        ListView list = payments.findViewById(R.id.listViewUserPayments);
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        // After populatePayments with this reply, item 0 carries the formatted time under
        // "pub_date", with the fraction parsed and 10:15 kept.
        payments.populatePayments("[{\"amount\":\"1000\",\"partyId\":\"256772000001\",\"payeeNote\":\"Books\","
                + "\"publication_date\":\"2024-03-01T10:15:00.999999\"}]");
        assertEquals("Friday, Mar 01 2024 - 10:15 AM", ((Map<?, ?>) list.getAdapter().getItem(0)).get("pub_date"));
    }
}
