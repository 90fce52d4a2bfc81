/*
 * Checks the scroll effect on scrolltest. At the top, the title is scaled to 1.3 and the floating
 * button is at full size. After scrolling by the flexible image height, the title is back to 1 and
 * the button has shrunk to 0.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.veldevik.veldevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrolltestTest {

    @Test
    public void scrollingScalesTheTitleAndShowsOrHidesTheFab() {
        scrolltest activity = Robolectric.buildActivity(scrolltest.class).setup().get();
        ObservableScrollView scroll = activity.findViewById(R.id.scroll);
        TextView title = activity.findViewById(R.id.title);
        View fab = activity.findViewById(R.id.fab);

        scroll.scrollTo(0, 0);
        // Advancing the main looper by 500 ms lets the scroll's effects finish before the scales
        // are read, and each assertion allows a tolerance of 0.01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1.3f, title.getScaleX(), 0.01f);
        assertEquals(1f, fab.getScaleX(), 0.01f);

        // The full scroll range is the flexible space height converted to pixels.
        int range = activity.getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        scroll.scrollTo(0, range);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1f, title.getScaleX(), 0.01f);
        assertEquals(0f, fab.getScaleX(), 0.01f);
    }
}
