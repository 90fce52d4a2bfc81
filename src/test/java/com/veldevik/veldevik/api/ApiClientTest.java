/*
 * Checks ApiClient against TestBackend. A GET with a login key returns the wallet, a GET without a
 * key returns the error body as text instead of throwing, and a refused login POST returns its
 * error JSON.
 */
package com.veldevik.veldevik.api;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldevik.veldevik.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sendsTheTokenAndReturnsAnErrorStatusBodyAsText() throws Exception {
        String phone = TestBackend.newCustomer(context, "12345");
        String key = TestBackend.logIn(context, phone, "12345");
        ApiClient client = new ApiClient(context);

        JSONArray wallet = new JSONArray(client.get("user/wallet_details/", key));
        assertTrue(wallet.getJSONObject(0).has("current_balance"));

        // With an empty token, the returned error body contains detail.
        assertTrue(client.get("user/wallet_details/", "").contains("detail"));

        // Phone 0781234567 logs in as 256781234567, and the password 00000 differs from 12345, so
        // the login is refused.
        String refused = client.post(new JSONObject().put("username", "256" + phone.substring(1)).put("password", "00000"), "rest-auth/login", "");
        assertTrue(new JSONObject(refused).has("non_field_errors"));
    }
}
