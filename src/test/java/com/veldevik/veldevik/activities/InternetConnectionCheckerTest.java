/*
 * Checks that InternetConnectionChecker shows its dialog only when there is no active network. The
 * same activity is used twice: once with Robolectric's default connectivity and once after the
 * active network info is cleared. The dialog's text is found by walking its view tree.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionCheckerTest {

    @Test
    public void theDialogShowsOnlyWithoutAConnection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new InternetConnectionChecker(activity).showNoInternetDialog();
        // With Robolectric's default connectivity there is an active network, so no dialog has
        // been shown.
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how no connection is simulated here.
        shadowOf(manager).setActiveNetworkInfo(null);
        new InternetConnectionChecker(activity).showNoInternetDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), "No Internet"));
        assertTrue(hasText(dialog.getWindow().getDecorView(), activity.getString(com.veldevik.veldevik.R.string.noconnection)));
    }

    /**
     * Searches the view tree depth-first and matches a TextView's full text exactly, not a
     * substring.
     */
    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
