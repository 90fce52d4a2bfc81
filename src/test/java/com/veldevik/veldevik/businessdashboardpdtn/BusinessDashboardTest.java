/*
 * Checks that the pdtn dashboard's totals rise by exactly what one payment and one remittance add,
 * using the shared merchant from ListScreens. That merchant's totals aren't known in advance, so
 * they are read before and after and compared by difference.
 */
package com.veldevik.veldevik.businessdashboardpdtn;

import static com.veldevik.veldevik.ListScreens.MERCHANT_ID;
import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessDashboardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Today's and all-time collections and remittances, as the dashboard opened from the drawer shows them in its one row. */
    private long[] totals() {
        ListView list = ListScreens.open(businessdashboardpdtnListActivity.class,
                new Intent(context, businessdashboardpdtnListActivity.class), R.id.listViewExpense, 1).findViewById(R.id.listViewExpense);
        // The test waits until the all-time remittance cell no longer reads the text "null", since
        // Long.parseLong would throw on it.
        TestBackend.idleUntil(() -> !text(list, 0, R.id.textViewrAlltime).equals("null"));
        assertEquals(1, list.getAdapter().getCount());
        // The array order is today's collections, all-time collections, today's remittances,
        // all-time remittances, and the assertions index by these positions.
        return new long[]{Long.parseLong(text(list, 0, R.id.textViewToday)), Long.parseLong(text(list, 0, R.id.textViewAlltime)),
                Long.parseLong(text(list, 0, R.id.textViewrToday)), Long.parseLong(text(list, 0, R.id.textViewrAlltime))};
    }

    @Test
    public void paymentsAndRemittancesAddToTheBusinessTotals() throws Exception {
        String customer = TestBackend.newCustomer(context, "12345");
        ListScreens.signIn(ListScreens.MERCHANT_PHONE, ListScreens.MERCHANT_PIN);
        long[] before = totals();

        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "3100", ListScreens.note(), "");
        // The remittance needs the merchant's key, fetched inline by logIn.
        new ApiClient(context).post(new JSONObject().put("amount", "1200").put("partyId", "0772000222").put("payerMessage", "Rent"),
                "remittances/transfers", TestBackend.logIn(context, ListScreens.MERCHANT_PHONE, ListScreens.MERCHANT_PIN));

        long[] after = totals();
        // For example, a before of {10000, 50000, 0, 2400} must become {13100, 53100, 1200, 3600}.
        assertEquals(before[0] + 3100, after[0]);
        assertEquals(before[1] + 3100, after[1]);
        assertEquals(before[2] + 1200, after[2]);
        assertEquals(before[3] + 1200, after[3]);
    }
}
