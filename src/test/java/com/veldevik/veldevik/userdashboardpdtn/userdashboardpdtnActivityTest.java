/*
 * Tests the pdtn payment form opened for a merchant given by intent extras. The action bar title
 * must name the merchant from callback_host. A filled save must show "Request Success" and reveal
 * scrollViewbid, and the backend must then hold one mobile request under the merchant id with the
 * entered amount and note. A save with nothing focused must still set the required error on the
 * amount.
 */
package com.veldevik.veldevik.userdashboardpdtn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class userdashboardpdtnActivityTest {

    @Test
    public void thePaymentRequestReachesTheMerchant() throws Exception {
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
        TestBackend.signInThroughLogin(phone, "24680");

        // created_by "601" is the id the request is later looked up under. callback_host appears
        // in the title after "Send Payment to: " and a line break.
        Intent merchant = new Intent(RuntimeEnvironment.getApplication(), userdashboardpdtnActivity.class)
                .putExtra("collection_key", "CK601").putExtra("created_by", "601").putExtra("callback_host", "Kikuubo Hardware");
        userdashboardpdtnActivity form = Robolectric.buildActivity(userdashboardpdtnActivity.class, merchant).setup().get();
        assertEquals("Send Payment to: \nKikuubo Hardware", form.getSupportActionBar().getTitle().toString());
        ((EditText) form.findViewById(R.id.editAmount)).setText("45000");
        ((EditText) form.findViewById(R.id.editNumber)).setText(phone);
        ((EditText) form.findViewById(R.id.editReason)).setText("Nails");
        // The reason field is focused before saving. saveWithNoFocusedFieldShowsTheRequiredErrors
        // covers the same click with no focused field.
        TestBackend.focus(form, form.findViewById(R.id.editReason));
        form.findViewById(R.id.btnSave).performClick();

        // Success is detected by scrollViewbid becoming shown. Only then is the toast text read.
        TestBackend.idleUntil(() -> form.findViewById(R.id.scrollViewbid).isShown());
        assertEquals("Request Success", ShadowToast.getTextOfLatestToast().toString());
        // A new key from logIn, with the form as Context, lets the test read the backend directly.
        // A record under collections/merchant_mobile_requests/601 shows the request reached the
        // merchant named by created_by.
        String key = TestBackend.logIn(form, phone, "24680");
        JSONArray paid = new JSONArray(new ApiClient(form).get("collections/merchant_mobile_requests/601", key));
        assertEquals(1, paid.length());
        assertEquals("45000", paid.getJSONObject(0).getString("amount"));
        // The note typed into editReason comes back as payeeNote, and the amount as the same
        // string "45000".
        assertEquals("Nails", paid.getJSONObject(0).getString("payeeNote"));
    }

    @Test
    public void saveWithNoFocusedFieldShowsTheRequiredErrors() throws Exception {
        TestBackend.signInThroughLogin(TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680"), "24680");
        Intent merchant = new Intent(RuntimeEnvironment.getApplication(), userdashboardpdtnActivity.class)
                .putExtra("collection_key", "CK601").putExtra("created_by", "601").putExtra("callback_host", "Kikuubo Hardware");
        userdashboardpdtnActivity form = Robolectric.buildActivity(userdashboardpdtnActivity.class, merchant).setup().get();
        // No field is filled or focused, so the save must still check every field and mark the
        // amount as required.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(form.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.editAmount)).getError().toString());
    }
}
