/*
 * Covers the location-driven sign-up. Register takes a name, a phone and four spinners, where each
 * choice loads the next level's list, and then sends a verification code that VerifyActivity
 * checks together with a new PIN. choose waits for each list to arrive and settle before picking
 * an item, and the code is read from what the backend prints to standard output. A wrong code must
 * be refused first, and the right code must then lead to LoginActivity and a working login.
 * Offline start-up and the client-side refusals are tested separately.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Returns the adapter's items as text, or an empty list while the spinner has no adapter yet,
     * so callers can poll it before the list loads.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    /** Waits for the spinner's list, then picks the item as a user would. */
    private static void choose(Spinner spinner, List<String> expected, String item) {
        // The level above may load this list twice (its placeholder, then the pick): let both land first.
        long settled = System.currentTimeMillis() + 1000;
        try {
            // The wait needs both the expected list and a clock past settled, so an early match
            // cannot end it before a second load has had a full second to arrive.
            TestBackend.idleUntil(() -> items(spinner).equals(expected) && System.currentTimeMillis() > settled);
        } catch (AssertionError e) {
            // On timeout, the spinner's actual items become the failure message.
            throw new AssertionError(items(spinner).toString(), e);
        }
        // The index comes from expected, which equals the spinner's list at this point.
        spinner.setSelection(expected.indexOf(item));
    }

    private static void type(Register form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static Register openForm() {
        TestBackend.start(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Register.class).setup().get();
    }

    @Test
    public void signsUpWithNarrowingLocationListsAndVerifiesTheCode() throws Exception {
        Register form = openForm();
        // Seven digits from the microsecond clock follow 078, so for example 5551234 gives
        // 0785551234.
        String phone = String.format("078%07d", System.nanoTime() / 1000 % 10000000);
        type(form, R.id.editFirstName, "Amina");
        type(form, R.id.editLastName, "Nakato");
        type(form, R.id.editEmail, "amina@example.com");
        type(form, R.id.editOrganization, "Coop");
        type(form, R.id.editPhoneNumber, phone);
        // Order matters, because each level's list appears only after the level above it has been
        // chosen.
        choose(form.findViewById(R.id.spinnerRegion), Arrays.asList("Select a Region", "Central", "Western"), "Central");
        choose(form.findViewById(R.id.spinnerDistrict), Arrays.asList("Select a District", "Kampala", "Wakiso"), "Kampala");
        choose(form.findViewById(R.id.spinnerSubcounty), Arrays.asList("Select a SubCounty", "Kawempe Division", "Nakawa Division"), "Kawempe Division");
        choose(form.findViewById(R.id.spinnerParish), Arrays.asList("Select a Parish", "Bwaise I", "Kanyanya"), "Kanyanya");
        // Save is tapped only once the parish choice has reached form.parishRef.
        TestBackend.idleUntil(() -> form.parishRef != null);

        // The code comes as an SMS would: the backend stand-in prints it.
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer at once, and stdout is restored in
        // finally even if the wait fails.
        System.setOut(new PrintStream(sms, true));
        try {
            form.findViewById(R.id.btnSave).performClick();
            TestBackend.idleUntil(form::isFinishing);
        } finally {
            System.setOut(out);
        }
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        // The backend prints the phone with 256 in place of its leading 0 and with no plus sign.
        Matcher code = Pattern.compile("verification code for 256" + phone.substring(1) + ": (\\w+)").matcher(sms.toString());
        assertTrue(sms.toString(), code.find());

        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, next).setup().get();
        ((EditText) verify.findViewById(R.id.editCode)).setText("000000".equals(code.group(1)) ? "111111" : "000000");
        ((EditText) verify.findViewById(R.id.editPassword)).setText("54321");
        ((EditText) verify.findViewById(R.id.editConfirmPassword)).setText("54321");
        verify.findViewById(R.id.btnSave).performClick();
        // The refusal comes back from the backend, so the test polls for the toast and then checks
        // that the screen is still open.
        TestBackend.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Please Ensure you enter Correct Code"));
        assertFalse(verify.isFinishing());

        ((EditText) verify.findViewById(R.id.editCode)).setText(code.group(1));
        verify.findViewById(R.id.btnSave).performClick();
        TestBackend.idleUntil(verify::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        // A non-empty key from logging in with the new PIN shows that the account works.
        assertFalse(TestBackend.logIn(verify, phone, "54321").isEmpty());
    }

    @Test
    public void formsOpenedOfflineSendOnceOnline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Both Register and VerifyActivity are created with no network, and the network is
        // restored before anything is sent.
        shadowOf(manager).setActiveNetworkInfo(null);
        Register form = openForm();
        // This VerifyActivity is built without an intent, unlike the one Register starts.
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        shadowOf(manager).setActiveNetworkInfo(network);

        type(form, R.id.editFirstName, "Amina");
        type(form, R.id.editLastName, "Nakato");
        type(form, R.id.editPhoneNumber, String.format("078%07d", System.nanoTime() / 1000 % 10000000));
        choose(form.findViewById(R.id.spinnerRegion), Arrays.asList("Select a Region", "Central", "Western"), "Central");
        choose(form.findViewById(R.id.spinnerDistrict), Arrays.asList("Select a District", "Kampala", "Wakiso"), "Kampala");
        choose(form.findViewById(R.id.spinnerSubcounty), Arrays.asList("Select a SubCounty", "Kawempe Division", "Nakawa Division"), "Kawempe Division");
        choose(form.findViewById(R.id.spinnerParish), Arrays.asList("Select a Parish", "Bwaise I", "Kanyanya"), "Kanyanya");
        TestBackend.idleUntil(() -> form.parishRef != null);
        form.findViewById(R.id.btnSave).performClick();
        TestBackend.idleUntil(form::isFinishing);

        ((EditText) verify.findViewById(R.id.editCode)).setText("000000");
        ((EditText) verify.findViewById(R.id.editPassword)).setText("54321");
        ((EditText) verify.findViewById(R.id.editConfirmPassword)).setText("54321");
        verify.findViewById(R.id.btnSave).performClick();
        // The refusal toast is the proof that the request was sent despite the offline start.
        TestBackend.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Please Ensure you enter Correct Code"));
    }

    @Test
    public void refusesABadPhoneAnUnchosenLocationAndUnequalPasswords() {
        Register form = openForm();
        type(form, R.id.editFirstName, "Amina");
        type(form, R.id.editLastName, "Nakato");
        type(form, R.id.editPhoneNumber, "12345");
        // Once the parish spinner has an adapter the lists have loaded, so the region refusal
        // below comes from no choice being made.
        TestBackend.idleUntil(() -> ((Spinner) form.findViewById(R.id.spinnerParish)).getAdapter() != null);
        form.findViewById(R.id.btnSave).performClick();
        // The five digit number fails phone validation first, even though no region has been
        // chosen yet.
        assertEquals("Please Enter a Valid Phone Number", ShadowToast.getTextOfLatestToast());
        type(form, R.id.editPhoneNumber, "0781234567");
        form.findViewById(R.id.btnSave).performClick();
        // With a valid phone, the next refusal is for the unchosen region.
        assertEquals("Please Select a Region", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        ((EditText) verify.findViewById(R.id.editCode)).setText("123456");
        ((EditText) verify.findViewById(R.id.editPassword)).setText("54321");
        ((EditText) verify.findViewById(R.id.editConfirmPassword)).setText("54322");
        verify.findViewById(R.id.btnSave).performClick();
        assertEquals("Please Enter Same Passwords", ShadowToast.getTextOfLatestToast());
        // Unequal passwords are refused before any request is made, so verifyTask is still null.
        assertNull(verify.verifyTask);
    }
}
