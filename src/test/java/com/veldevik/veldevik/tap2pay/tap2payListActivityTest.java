/*
 * Drives the tap2pay merchant screens in Robolectric against TestBackend, with a new customer
 * signed in before each test. The main test walks from the merchant list to that merchant's
 * payments, then to the payment form and back. Each screen is built from the Intent its
 * predecessor started. The other two tests feed SendPaymentTask a failure reply directly, and
 * search a list whose merchants never load.
 */
package com.veldevik.veldevik.tap2pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class tap2payListActivityTest {

    @Before
    public void signIn() throws Exception {
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
        TestBackend.signInThroughLogin(phone, "24680");
    }


    /**
     * Waits only until an adapter is attached, so the returned list may still be empty; callers
     * read the count themselves.
     */
    static ListView loaded(Activity screen) {
        ListView rows = screen.findViewById(R.id.listViewExpense);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        return rows;
    }

    @Test
    public void payingAMerchantFromTheListShowsInItsPayments() {
        tap2payListActivity merchants = Robolectric.buildActivity(tap2payListActivity.class).setup().get();
        ListView list = loaded(merchants);
        // The scan has no upper bound, so the merchant must be in the list; rows are matched by
        // the name stored under callback_host.
        int at = 0;
        while (!"Mama Rose Kitchen".equals(((Map<?, ?>) list.getAdapter().getItem(at)).get("callback_host"))) at++;
        // Clicks by position only, with no row view.
        list.performItemClick(null, at, at);

        Activity payments = Robolectric.buildActivity(tap2payListActivityPayments.class, TestBackend.awaitNextScreen(merchants)).setup().get();
        // A new customer starts with no payments to this merchant.
        assertEquals(0, loaded(payments).getAdapter().getCount());
        payments.findViewById(R.id.fab).performClick();

        Activity form = Robolectric.buildActivity(tap2payActivity.class, TestBackend.awaitNextScreen(payments)).setup().get();
        ((EditText) form.findViewById(R.id.editAmount)).setText("12000");
        ((EditText) form.findViewById(R.id.editNumber)).setText("0772555124");
        ((EditText) form.findViewById(R.id.editReason)).setText("Lunch");
        // Gives the reason field focus before saving, as a user who just typed would have.
        TestBackend.focus(form, form.findViewById(R.id.editReason));
        form.findViewById(R.id.btnSave).performClick();

        // The Intent the form starts after saving is reused to rebuild the payments list, so its
        // extras must be enough to show the new payment.
        Intent back = TestBackend.awaitNextScreen(form);
        assertEquals("602", back.getStringExtra("created_by"));
        ListView paid = loaded(Robolectric.buildActivity(tap2payListActivityPayments.class, back).setup().get());
        assertEquals(1, paid.getAdapter().getCount());
        android.view.View row = paid.getAdapter().getView(0, null, paid);
        assertEquals("12000", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals("Lunch", ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString());
    }

    @Test
    public void aFailureReplyThatContainsTheWordSuccessIsNoPayment() {
        tap2payActivity form = Robolectric.buildActivity(tap2payActivity.class).setup().get();
        String reply = "{\"status\": \"failed\", \"detail\": \"Payment was not successful\"}";
        // Calls the task's onPostExecute directly with an empty request body, skipping the
        // network. The reply says failed although its detail contains "successful", so it must end
        // as a failure: shown as a toast, with no screen started.
        form.new SendPaymentTask(new org.json.JSONObject()).onPostExecute(reply);
        assertEquals(reply, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void searchBeforeTheMerchantsLoadDoesNotCrash() {
        TestBackend.offline(true);
        try {
            ListScreens.search(Robolectric.buildActivity(tap2payListActivity.class).setup().get(), "Mama");
        } finally {
            TestBackend.offline(false);
        }
    }
}
