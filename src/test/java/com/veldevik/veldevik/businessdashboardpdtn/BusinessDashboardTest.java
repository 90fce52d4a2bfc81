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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessDashboardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Today's and all-time collections, as the dashboard opened from the drawer shows them. */
    private long[] totals() {
        ListView list = ListScreens.open(businessdashboardpdtnListActivity.class,
                new Intent(context, businessdashboardpdtnListActivity.class), R.id.listViewExpense, 1).findViewById(R.id.listViewExpense);
        return new long[]{Long.parseLong(text(list, 0, R.id.textViewToday)), Long.parseLong(text(list, 0, R.id.textViewAlltime))};
    }

    @Test
    public void aCustomersPaymentAddsToTheBusinessTotals() throws Exception {
        String customer = TestBackend.newCustomer(context, "12345");
        ListScreens.signIn(ListScreens.MERCHANT_PHONE, ListScreens.MERCHANT_PIN);
        long[] before = totals();

        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "3100", ListScreens.note(), "");

        long[] after = totals();
        assertEquals(before[0] + 3100, after[0]);
        assertEquals(before[1] + 3100, after[1]);
    }
}
