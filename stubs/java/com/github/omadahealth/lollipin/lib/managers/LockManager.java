// Stand-in for Lollipin's LockManager (com.github.omadahealth:lollipin, not served here): the one
// place that knows whether the app lock is on, which screen asks for the PIN, and its settings.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager {

    private static final LockManager instance = new LockManager();

    private AppLock appLock;

    public static LockManager getInstance() {
        return instance;
    }

    /** Turns the lock on: activities built on PinCompatActivity show lockActivity when due. */
    public void enableAppLock(Context context, Class<? extends AppLockActivity> lockActivity) {
        appLock = new AppLock(context.getApplicationContext(), lockActivity);
    }

    /** The lock's settings and passcode, or null while the lock has not been enabled. */
    public AppLock getAppLock() {
        return appLock;
    }
}
