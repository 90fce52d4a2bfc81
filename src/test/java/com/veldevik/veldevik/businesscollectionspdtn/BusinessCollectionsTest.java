/*
 * Covers the business-side tap2pay and scan2pay collection lists and the request form, with the
 * fixed merchant from ListScreens signed in and a new customer as payer. Payments go through
 * ListScreens.pay to a collections path ending in the merchant id. The lists are then opened with
 * the id and business name extras. Rows are found by the note each test generates, not assumed to
 * be first, except where search narrows the list to one. The offline test resets the backend in
 * finally so later tests still reach the server.
 */
package com.veldevik.veldevik.businesscollectionspdtn;

import static com.veldevik.veldevik.ListScreens.MERCHANT;
import static com.veldevik.veldevik.ListScreens.MERCHANT_ID;
import static com.veldevik.veldevik.ListScreens.MERCHANT_PHONE;
import static com.veldevik.veldevik.ListScreens.MERCHANT_PIN;
import static com.veldevik.veldevik.ListScreens.rowWith;
import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusinessCollectionsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Phone number of the customer created in setup. It is the payer, and it is also the value
     * each matching row shows as its description.
     */
    private String customer;

    @Before
    public void signInAsTheBusiness() throws Exception {
        customer = TestBackend.newCustomer(context, "12345");
        // The customer is created before the merchant signs in, so the session the screens use
        // belongs to the business, not the payer.
        ListScreens.signIn(MERCHANT_PHONE, MERCHANT_PIN);
    }

    /** The tap2pay collections list as the drawer opens it, with the business's id and name. */
    private Activity openList(Intent intent) {
        return ListScreens.open(businesstap2paycollectionspdtnListActivity.class, intent, R.id.listViewExpense, 1);
    }

    private Intent fromDrawer() {
        // Gives the list the same two extras the drawer passes: the merchant's id and its name.
        return new Intent(context, businesstap2paycollectionspdtnListActivity.class).putExtra("id", MERCHANT_ID).putExtra("business_name", MERCHANT);
    }

    @Test
    public void aCustomersPaymentShowsInTheCollections() throws Exception {
        String note = ListScreens.note();
        // The merchant_requests_wallet path routes this payment to the tap2pay list. The last
        // argument is left empty.
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "4500", note, "");

        ListView list = openList(fromDrawer()).findViewById(R.id.listViewExpense);
        int row = rowWith(list, R.id.textViewReason, note);
        assertEquals("4500", text(list, row, R.id.textViewAmount));
        assertEquals(customer, text(list, row, R.id.textViewDescription));
        // Payments made this way show mode Wallet, while a request sent from the form is expected
        // to show Mobile Money.
        assertEquals("Wallet", text(list, row, R.id.textViewModed));
    }

    @Test
    public void aScanPaymentShowsInTheScanCollections() throws Exception {
        String note = ListScreens.note();
        // The _qr path is what sends this payment to the scan2pay list rather than the tap2pay
        // one.
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet_qr/" + MERCHANT_ID, "2200", note, "");

        Intent intent = new Intent(context, businessscan2paycollectionspdtnListActivity.class).putExtra("id", MERCHANT_ID).putExtra("business_name", MERCHANT);
        ListView list = ListScreens.open(businessscan2paycollectionspdtnListActivity.class, intent, R.id.listViewExpense, 1).findViewById(R.id.listViewExpense);
        int row = rowWith(list, R.id.textViewReason, note);
        assertEquals("2200", text(list, row, R.id.textViewAmount));
        assertEquals(customer, text(list, row, R.id.textViewDescription));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        String note = ListScreens.note();
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "1200", note, "");
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "1300", ListScreens.note(), "");
        Activity screen = openList(fromDrawer());
        ListView list = screen.findViewById(R.id.listViewExpense);

        // The note is searched upper-cased, so matching must ignore case. Of the two payments,
        // only the 1200 one carries this note.
        ListScreens.search(screen, note.toUpperCase());
        // The count is polled until it drops to one rather than read right after the search call.
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("1200", text(list, 0, R.id.textViewAmount));
    }

    @Test
    public void theBusinessRequestsAPaymentAndSeesItInTheList() {
        Activity screen = openList(fromDrawer());
        screen.findViewById(R.id.fab).performClick();
        Activity form = Robolectric.buildActivity(businesscollectionspdtnActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        String note = ListScreens.note();
        ((EditText) form.findViewById(R.id.editNumber)).setText(customer);
        ((EditText) form.findViewById(R.id.editAmount)).setText("7000");
        ((EditText) form.findViewById(R.id.editReason)).setText(note);
        // The reason field is focused before saving. The no-focus case is covered by
        // saveWithNoFieldFocusedShowsTheMissingFields.
        TestBackend.focus(form, form.findViewById(R.id.editReason));
        form.findViewById(R.id.btnSave).performClick();
        TestBackend.idleUntil(form::isFinishing);
        assertEquals("Payment Success", ShadowToast.getTextOfLatestToast());

        Intent back = shadowOf(form).getNextStartedActivity();
        // The intent the form starts carries the merchant id back, so the reopened list loads the
        // same business.
        assertEquals(MERCHANT_ID, back.getStringExtra("id"));
        ListView list = openList(back).findViewById(R.id.listViewExpense);
        int row = rowWith(list, R.id.textViewReason, note);
        assertEquals("7000", text(list, row, R.id.textViewAmount));
        assertEquals(customer, text(list, row, R.id.textViewDescription));
        assertEquals("Mobile Money", text(list, row, R.id.textViewModed));
    }

    @Test
    public void theRequestFormRefusesMissingFieldsAndShowsARefusal() {
        Intent intent = new Intent(context, businesscollectionspdtnActivity.class).putExtra("id", MERCHANT_ID).putExtra("business_name", MERCHANT);
        Activity form = Robolectric.buildActivity(businesscollectionspdtnActivity.class, intent).setup().get();
        EditText phone = form.findViewById(R.id.editNumber);
        EditText amount = form.findViewById(R.id.editAmount);
        // With both fields empty and amount focused, save must set errors on both and move focus
        // to the phone field. The progress bar must stay GONE, showing nothing was sent.
        TestBackend.focus(form, amount);
        form.findViewById(R.id.btnSave).performClick();
        assertNotEquals(null, amount.getError());
        assertNotEquals(null, phone.getError());
        assertTrue(phone.hasFocus());
        assertEquals(View.GONE, form.findViewById(R.id.progressBid1).getVisibility());

        // above the mobile-money limit the request is refused: the form stays, with the reply shown
        phone.setText(customer);
        // The refusal for this amount comes from the server, not from local validation.
        amount.setText("5000001");
        form.findViewById(R.id.btnSave).performClick();
        // The test waits for both the scroll view to be visible again and a toast to exist before
        // reading the toast's text.
        TestBackend.idleUntil(() -> form.findViewById(R.id.scrollViewbid).getVisibility() == View.VISIBLE
                && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Insufficient mobile money balance"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void saveWithNoFieldFocusedShowsTheMissingFields() {
        // The intent has no extras and no field has focus, yet save must still set the amount
        // error.
        Activity form = Robolectric.buildActivity(businesscollectionspdtnActivity.class, new Intent(context, businesscollectionspdtnActivity.class)).setup().get();
        form.findViewById(R.id.btnSave).performClick();
        assertNotEquals(null, ((EditText) form.findViewById(R.id.editAmount)).getError());
    }

    @Test
    public void withoutTheServerSearchDoesNotCrash() {
        // Offline is switched back in finally so a failed assertion cannot leave later tests
        // without the server.
        TestBackend.offline(true);
        try {
            for (Activity screen : new Activity[]{Robolectric.buildActivity(businesstap2paycollectionspdtnListActivity.class, fromDrawer()).setup().get(),
                    Robolectric.buildActivity(businessscan2paycollectionspdtnListActivity.class, fromDrawer()).setup().get()}) {
                // Each screen waits for its spinner to be hidden, so search runs over whatever the
                // failed load left behind.
                TestBackend.idleUntil(() -> screen.findViewById(R.id.progressBid).getVisibility() == View.GONE);
                ListScreens.search(screen, "note");
            }
        } finally {
            TestBackend.offline(false);
        }
    }
}
