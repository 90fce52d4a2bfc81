/*
 * Tests userpaymentsListActivity. A merchant and a customer are created, and the customer's
 * payment request is posted straight to the merchant's collections endpoint with ApiClient. After
 * the customer signs in through the login screen, the list must show that one payment with its
 * amount, note and "Mobile Money" as its mode. A second test searches the list while offline and
 * passes if nothing throws.
 */
package com.veldevik.veldevik.userpayments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.ListScreens;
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
public class UserPaymentsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void paymentsToMerchantsAreListed() throws Exception {
        ApiClient api = new ApiClient(app);
        String merchant = TestBackend.newCustomer(app, "12345");
        String merchantKey = TestBackend.logIn(app, merchant, "12345");
        // The merchant's id is the "id" of the first user/detail object, read with the merchant's
        // own key.
        String merchantId = new JSONArray(api.get("user/detail", merchantKey)).getJSONObject(0).getString("id");
        String customer = TestBackend.newCustomer(app, "12345");
        // The post uses a key from the customer's own login, and partyId carries the customer's
        // phone number. The path ends in the merchant's id, not phone.
        api.post(new JSONObject().put("amount", "8000").put("partyId", customer).put("payeeNote", "Airtime"),
                "collections/merchant_mobile_requests/" + merchantId, TestBackend.logIn(app, customer, "12345"));

        // The customer signs in through the login screen only after both backend calls, so the
        // list opens as the customer.
        TestBackend.signInThroughLogin(customer, "12345");
        Activity payments = Robolectric.buildActivity(userpaymentsListActivity.class).setup().get();
        ListView list = payments.findViewById(R.id.listViewExpense);
        TestBackend.idleUntil(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("8000", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals("Airtime", ((TextView) row.findViewById(R.id.textViewReason)).getText().toString());
        // The test expects "Mobile Money" as the mode for a request made through the
        // merchant_mobile_requests route.
        assertEquals("Mobile Money", ((TextView) row.findViewById(R.id.textViewModed)).getText().toString());
    }

    @Test
    public void searchBeforeThePaymentsLoadDoesNotCrash() throws Exception {
        TestBackend.signInThroughLogin(TestBackend.newCustomer(app, "12345"), "12345");
        // Offline, the list never loads, so the search runs on a screen without data. The finally
        // block restores the connection for later tests.
        TestBackend.offline(true);
        try {
            ListScreens.search(Robolectric.buildActivity(userpaymentsListActivity.class).setup().get(), "Airtime");
        } finally {
            TestBackend.offline(false);
        }
    }
}
