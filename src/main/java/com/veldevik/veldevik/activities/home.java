/*
 * Runs once when the process starts, before any activity. It turns on the PIN lock library so that
 * activities are gated by CustomPinActivity, sets the lock's logo, timeout and forgot option, and
 * starts OneSignal so that notifications arriving while the app is in front are shown as system
 * notifications.
 */
package com.veldevik.veldevik.activities;

import android.app.Application;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.onesignal.OneSignal;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.pinmgt.CustomPinActivity;

public class home extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LockManager manager = LockManager.getInstance();

        // Locking Android or Others Activities
        manager.enableAppLock(this, CustomPinActivity.class);

        // Logo shown on the lock screen
        manager.getAppLock().setLogoId(R.mipmap.veldevik_lock);

        manager.getAppLock().setTimeout(1000000L);

        manager.getAppLock().setShouldShowForgot(true);

        // With false, the lock timeout is not limited to time spent in the background.
        manager.getAppLock().setOnlyBackgroundTimeout(false);

        // Unsubscribes the device from pushes whenever the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();


    }
}
