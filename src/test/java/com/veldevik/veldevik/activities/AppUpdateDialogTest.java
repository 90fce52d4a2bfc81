/*
 * Checks AppUpdateDialog on its own and as shown by the home screen. The first two tests build the
 * dialog directly on a bare Activity and read its views. The third writes a changed copy of the
 * Firebase seed file to a temporary file and points the firebase.seed system property at it. It
 * then signs a new customer in and waits for MainActivity to show the dialog, and it always
 * restores the property afterwards.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateDialogTest {

    @Test
    public void showsTitleHidesEmptyMessageAndOpensTheStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty message, with false as the last argument; the test expects both the message and
        // the close icon to be hidden.
        AppUpdateDialog dialog = new AppUpdateDialog(activity, "New version", "", false);
        dialog.show();

        assertEquals("New version", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvMessage).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ivClose).getVisibility());

        // Clicking the update button should open the store page for the app's package through an
        // ACTION_VIEW intent.
        dialog.findViewById(R.id.tvUpdateNow).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.veldevik.veldevik", opened.getDataString());
    }

    @Test
    public void aMessageWithAPercentSignIsShownAsWritten() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A '%' would break a message that was used as a format pattern, so this checks that the
        // text is shown unchanged.
        AppUpdateDialog dialog = new AppUpdateDialog(activity, "New version", "Fees 50% off", false);
        dialog.show();
        assertEquals("Fees 50% off", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void seedWithRaisedLatestVersionShowsTheNonCancelableDialogOnHome() throws Exception {
        // The path is relative to the working directory the tests run from.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/firebase.json")), StandardCharsets.UTF_8));
        // Raises latest_version in the remoteconfig section and sets the title and description the
        // dialog should show.
        seed.getJSONObject("remoteconfig").put("latest_version", "160010403")
                .put("update_title", "Version 1.6.1 is out").put("update_description", "Pay school fees by QR code.");
        // A temporary copy, so the shared stub file is never changed for other tests.
        File raised = File.createTempFile("firebase", ".json");
        raised.deleteOnExit();
        Files.write(raised.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // setProperty returns the old value, which the finally block puts back, or clears when
        // there was none.
        String before = System.setProperty("firebase.seed", raised.getPath());
        try {
            String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
            TestBackend.signInThroughLogin(phone, "24680");
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The home screen creates its update dialog only after the config arrives, so the test
            // waits until the field is set.
            TestBackend.idleUntil(() -> home.updateDialog != null);

            assertTrue(home.updateDialog.isShowing());
            // Non-cancelable, so the user cannot dismiss it with Back or a tap outside.
            assertFalse(shadowOf(home.updateDialog).isCancelable());
            assertEquals("Version 1.6.1 is out", ((TextView) home.updateDialog.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals("Pay school fees by QR code.", ((TextView) home.updateDialog.findViewById(R.id.tvMessage)).getText().toString());
        } finally {
            if (before == null) System.clearProperty("firebase.seed");
            else System.setProperty("firebase.seed", before);
        }
    }
}
