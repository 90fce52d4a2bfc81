/*
 * Robolectric shadows that empty the static initializers of ZBar's scanner view and image scanner,
 * so instrumented ZBar classes can load on the host.
 */
package com.veldevik.veldevik.scanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ZBar's JNI library is built for Android devices only: these shadows skip the static blocks that load it, so the
 * scanner view can be built on this host (Robolectric turns the instrumented classes' native methods into no-ops).
 */
public class ShadowZBarNative {

    @Implements(className = "me.dm7.barcodescanner.zbar.ZBarScannerView", isInAndroidSdk = false)
    public static class View extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * This empty body runs in place of the class's static initializer.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(className = "net.sourceforge.zbar.ImageScanner", isInAndroidSdk = false)
    public static class Scanner {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }
}
