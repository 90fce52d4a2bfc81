// Stand-in for Lollipin's PinCompatActivity (com.github.omadahealth:lollipin, not served here): an
// AppCompatActivity that opens the app's PIN screen when a passcode is set and the timeout has
// passed since the app was last in use, and records each use.
package com.github.omadahealth.lollipin.lib;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        lockIfDue();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            if (!appLock.onlyBackgroundTimeout) {
                lockIfDue();
            }
            appLock.setLastActiveNow();
        }
    }

    @Override
    protected void onPause() {
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.setLastActiveNow();
        }
        super.onPause();
    }

    private void lockIfDue() {
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null && appLock.shouldLock()) {
            startActivity(new Intent(this, appLock.lockActivity));
        }
    }
}
