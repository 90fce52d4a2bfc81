/*
 * Drives the merchant collection-request flow end to end. A new customer is created and signed in,
 * and its id is read from user/detail. That id goes to the list screen as the "id" extra, and the
 * list's floating button opens the request form. Saving the form must finish it and start the list
 * again. The returned list intent is fed into the next request, so consecutive requests chain
 * through the same screens.
 */
package com.veldevik.veldevik.businesscollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessCollectionsTest {

    /**
     * The Robolectric application serves as the context for the backend helpers and for every
     * intent built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String merchantId;

    @Before
    public void signIn() throws Exception {
        String phone = TestBackend.newCustomer(app, "12345");
        TestBackend.signInThroughLogin(phone, "12345");
        String key = TestBackend.logIn(app, phone, "12345");
        // The key comes from logIn because user/detail is read with it. The first object of the
        // returned array holds the id that the list intent carries as "id".
        merchantId = new JSONArray(new ApiClient(app).get("user/detail", key)).getJSONObject(0).getString("id");
    }

    private Activity openForm() {
        return openForm(new Intent(app, businesscollectionsListActivity.class).putExtra("id", merchantId));
    }

    /**
     * Builds the list from the given intent and taps its button. The form is then built from the
     * intent that tap started, so it receives whatever extras the list passed on.
     */
    private Activity openForm(Intent list) {
        Activity listScreen = Robolectric.buildActivity(businesscollectionsListActivity.class, list).setup().get();
        listScreen.findViewById(R.id.fab).performClick();
        Intent form = shadowOf(listScreen).getNextStartedActivity();
        return Robolectric.buildActivity(businesscollectionsActivity.class, form).setup().get();
    }

    /** Fills the form and sends the request; the list screen it goes back to. */
    private Intent request(Activity form, String amount, String reason) {
        ((EditText) form.findViewById(R.id.editNumber)).setText("0772000111");
        ((EditText) form.findViewById(R.id.editAmount)).setText(amount);
        ((EditText) form.findViewById(R.id.editReason)).setText(reason);
        form.findViewById(R.id.btnSave).performClick();
        // Saving completes only after the request returns. The list intent the form starts can be
        // read once the form is finishing, not right after the click.
        TestBackend.idleUntil(form::isFinishing);
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    public void twoRequestsInARowAreListed() {
        // The inner call runs first. The first request returns a list intent, that intent opens a
        // fresh form, and the second request is made from the screen the first one came back to.
        Intent back = request(openForm(request(openForm(), "4500", "Shoes")), "2000", "Socks");
        ListView list = Robolectric.buildActivity(businesscollectionsListActivity.class, back).setup().get()
                .findViewById(R.id.listViewExpense);
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        // Exactly two rows are expected, since the customer was created in signIn and only these
        // two requests were made for it.
        assertEquals(2, list.getAdapter().getCount());
        int shoes = ListScreens.rowWith(list, R.id.textViewReason, "Shoes");
        assertEquals("4500", ListScreens.text(list, shoes, R.id.textViewAmount));
        assertEquals("0772000111", ListScreens.text(list, shoes, R.id.textViewDescription));
        assertEquals("2000", ListScreens.text(list, ListScreens.rowWith(list, R.id.textViewReason, "Socks"), R.id.textViewAmount));
    }

    @Test
    public void missingAmountIsRefused() {
        Activity form = openForm();
        ((EditText) form.findViewById(R.id.editNumber)).setText("0772000111");
        form.findViewById(R.id.btnSave).performClick();
        // Only the phone is filled, so the amount must carry the required-field error. No screen
        // may start, which shows that validation stops the request before it is sent.
        assertEquals(form.getString(R.string.error_field_required),
                ((EditText) form.findViewById(R.id.editAmount)).getError().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
