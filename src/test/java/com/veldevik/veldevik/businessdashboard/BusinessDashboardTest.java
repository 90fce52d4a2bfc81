/*
 * Checks the merchant dashboard's single totals row against a known history. A new merchant
 * receives two customer payments through collections/merchant_mobile_requests and sends one
 * remittance. The dashboard, opened as that merchant, must then show the collection and remittance
 * totals for today and for all time. Because the merchant was just created, the today and all-time
 * figures are equal. A second test checks that the spinner stops when the server is unreachable.
 */
package com.veldevik.veldevik.businessdashboard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessDashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void totalsAfterPayments() throws Exception {
        String merchant = TestBackend.newCustomer(app, "12345");
        String merchantKey = TestBackend.logIn(app, merchant, "12345");
        ApiClient api = new ApiClient(app);
        String merchantId = new JSONArray(api.get("user/detail", merchantKey)).getJSONObject(0).getString("id");
        String customer = TestBackend.newCustomer(app, "12345");
        String customerKey = TestBackend.logIn(app, customer, "12345");
        // Each payment is posted with the customer's key to a path ending in the merchant id, so
        // 3000 + 2500 gives the 5500 expected in both collection totals.
        for (String amount : new String[]{"3000", "2500"}) {
            api.post(new JSONObject().put("amount", amount).put("partyId", customer).put("payeeNote", "Bread"),
                    "collections/merchant_mobile_requests/" + merchantId, customerKey);
        }
        // Posted with the merchant's key, this 1200 transfer is the merchant's only remittance, so
        // both remittance totals read 1200.
        api.post(new JSONObject().put("amount", "1200").put("partyId", "0772000222").put("payerMessage", "Rent"),
                "remittances/transfers", merchantKey);

        // Signing in through the login screen comes after the API calls, so the dashboard loads
        // with all three recorded.
        TestBackend.signInThroughLogin(merchant, "12345");
        businessdashboardListActivity dashboard = Robolectric.buildActivity(businessdashboardListActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.listViewExpense);
        // The hidden progress bar marks the end of loading, and the adapter is read only after it.
        TestBackend.idleUntil(() -> dashboard.findViewById(R.id.progressBid).getVisibility() == View.GONE);

        assertEquals(1, list.getAdapter().getCount());
        // Passing null to getView builds a fresh row, so its values can be read without laying out
        // the list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5500", ((TextView) row.findViewById(R.id.textViewToday)).getText().toString());
        assertEquals("5500", ((TextView) row.findViewById(R.id.textViewAlltime)).getText().toString());
        assertEquals("1200", ((TextView) row.findViewById(R.id.textViewrToday)).getText().toString());
        assertEquals("1200", ((TextView) row.findViewById(R.id.textViewrAlltime)).getText().toString());
    }

    @Test
    public void withoutTheServerTheSpinnerStops() throws Exception {
        TestBackend.signInThroughLogin(TestBackend.newCustomer(app, "12345"), "12345");
        // The load must still end with the spinner hidden. The finally block restores the server
        // for later tests.
        TestBackend.offline(true);
        try {
            businessdashboardListActivity dashboard = Robolectric.buildActivity(businessdashboardListActivity.class).setup().get();
            TestBackend.idleUntil(() -> dashboard.findViewById(R.id.progressBid).getVisibility() == View.GONE);
        } finally {
            TestBackend.offline(false);
        }
    }
}
