/*
 * Two Robolectric tests of the userdashboard screens. The first registers a merchant and a
 * customer through the backend, has the customer pay the merchant from the request form, and
 * checks that the dashboard list totals that payment for today and for all time. The second checks
 * that a save with empty fields shows the required error. It also checks that searching a list
 * opened while offline does not throw.
 */
package com.veldevik.veldevik.userdashboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.ListScreens;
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
public class UserDashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void paymentFromRequestScreenShowsInDashboard() throws Exception {
        String merchant = TestBackend.newCustomer(app, "12345");
        String merchantKey = TestBackend.logIn(app, merchant, "12345");
        // The merchant's id is the "id" of the first object in the user/detail array fetched with
        // the merchant's own key. That id, not the phone number, goes in the created_by extra.
        String merchantId = new JSONArray(new ApiClient(app).get("user/detail", merchantKey)).getJSONObject(0).getString("id");
        String customer = TestBackend.newCustomer(app, "12345");
        // The merchant's key serves only the direct API call above. The customer is signed in
        // through the login screen last, before any screen is built.
        TestBackend.signInThroughLogin(customer, "12345");

        // created_by carries the merchant id found above and callback_host a shop name. These are
        // the only extras the form is given here.
        Intent open = new Intent(app, userdashboardActivity.class)
                .putExtra("created_by", merchantId).putExtra("callback_host", "Corner Shop");
        Activity form = Robolectric.buildActivity(userdashboardActivity.class, open).setup().get();
        ((EditText) form.findViewById(R.id.editNumber)).setText(customer);
        ((EditText) form.findViewById(R.id.editAmount)).setText("6000");
        ((EditText) form.findViewById(R.id.editReason)).setText("Sugar");
        // The reason field gets focus before the click. The second test covers the contrasting
        // save with no focused field.
        TestBackend.focus(form, form.findViewById(R.id.editReason));
        // Clearing earlier toasts makes the wait below end only on a toast shown by this save.
        ShadowToast.reset();
        form.findViewById(R.id.btnSave).performClick();
        TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Request Success", ShadowToast.getTextOfLatestToast());

        Activity dashboard = Robolectric.buildActivity(userdashboardListActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.listViewExpense);
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        // One row is expected. Today and all-time both read 6000 because the only payment is the
        // 6000 made just now.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("6000", ((TextView) row.findViewById(R.id.textViewToday)).getText().toString());
        assertEquals("6000", ((TextView) row.findViewById(R.id.textViewAlltime)).getText().toString());
    }

    @Test
    public void saveWithNoFocusedFieldAndSearchBeforeTheListLoadsDoNotCrash() throws Exception {
        // Nothing is typed and no field is focused before the click.
        TestBackend.signInThroughLogin(TestBackend.newCustomer(app, "12345"), "12345");
        Activity form = Robolectric.buildActivity(userdashboardActivity.class, new Intent(app, userdashboardActivity.class)).setup().get();
        form.findViewById(R.id.btnSave).performClick();
        // The error is compared with the app's string resource, so the check follows any change of
        // wording.
        assertEquals(form.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.editAmount)).getError().toString());

        // Offline, the list cannot load, so the search runs before any adapter data exists. The
        // test passes if the search returns without throwing. The finally block switches back so
        // the setting does not leak into later tests.
        TestBackend.offline(true);
        try {
            ListScreens.search(Robolectric.buildActivity(userdashboardListActivity.class).setup().get(), "60");
        } finally {
            TestBackend.offline(false);
        }
    }
}
