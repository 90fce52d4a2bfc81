/*
 * Checks the PIN lock that appears when the app returns from the background. lockAfterTimeout
 * signs in through LoginActivity, opens home, stops it, rewrites the stored last-active time to
 * well past the timeout, restarts home and returns the lock intent home starts. Each test builds
 * CustomPinActivity from that intent and types digits by clicking keyboard buttons found by their
 * text. The right PIN finishes the lock, and a new home no longer locks. A wrong PIN keeps the
 * lock. The forgot link leads through a dialog to Reset_Pin1 with CLEAR_TOP set.
 */
package com.veldevik.veldevik.pinmgt;

import static com.veldevik.veldevik.activities.LoginActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.activities.LoginActivity;
import com.veldevik.veldevik.activities.MainActivity;
import com.veldevik.veldevik.activities.Reset_Pin1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomPinActivityTest {

    /** A customer signed in with PIN 97531, on home; then home goes to the background for longer than the app's timeout and comes back. */
    private static Intent lockAfterTimeout() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String phone = TestBackend.newCustomer(login, "97531");
        TestBackend.signIn(login, phone, "97531");
        // Login finishes once signed in, and started then yields the home intent it launched.
        TestBackend.idleUntil(login::isFinishing);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, started(login, MainActivity.class)).setup();
        // Ensures the lock seen later comes from the timeout and not from the login itself.
        assertNull("no lock right after login", started(home.get(), CustomPinActivity.class));

        // Home is paused and stopped first, so the later restart, start and resume is a return
        // from the background.
        home.pause().stop();
        // the time the app was last in use, as the lock keeps it: 1,000,001 ms ago
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putLong("lollipin_last_active_millis", System.currentTimeMillis() - 1000001L).commit();
        // commit writes synchronously, so the backdated value is stored before home resumes and
        // checks it.
        home.restart().start().resume();
        Intent lock = started(home.get(), CustomPinActivity.class);
        assertNotNull("the lock after the timeout", lock);
        return lock;
    }

    private static void type(Activity pinScreen, String digits) {
        // For each character, the keyboard views whose text contains that digit are collected and
        // the first is clicked. A digit with no matching key makes get(0) throw.
        for (char digit : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            pinScreen.findViewById(R.id.pin_code_keyboard_view).findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            ((Button) keys.get(0)).performClick();
        }
    }

    @Test
    public void lockShownAfterTheTimeoutOpensWithTheRightPin() throws Exception {
        CustomPinActivity lock = Robolectric.buildActivity(CustomPinActivity.class, lockAfterTimeout()).setup().get();
        assertEquals("Please enter your PIN", ((TextView) lock.findViewById(R.id.pin_code_step_textview)).getText().toString());
        type(lock, "97531");
        // The fifth correct digit alone finishes the lock, with no confirm step.
        assertTrue(lock.isFinishing());

        // A new home built without any intent must not start the lock once the right PIN has been
        // typed.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(started(home.get(), CustomPinActivity.class));
    }

    @Test
    public void wrongPinIsRefusedAndTheLockStays() throws Exception {
        CustomPinActivity lock = Robolectric.buildActivity(CustomPinActivity.class, lockAfterTimeout()).setup().get();
        type(lock, "13579");
        assertFalse(lock.isFinishing());
        assertEquals("Wrong PIN, try again", ((TextView) lock.findViewById(R.id.pin_code_round_view)).getText().toString());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After a wrong PIN, a new home still starts the lock.
        assertNotNull(started(home, CustomPinActivity.class));
    }

    @Test
    public void forgotLeadsToResetPin1() throws Exception {
        CustomPinActivity lock = Robolectric.buildActivity(CustomPinActivity.class, lockAfterTimeout()).setup().get();
        View forgot = lock.findViewById(R.id.pin_code_forgot_textview);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();

        ArrayList<View> buttons = new ArrayList<>();
        // The dialog's button is found by its text inside the dialog window's decor view.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, "Reset PIN", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent reset = started(lock, Reset_Pin1.class);
        assertNotNull(reset);
        // Masking isolates FLAG_ACTIVITY_CLEAR_TOP, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, reset.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(lock.isFinishing());
    }
}
