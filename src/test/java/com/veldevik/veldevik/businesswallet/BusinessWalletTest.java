/*
 * Tests the business wallet list. A customer payment to the shared merchant must show as a Cash In
 * row with a formatted amount, and the action bar title must hold the balance. It also feeds
 * showTransactions a JSON reply directly to check date formatting without the server. The offline
 * test checks that search and the spinner cope with a failed load.
 */
package com.veldevik.veldevik.businesswallet;

import static com.veldevik.veldevik.ListScreens.MERCHANT_ID;
import static com.veldevik.veldevik.ListScreens.rowWith;
import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessWalletTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCustomersPaymentIsCashInWithTheBalanceInTheTitle() throws Exception {
        String customer = TestBackend.newCustomer(context, "12345");
        ListScreens.signIn(ListScreens.MERCHANT_PHONE, ListScreens.MERCHANT_PIN);
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "2600", ListScreens.note(), "");

        Activity wallet = ListScreens.open(businesswalletListActivity.class, new Intent(context, businesswalletListActivity.class), R.id.listViewExpense, 1);
        ListView list = wallet.findViewById(R.id.listViewExpense);
        int row = rowWith(list, R.id.textViewDescription, customer);
        // The amount is shown with its currency and a thousands separator, so 2600 becomes UGX
        // 2,600.
        assertEquals("UGX 2,600", text(list, row, R.id.textViewAmount));
        assertEquals("Cash In", text(list, row, R.id.textViewModed));

        // The title view is looked up by id and may not exist yet, so the test waits for it.
        TestBackend.idleUntil(() -> wallet.findViewById(R.id.action_bar_title) != null);
        String title = ((TextView) wallet.findViewById(R.id.action_bar_title)).getText().toString();
        // Row 0's balance is stripped to its digits, and the title is compared from the word
        // Balance onward. For example, a balance shown as UGX 12,600 must appear as Balance : UGX
        // 12600.
        assertEquals("Balance : UGX " + text(list, 0, R.id.textViewBalance).replaceAll("\\D", ""), title.substring(title.indexOf("Balance")));
    }

    @Test
    public void withoutTheServerSearchDoesNotCrashAndTheSpinnerStops() throws Exception {
        TestBackend.signInThroughLogin(TestBackend.newCustomer(context, "12345"), "12345");
        TestBackend.offline(true);
        try {
            Activity wallet = Robolectric.buildActivity(businesswalletListActivity.class).setup().get();
            // Search is issued before loading ends, and the spinner must still end hidden
            // afterwards.
            ListScreens.search(wallet, "cash");
            TestBackend.idleUntil(() -> wallet.findViewById(R.id.progressBid).getVisibility() == View.GONE);
        } finally {
            TestBackend.offline(false);
        }
    }

    @Test
    public void aTransactionTimeWithMicrosecondsShowsItsOwnMinute() throws Exception {
        TestBackend.signInThroughLogin(TestBackend.newCustomer(context, "12345"), "12345");
        businesswalletListActivity wallet = Robolectric.buildActivity(businesswalletListActivity.class).setup().get();
        // The created_at value has six fractional digits. The expected text must keep the minute
        // written in the value, 10:15, not one shifted by the fraction.
        wallet.showTransactions("[{\"value\": \"500\", \"phone_number\": \"0772000111\", \"mode\": \"Cash In\", \"running_balance\": \"500\","
                + " \"wallet\": \"w\", \"created_at\": \"2024-03-05T10:15:30.999999\"}]");
        assertEquals("Tuesday, Mar 05 2024 - 10:15 AM", text(wallet.findViewById(R.id.listViewExpense), 0, R.id.textViewDate));
    }
}
