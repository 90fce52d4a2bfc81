package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldevik.veldevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateDialogTest {

    @Test
    public void showsTitleHidesEmptyMessageAndOpensTheStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateDialog dialog = new AppUpdateDialog(activity, "New version", "", false);
        dialog.show();

        assertEquals("New version", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvMessage).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ivClose).getVisibility());

        dialog.findViewById(R.id.tvUpdateNow).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.veldevik.veldevik", opened.getDataString());
    }
}
