/*
 * Signs users in through LoginActivity against the local backend and checks what gets stored, what
 * is shown and where the app goes next. The shared helper started is also used by other test
 * classes to find the screen an activity opened. Each test builds its own login screen and waits
 * through TestBackend.idleUntil for the results of network calls.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The first screen of the given class the activity started (library screens such as Dexter's are passed over). */
    public static Intent started(Activity activity, Class<?> screen) {
        // Consumes started intents up to and including the match, so a later call does not see the
        // same screens again.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        return null;
    }

    @Test
    public void customerReachesHomeWithTokenStoredAndBalanceShown() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String phone = TestBackend.newCustomer(login, "24680");
        TestBackend.signIn(login, phone, "24680");
        TestBackend.idleUntil(login::isFinishing);

        // The token is read from the encrypted store with the phone number as its password, and it
        // must equal a fresh login key for the same user.
        EncryptedPreferences store = new EncryptedPreferences.Builder(login).withEncryptionPassword(phone).build();
        assertEquals(TestBackend.logIn(login, phone, "24680"), store.getString("PP_TOKEN", ""));
        // Home is built from the very intent that login started, so any extras it carries are
        // passed on.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, started(login, MainActivity.class)).setup().get();
        TextView wallet = home.findViewById(R.id.textViewWallet);
        // 100000 is the balance this test expects a newly registered customer to start with.
        TestBackend.idleUntil(() -> wallet.getText().toString().equals("UGX 100000"));
    }

    @Test
    public void businessAccountIsRefusedWithItsMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.start(login);
        // This number and PIN are expected to be refused with the merchant message.
        TestBackend.signIn(login, "0772100601", "60101");
        String message = "Please download Veldevik Merchant from Playstore to Sign in as a Merchant.";
        // The refusal arrives after a network round trip, so the test waits for the toast rather
        // than checking it at once.
        TestBackend.idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        assertNull(started(login, MainActivity.class));
        assertFalse(UserPrefs.isLoggedIn(login));
    }

    @Test
    public void wrongPinInvalidPhoneAndEmptyPinAreRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String phone = TestBackend.newCustomer(login, "24680");

        TestBackend.signIn(login, phone, "11111");
        // String.valueOf turns a missing toast into "null", so startsWith never fails on null.
        TestBackend.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login Failed: "));
        assertEquals("Login Failed: [\"Unable to log in with provided credentials.\"]", ShadowToast.getTextOfLatestToast());

        // The invalid number is refused at once, with no wait, so no request goes out for it.
        TestBackend.signIn(login, "0612345678", "24680");
        assertEquals("Please Enter a Valid Phone Number", ShadowToast.getTextOfLatestToast());

        TestBackend.signIn(login, phone, "");
        TextView pin = login.findViewById(R.id.password);
        // An empty PIN is reported as an error on the PIN field rather than as a toast.
        assertEquals(login.getString(R.string.error_incorrect_password), String.valueOf(pin.getError()));

        // Runs any pending work so that a sign-in which wrongly succeeded would show before the
        // final checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertNull(started(login, MainActivity.class));
    }
}
