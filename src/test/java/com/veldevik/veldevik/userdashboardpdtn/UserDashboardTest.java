/*
 * Checks the pdtn dashboard list. A new customer pays the shared merchant once through the wallet
 * request route and donates once through its donate route. The dashboard's single row must then
 * show UGX 3000 for payments and UGX 1000 for donations, both today and all time. A second test
 * makes the load fail offline and waits for the progress view to be hidden.
 */
package com.veldevik.veldevik.userdashboardpdtn;

import static com.veldevik.veldevik.ListScreens.MERCHANT_ID;
import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDashboardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theDashboardTotalsTheCustomersPaymentsAndDonations() throws Exception {
        String customer = TestBackend.newCustomer(context, "12345");
        // The two payments use different routes, plain merchant_requests_wallet and its _donate
        // form. The dashboard shows them in separate columns: textViewToday and textViewAlltime
        // for payments, the d-suffixed views for donations.
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "3000", ListScreens.note(), "");
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet_donate/801", "1000", ListScreens.note(), "");
        ListScreens.signIn(customer, "12345");

        // The last argument to open matches the row count the test then expects. UserDonationsTest
        // passes 0 for an empty list.
        ListView list = ListScreens.open(userdashboardpdtnListActivity.class, new Intent(context, userdashboardpdtnListActivity.class),
                R.id.listViewExpense, 1).findViewById(R.id.listViewExpense);
        assertEquals(1, list.getAdapter().getCount());
        // Amounts here have a "UGX " prefix and no thousands separator. The donations and pdtn
        // payments lists show "UGX 2,500" style.
        assertEquals("UGX 3000", text(list, 0, R.id.textViewToday));
        assertEquals("UGX 3000", text(list, 0, R.id.textViewAlltime));
        assertEquals("UGX 1000", text(list, 0, R.id.textViewTodayd));
        assertEquals("UGX 1000", text(list, 0, R.id.textViewAlltimed));
    }

    @Test
    public void aFailedLoadStopsTheProgressBar() throws Exception {
        ListScreens.signIn(TestBackend.newCustomer(context, "12345"), "12345");
        TestBackend.offline(true);
        try {
            View progress = Robolectric.buildActivity(userdashboardpdtnListActivity.class).setup().get().findViewById(R.id.progressBid);
            // The wait ends only when the progress view is GONE. The test therefore passes only if
            // a failed load still hides it.
            TestBackend.idleUntil(() -> progress.getVisibility() == View.GONE);
        } finally {
            TestBackend.offline(false);
        }
    }
}
