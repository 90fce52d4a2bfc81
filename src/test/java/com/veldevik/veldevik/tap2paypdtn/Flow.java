/*
 * Helpers the tap2paypdtn tests call in order. signedIn comes first, because balance reads the
 * token stored under the signed-in login name; next and tapRow then move between screens. All
 * waiting goes through TestBackend.idleUntil.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.activities.LoginActivity;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Steps the payment screens' tests share: a signed-in customer, the wallet as the backend holds it, moving between screens. */
final class Flow {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Flow() {
    }

    /** Registers a new customer and signs in on the login screen; returns the phone (07...). */
    static String signedIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String phone = TestBackend.newCustomer(app, "12345");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.signIn(login, phone, "12345");
        // Sign-in counts as done once the login screen is finishing.
        TestBackend.idleUntil(login::isFinishing);
        return phone;
    }

    /** The signed-in customer's wallet balance on the backend. */
    static long balance() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences are decrypted with the login name as password; with no token stored, the
        // empty default is sent.
        String token = new EncryptedPreferences.Builder(app).withEncryptionPassword(UserPrefs.getLoginName(app)).build()
                .getString("PP_TOKEN", "");
        // The reply is a JSON array and the balance comes from its first object, so an empty array
        // throws.
        return new JSONArray(new ApiClient(app).get("user/wallet_details/", token)).getJSONObject(0).getLong("current_balance");
    }

    /** The screen the activity started last, built and set up as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric removes the Intent from the started queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // Compares class names, so an unexpected screen fails here rather than during setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the list to load, then taps the row whose key holds the value. */
    @SuppressWarnings("unchecked")
    static void tapRow(ListView list, String key, String value) {
        // Waits for at least one row, not for the whole list.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((Map<String, String>) list.getAdapter().getItem(i)).get(key))) {
                // Passes a freshly built row view, so handlers that read the clicked view get one.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row with " + key + " " + value);
    }
}
