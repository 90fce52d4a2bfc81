/*
 * Drives the farmer registration form end to end against TestBackend. fill() starts the backend,
 * opens the form and types a full set of valid values, and each test then changes one thing and
 * taps the register button. Results are read from the latest toast and the next started activity,
 * and a success is also confirmed through the backend's register list. Offline cases either create
 * the activity with no active network or switch TestBackend offline, and they always restore it
 * before asserting.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Every test starts here, so the backend is always running before the activity is built. Only
     * the username varies, so a caller can pass a fresh one, or an empty one to trip validation.
     */
    private static RegisterActivity fill(String username) {
        TestBackend.start(RuntimeEnvironment.getApplication());
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestBackend.idleUntil(() -> true);
        // ids and values are paired by index and must stay the same length. For example, ids[7],
        // the username field, takes values[7], the caller's username, and both password fields get
        // secret1 so they match.
        int[] ids = {R.id.rname, R.id.rtelephonenumber, R.id.farm_location, R.id.farm_name, R.id.sub_farms,
                R.id.farm_acerage, R.id.number_of_trees, R.id.username, R.id.password, R.id.confirm_password};
        String[] values = {"Okello John", "0781234567", "Kawempe", "Green Farm", "2", "5", "300", username, "secret1", "secret1"};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
        return form;
    }

    @Test
    public void theFarmerFormRegisters() {
        // nanoTime makes the username unique for each run, so the server does not refuse it as a
        // duplicate and the register list check below can only match this registration.
        String username = "farmer" + System.nanoTime();
        RegisterActivity form = fill(username);
        form.findViewById(R.id.regme).performClick();
        TestBackend.idleUntil(form::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Farmer Registration Successful"));
        // The list is queried with an empty token, and contains() only proves that the username
        // appears somewhere in the returned text.
        assertTrue(new ApiClient(form).get("user/registerlist/", "").contains(username));
    }

    @Test
    public void aFormOpenedOfflineRefusesADecimalAcreageAndRegistersANonCoffeeFarmOnceOnline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Only the activity's creation sees no network, because the saved NetworkInfo is put back
        // before any request is sent.
        shadowOf(manager).setActiveNetworkInfo(null);
        RegisterActivity form = fill("farmer" + System.nanoTime());
        shadowOf(manager).setActiveNetworkInfo(network);
        ((TextView) form.findViewById(R.id.farm_acerage)).setText("2.5");
        form.findViewById(R.id.regme).performClick();
        // No idling is needed: the decimal acreage is refused on the tap itself.
        assertEquals("Please Enter whole numbers for sub farms, acreage and trees", ShadowToast.getTextOfLatestToast());

        ((TextView) form.findViewById(R.id.farm_acerage)).setText("5");
        ((Spinner) form.findViewById(R.id.crops_grown)).setSelection(1);
        // Choosing position 1 hides the tree count. Waiting for GONE ensures the form has reacted
        // before the field is cleared, so the empty hidden field must then be accepted.
        TestBackend.idleUntil(() -> form.findViewById(R.id.number_of_trees).getVisibility() == View.GONE);
        ((TextView) form.findViewById(R.id.number_of_trees)).setText("");
        form.findViewById(R.id.regme).performClick();
        TestBackend.idleUntil(form::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Farmer Registration Successful"));
    }

    @Test
    public void aRefusedOrUnansweredProfileBringsTheFormBack() throws Exception {
        String username = "farmer" + System.nanoTime();
        RegisterActivity form = fill(username);
        // Registering the same username directly first makes the form's own request meet the
        // server's duplicate refusal.
        new ApiClient(form).post(new JSONObject().put("username", username), "androidprofile/register/", "");
        form.findViewById(R.id.regme).performClick();
        TestBackend.idleUntil(() -> form.findViewById(R.id.register_progress).getVisibility() == View.GONE);
        assertEquals("Farmer Profile Registration Failed: Username already exists", ShadowToast.getTextOfLatestToast());

        TestBackend.offline(true);
        try {
            ((TextView) form.findViewById(R.id.username)).setText(username + "b");
            form.findViewById(R.id.regme).performClick();
            TestBackend.idleUntil(() -> form.findViewById(R.id.register_progress).getVisibility() == View.GONE);
        } finally {
            // Restoring in finally keeps the backend online for later steps and tests even if the
            // wait fails.
            TestBackend.offline(false);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Farmer Profile Registration Failed: Error: "));
        // The form stays open, because neither failure starts another screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsRefused() {
        // The empty username is the only invalid field, so the toast names it and no other
        // activity is started.
        RegisterActivity form = fill("");
        form.findViewById(R.id.regme).performClick();
        assertEquals("Please Enter USER name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
