/*
 * Follows the PIN reset. A signed-in customer's stored e-mail appears on Reset_Pin1, and sending
 * it makes the backend print a reset code. Reset_Pin2 is opened with the intent that Reset_Pin1
 * started, takes that code and a new PIN, and then returns to login. submit fills the token and
 * both PIN fields and taps send. A wrong token must be refused without leaving the screen, and a
 * screen with no network must drop its spinner and then work once the network is back.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PIN reset: the stored e-mail gets a code (Reset_Pin1), the code and a new PIN set it (Reset_Pin2). */
@RunWith(RobolectricTestRunner.class)
public class ResetPinTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theMailedCodeSetsTheNewPinAndLeadsToLogin() throws Exception {
        // This creates a new customer with PIN 13579. Posting an e-mail to the profile with the
        // customer's own login key gives Reset_Pin1 an address to show.
        String phone = TestBackend.newCustomer(app, "13579");
        String email = "pin" + phone + "@mail.test";
        new ApiClient(app).post(new JSONObject().put("email", email), "userprofile-original", TestBackend.logIn(app, phone, "13579"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Signing in through LoginActivity is what lets Reset_Pin1 pick up the e-mail.
        TestBackend.signIn(login, phone, "13579");
        TestBackend.idleUntil(login::isFinishing);

        // Opened as the PIN screen's "forgot PIN" opens it; the e-mail comes from the login.
        Reset_Pin1 ask = Robolectric.buildActivity(Reset_Pin1.class).setup().get();
        assertEquals(email, ((TextView) ask.findViewById(R.id.number)).getText().toString());
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // Standard output is captured because the reset code is printed there, and the old stream
        // is restored in finally.
        System.setOut(new PrintStream(mail, true));
        try {
            ask.findViewById(R.id.sendcode_button).performClick();
            TestBackend.idleUntil(ask::isFinishing);
        } finally {
            System.setOut(out);
        }
        // Pattern.quote makes the dots in the address match literally.
        Matcher code = Pattern.compile("reset code for " + Pattern.quote(email) + ": (\\d+)").matcher(mail.toString());
        assertTrue(mail.toString(), code.find());

        Reset_Pin2 set = Robolectric.buildActivity(Reset_Pin2.class, TestBackend.nextScreen(ask)).setup().get();
        submit(set, code.group(1), "97531");
        TestBackend.idleUntil(set::isFinishing);

        assertEquals(LoginActivity.class.getName(), TestBackend.nextScreen(set).getComponent().getClassName());
        // This logs in with the new PIN, and the returned key is not asserted.
        TestBackend.logIn(app, phone, "97531");
    }

    @Test
    public void aWrongCodeIsRefused() {
        // TestBackend is started here because this test signs no one in, and the screen is built
        // without an intent.
        TestBackend.start(app);
        Reset_Pin2 set = Robolectric.buildActivity(Reset_Pin2.class).setup().get();
        submit(set, "000000", "97531");
        TestBackend.idleUntil(() -> "Please Enter a Correct Token".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(set.isFinishing());
        assertNull(TestBackend.nextScreen(set));
    }

    @Test
    public void aScreenOpenedOfflineDropsItsSpinnerAndSendsOnceOnline() {
        TestBackend.start(app);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Unlike the other offline tests, the network stays null through the first submit, so that
        // tap must fail and leave no spinner showing.
        shadowOf(manager).setActiveNetworkInfo(null);
        Reset_Pin2 set = Robolectric.buildActivity(Reset_Pin2.class).setup().get();
        submit(set, "000000", "97531");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only instances of exactly Dialog count as the spinner.
            assertFalse("the spinner is gone", dialog.getClass() == Dialog.class && dialog.isShowing());
        }

        shadowOf(manager).setActiveNetworkInfo(network);
        // The same wrong token, now actually sent, must get the backend's refusal.
        submit(set, "000000", "97531");
        TestBackend.idleUntil(() -> "Please Enter a Correct Token".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Both PIN fields get the same value, so only the token decides the outcome.
     */
    private static void submit(Activity screen, String token, String pin) {
        ((TextView) screen.findViewById(R.id.token)).setText(token);
        ((TextView) screen.findViewById(R.id.code1)).setText(pin);
        ((TextView) screen.findViewById(R.id.code2)).setText(pin);
        screen.findViewById(R.id.sendcode_button).performClick();
    }
}
