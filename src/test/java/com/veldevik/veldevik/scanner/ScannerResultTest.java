/*
 * Builds each scanner activity, takes the scanner view it placed first in content_frame, and calls
 * handleResult as the view would after a decode. The view clears its result handler before calling
 * it, so the test clears it too. It then checks the result toast, and that idling the main looper
 * for 2000 ms puts the activity back as handler, so scanning goes on.
 */
package com.veldevik.veldevik.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.veldevik.veldevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** A decoded code reaches the screen through the scanner view's callback, as the camera hands it over. */
@RunWith(RobolectricTestRunner.class)
public class ScannerResultTest {

    /**
     * The ZBar packages are instrumented so the ShadowZBarNative shadows can replace their static
     * initializers, which lets the view be built on this host.
     */
    @Test
    @Config(instrumentedPackages = {"me.dm7.barcodescanner.zbar", "net.sourceforge.zbar"},
            shadows = {ShadowZBarNative.View.class, ShadowZBarNative.Scanner.class})
    public void zbarResultIsShownAndScanningResumes() throws Exception {
        SimpleScan activity = Robolectric.buildActivity(SimpleScan.class).setup().get();
        ZBarScannerView view = (ZBarScannerView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
        // After setup the activity is the view's handler, and this is what the later idle must
        // bring back.
        assertSame(activity, handlerOf(view));

        // On a decode the view drops its handler before calling it, so one frame gives one result.
        setHandler(view, null);
        Result result = new Result();
        result.setContents("hello");
        result.setBarcodeFormat(me.dm7.barcodescanner.zbar.BarcodeFormat.QRCODE);
        activity.handleResult(result);

        // The toast joins the contents and the format's name.
        assertEquals("Contents = hello, Format = QRCODE", ShadowToast.getTextOfLatestToast());
        // The handler stays cleared until the delayed resume runs.
        assertNull(handlerOf(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(activity, handlerOf(view));
    }

    @Test
    public void zxingResultIsShownAndScanningResumes() throws Exception {
        SimpleScannerActivity activity = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);

        setHandler(view, null);
        // handleResult needs no raw bytes or result points from a zxing Result, so both are null.
        activity.handleResult(new com.google.zxing.Result("12345", null, null, BarcodeFormat.EAN_13));

        assertEquals("Contents = 12345, Format = EAN_13", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(activity, handlerOf(view));
    }

    private static Object handlerOf(Object view) throws Exception {
        return field(view).get(view);
    }

    private static void setHandler(Object view, Object handler) throws Exception {
        field(view).set(view, handler);
    }

    /**
     * getDeclaredField searches only the view's own runtime class, so mResultHandler must be
     * declared there and not inherited. setAccessible lets a non-public field be read and written.
     */
    private static Field field(Object view) throws Exception {
        Field field = view.getClass().getDeclaredField("mResultHandler");
        field.setAccessible(true);
        return field;
    }
}
