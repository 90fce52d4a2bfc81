/*
 * Runs sign-up across two screens. Register_Code sends an SMS code for a phone and checks what the
 * user enters, and then RegisterOriginal collects the profile and a five digit PIN. sendCode reads
 * the code from the FirebaseAuth log, enter types a code and taps next, and fill completes the
 * whole profile form, including the date picker and the consent box. TestBackend is started before
 * every test, and nextScreen supplies the intent that each screen started, from which the next
 * activity is built. Success is proven by logging in with the new phone and PIN and reading back
 * the stored profile.
 */
package com.veldevik.veldevik.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseException;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign-up: the phone and its SMS code (Register_Code), then the profile form and PIN (RegisterOriginal). */
@RunWith(RobolectricTestRunner.class)
public class RegisterCodeTest {

    /**
     * The counter is shared by every test in the run and is only ever incremented, so two phones
     * made within the same microsecond still differ.
     */
    private static final AtomicInteger numbers = new AtomicInteger();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        TestBackend.start(app);
    }

    @Test
    public void signUpWithTheSmsCodeAndTheProfileLeadsHome() throws Exception {
        String phone = newPhone();
        Register_Code codeScreen = Robolectric.buildActivity(Register_Code.class).setup().get();
        String code = sendCode(codeScreen, phone);
        enter(codeScreen, code);
        // The form is built from the intent the code screen started, so the phone check below
        // shows that the number was handed over.
        RegisterOriginal form = Robolectric.buildActivity(RegisterOriginal.class, TestBackend.nextScreen(codeScreen)).setup().get();
        assertEquals(phone, text(form, R.id.editPhoneNumber));

        fill(form, "24680", "24680");
        form.findViewById(R.id.btnSave).performClick();
        TestBackend.idleUntil(form::isFinishing);

        assertEquals(MainActivity.class.getName(), TestBackend.nextScreen(form).getComponent().getClassName());
        // Logging in with the phone and the PIN just chosen, then reading user/detail with that
        // key, proves that the profile was stored under this account.
        String key = TestBackend.logIn(app, phone, "24680");
        JSONObject detail = new JSONArray(new ApiClient(app).get("user/detail", key)).getJSONObject(0);
        assertEquals("Amina", detail.getString("first_name"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() {
        Register_Code codeScreen = Robolectric.buildActivity(Register_Code.class).setup().get();
        String code = sendCode(codeScreen, newPhone());
        // Only the sixth digit changes, and 9 wraps to 0: code 482917 becomes 482918, so the
        // entered code is wrong by exactly one digit. The code must have at least six characters
        // for charAt(5).
        enter(codeScreen, code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));

        assertEquals("Incorrect Verification Code", ShadowToast.getTextOfLatestToast());
        assertNull(TestBackend.nextScreen(codeScreen));
        assertFalse(codeScreen.isFinishing());
    }

    @Test
    public void aFailedSendOrAnEmptyCodeDropsTheSpinner() {
        Register_Code sending = Robolectric.buildActivity(Register_Code.class).setup().get();
        ((TextView) sending.findViewById(R.id.number)).setText(newPhone());
        sending.findViewById(R.id.sendcode_button).performClick();
        // The failure callback is invoked by hand instead of waiting on the sign-in service, and
        // its message must become the toast.
        sending.verificationCallbacks.onVerificationFailed(new FirebaseException("A network error has occurred."));
        assertEquals("A network error has occurred.", ShadowToast.getTextOfLatestToast());
        assertNoSpinner();

        Register_Code codeScreen = Robolectric.buildActivity(Register_Code.class).setup().get();
        sendCode(codeScreen, newPhone());
        // An empty code is refused on the screen with a field error, without leaving a spinner
        // showing or moving to the next screen.
        enter(codeScreen, "");
        assertEquals(app.getString(R.string.error_field_required), ((TextView) codeScreen.findViewById(R.id.code)).getError());
        assertNoSpinner();
        assertNull(TestBackend.nextScreen(codeScreen));
    }

    @Test
    public void aFormOpenedOfflineSendsOnceOnlineAndAnUnansweredRegistrationBringsItBack() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // The active network is removed only while the activity is created and is restored right
        // after, so the form starts offline but can still send.
        shadowOf(manager).setActiveNetworkInfo(null);
        Intent intent = new Intent(app, RegisterOriginal.class).putExtra("reg_phonenumber", newPhone());
        RegisterOriginal form = Robolectric.buildActivity(RegisterOriginal.class, intent).setup().get();
        shadowOf(manager).setActiveNetworkInfo(network);
        fill(form, "24680", "24680");
        // TestBackend.offline leaves the request unanswered, and the form view becoming VISIBLE
        // again is how the test knows the form came back.
        TestBackend.offline(true);
        try {
            form.findViewById(R.id.btnSave).performClick();
            TestBackend.idleUntil(() -> form.findViewById(R.id.scrollViewbid).getVisibility() == View.VISIBLE);
        } finally {
            // Restoring in finally means a failed wait does not leave the backend offline.
            TestBackend.offline(false);
        }
        // With no toast at all, String.valueOf yields "null", which fails the assertion instead of
        // throwing inside startsWith.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
    }

    @Test
    public void theFormRefusesAnEmptyFieldAndAPinThatIsNotFiveDigits() {
        Intent intent = new Intent(app, RegisterOriginal.class).putExtra("reg_phonenumber", newPhone());
        RegisterOriginal form = Robolectric.buildActivity(RegisterOriginal.class, intent).setup().get();
        View formView = form.findViewById(R.id.scrollViewbid);

        // fill first sets valid values, and the last name is then cleared so it is the only empty
        // field.
        fill(form, "24680", "24680");
        ((TextView) form.findViewById(R.id.editLastName)).setText("");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.error_field_required), ((TextView) form.findViewById(R.id.editLastName)).getError());
        assertEquals(View.VISIBLE, formView.getVisibility());

        // Refilling keeps every field valid except the PIN, which has four digits where five are
        // required.
        fill(form, "2468", "2468");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please Enter a 5 digit PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, formView.getVisibility());
        assertNull(TestBackend.nextScreen(form));
    }

    private static String newPhone() {
        // The microsecond clock plus the counter, taken modulo 10^7, gives seven digits after 078.
        // For example, a sum ending in 42 formats as 0780000042, a ten digit local number.
        return String.format("078%07d", (System.nanoTime() / 1000 + numbers.incrementAndGet()) % 10000000);
    }

    /** Types the number, taps Send code and reads the code from the SMS the sign-in service logs. */
    private static String sendCode(Register_Code screen, String phone) {
        ((TextView) screen.findViewById(R.id.number)).setText(phone);
        screen.findViewById(R.id.sendcode_button).performClick();
        // Idling the main looper lets the send complete, after which the code field must be
        // visible.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.code).getVisibility());
        // The leading 0 is replaced by +256, so 0781234567 is searched for as +256781234567.
        Pattern sms = Pattern.compile("SMS to \\+256" + phone.substring(1) + ": your verification code is (\\d+)");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        // Logs are scanned newest first, so if the same phone received more than one code, the
        // latest one wins.
        for (int i = logs.size() - 1; i >= 0; i--) {
            Matcher m = sms.matcher(logs.get(i).msg);
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("no SMS code logged for " + phone);
    }

    /** No progress spinner (a plain Dialog) is left showing. */
    private static void assertNoSpinner() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only an instance of exactly Dialog counts as the spinner, so subclasses such as the
            // DatePickerDialog opened by fill are passed over.
            assertFalse("the spinner is gone", dialog.getClass() == Dialog.class && dialog.isShowing());
        }
    }

    private static void enter(Register_Code screen, String code) {
        ((TextView) screen.findViewById(R.id.code)).setText(code);
        // Idling after the tap lets the code check run before the caller asserts on toasts or on
        // the next screen.
        screen.findViewById(R.id.next_button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void fill(RegisterOriginal form, String pin, String confirm) {
        set(form, R.id.editFirstName, "Amina");
        set(form, R.id.editLastName, "Nakato");
        set(form, R.id.editOrganization, "Kiosk 12");
        set(form, R.id.editLocation, "Ntinda");
        set(form, R.id.editEmail, "amina" + form.phoneField.getText() + "@mail.test");
        set(form, R.id.editPassword, pin);
        set(form, R.id.editConfirmPassword, confirm);
        form.findViewById(R.id.editDateofBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 means March.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the picker's date to the form before the consent box is handled.
        shadowOf(getMainLooper()).idle();
        // A click toggles the box, so it is clicked only when unchecked. One test calls fill
        // twice, and a second click would otherwise uncheck the box.
        if (!form.consentCheckBox.isChecked()) form.consentCheckBox.performClick();
    }

    private static void set(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        // The field is read as a plain String so it can be compared with assertEquals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next of the app's own screens the activity started (Dexter's permission screen is passed over). */
}
