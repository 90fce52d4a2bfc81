/*
 * Drives a collapsing header from scroll events. On each scroll it moves an overlay and a parallax
 * image, fades the overlay in, shrinks and moves the title, and pins a floating button to the
 * header's lower edge, popping it in or out with a scale animation. onCreate reads the sizes,
 * starts the content scrolled so the header is already collapsed to action bar height, and hides
 * the button at scale 0. onScrollChanged keeps the visuals in step, and fabVisible keeps show and
 * hide from restarting their animations.
 */
package com.veldevik.veldevik.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.veldevik.veldevik.R;

public class scrolltest extends BaseActivity implements ObservableScrollViewCallbacks {

    private View headerImage;
    private View overlayView;
    private ObservableScrollView scrollView;
    private TextView titleView;
    private View fabButton;

    private int imageHeight;
    private int actionBarSize;
    private int fabMargin;
    /**
     * Starts false to match the zero scale set in onCreate; only showFab and hideFab change it.
     */
    private boolean fabVisible;

    private int fabShowOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flexiblespacewithimagescrollview);
        imageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        fabShowOffset = getResources().getDimensionPixelSize(R.dimen.flexible_space_show_fab_offset);
        actionBarSize = getActionBarSize();
        headerImage = findViewById(R.id.image);
        overlayView = findViewById(R.id.overlay);
        scrollView = findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);

        titleView = findViewById(R.id.title);
        titleView.setText(getTitle());
        // The title is now drawn by titleView, so the activity title is cleared to keep it from
        // also appearing in the action bar.
        setTitle(null);

        fabButton = findViewById(R.id.fab);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(scrolltest.this, "FAB is clicked", Toast.LENGTH_SHORT).show();
            }
        });
        fabMargin = getResources().getDimensionPixelSize(R.dimen.margin_standard);
        ViewHelper.setScaleX(fabButton, 0.0F);
        ViewHelper.setScaleY(fabButton, 0.0F);

        // Start scrolled so that the flexible space is collapsed down to the action bar
        ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, imageHeight - actionBarSize);
            }
        });
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Negative whenever the overlay is taller than the action bar; clamping to it stops the
        // overlay once only an action-bar-high strip is still visible.
        int minOverlayTransitionY = actionBarSize - overlayView.getHeight();
        ViewHelper.setTranslationY(overlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0.0F));
        // Integer division moves the image at half the scroll speed, giving the parallax effect,
        // with the same clamp as the overlay.
        ViewHelper.setTranslationY(headerImage, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0.0F));

        int scrollRange = imageHeight - actionBarSize;
        // For example, imageHeight 240 and actionBarSize 56 give a scrollRange of 184; at scrollY
        // 92 the overlay alpha is 0.5, reaching 1 at 184.
        float alphaValue = (float) scrollY / scrollRange;
        ViewHelper.setAlpha(overlayView, ScrollUtils.getFloat(alphaValue, 0.0F, 1.0F));

        // Extra scale is capped at 0.3, so the title stays at 1.3 until the remaining range drops
        // below 30 percent. With range 184 that is past scrollY of about 129, after which it
        // shrinks to 1.0 at 184.
        float scale = 1 + ScrollUtils.getFloat((float) (scrollRange - scrollY) / scrollRange, 0.0F, 0.3f);
        // A top-left pivot keeps the title's left edge fixed while it scales, so growth goes right
        // and down.
        ViewHelper.setPivotX(titleView, 0.0F);
        ViewHelper.setPivotY(titleView, 0.0F);
        ViewHelper.setScaleX(titleView, scale);
        ViewHelper.setScaleY(titleView, scale);
        // Uses the scaled height so the title's bottom edge stays on the image's bottom edge,
        // moved up by the scroll.
        int titleTranslationY = (int) (imageHeight - (titleView.getHeight() * scale)) - scrollY;
        ViewHelper.setTranslationY(titleView, titleTranslationY);

        float maxAlphaScrollY = imageHeight - fabButton.getHeight() / 2;
        // Centers the button on the header's lower edge. With a 56 px button, it starts at 212 for
        // scrollY 0 and stops at 28, the action bar edge, once scrolled 184.
        float fabTranslationY = ScrollUtils.getFloat(-scrollY + imageHeight - fabButton.getHeight() / 2,
                actionBarSize - fabButton.getHeight() / 2,
                maxAlphaScrollY);

        // View translation properties do not exist before Honeycomb, so older devices place the
        // button by changing layout margins and relaying out instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fabButton.getLayoutParams();
            lp.leftMargin = overlayView.getWidth() - fabMargin - fabButton.getWidth();
            lp.topMargin = (int) fabTranslationY;
            fabButton.requestLayout();
        } else {
            // Right-aligns the button inside the overlay's width, leaving fabMargin to the right
            // edge.
            ViewHelper.setTranslationX(fabButton, overlayView.getWidth() - fabMargin - fabButton.getWidth());

            // Translate FAB
            ViewHelper.setTranslationY(fabButton, fabTranslationY);
        }
        // The button hides once its center rises above fabShowOffset, so it vanishes as the header
        // nears collapse.
        if (fabTranslationY < fabShowOffset) {
            hideFab();
        } else {
            showFab();
        }

    }

    private void showFab() {
        if (!fabVisible) {
            // Cancelling first stops a half-finished hide before the grow animation runs.
            ViewPropertyAnimator.animate(fabButton).cancel();
            ViewPropertyAnimator.animate(fabButton).scaleX(1.0F).scaleY(1.0F).setDuration(200L).start();
            fabVisible = true;
        }
    }

    private void hideFab() {
        if (fabVisible) {
            ViewPropertyAnimator.animate(fabButton).cancel();
            ViewPropertyAnimator.animate(fabButton).scaleX(0.0F).scaleY(0.0F).setDuration(200L).start();
            fabVisible = false;
        }
    }


    /**
     * Required by ObservableScrollViewCallbacks; touch events need no handling here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }
}
