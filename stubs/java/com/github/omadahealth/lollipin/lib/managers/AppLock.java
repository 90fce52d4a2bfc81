// Stand-in for Lollipin's app lock settings (com.github.omadahealth:lollipin, not served here),
// with the member names its callers use: setLogoId, setTimeout (ms), setShouldShowForgot,
// setOnlyBackgroundTimeout (time only the background), setPasscode.
// The passcode (as a SHA-256 hash) and the time the app was last in use are kept in the default
// SharedPreferences, so they hold across starts; the settings are given again on every start.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppLock {

    static final String PASSCODE_KEY = "lollipin_passcode";
    static final String LAST_ACTIVE_KEY = "lollipin_last_active_millis";

    private final Context context;
    /** The PIN screen PinCompatActivity opens. */
    public final Class<? extends AppLockActivity> lockActivity;

    int logoId;
    long timeoutMillis = 10000L;
    boolean showForgot;
    /** Read by PinCompatActivity: when false, idle time while the app is open counts too. */
    public boolean onlyBackgroundTimeout;
    /** True from the moment the PIN screen opens until the right PIN is entered. */
    boolean lockShown;

    AppLock(Context context, Class<? extends AppLockActivity> lockActivity) {
        this.context = context;
        this.lockActivity = lockActivity;
    }

    /** Logo drawn on the PIN screen. */
    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    /** Time in milliseconds after the last use after which the PIN is asked again. */
    public void setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** Whether the PIN screen offers "forgot". */
    public void setShouldShowForgot(boolean showForgot) {
        this.showForgot = showForgot;
    }

    /** True: only time spent in the background counts; false: idle time in the app counts too. */
    public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout) {
        this.onlyBackgroundTimeout = onlyBackgroundTimeout;
    }

    /** Stores the passcode. Whoever sets it has just proved who they are, so the app counts as in use now. */
    public void setPasscode(String passcode) {
        lockShown = false;
        prefs().edit()
                .putString(PASSCODE_KEY, hash(passcode))
                .putLong(LAST_ACTIVE_KEY, System.currentTimeMillis())
                .commit();
    }

    boolean isPasscodeSet() {
        return prefs().contains(PASSCODE_KEY);
    }

    boolean checkPasscode(String passcode) {
        String stored = prefs().getString(PASSCODE_KEY, null);
        return stored != null && stored.equals(hash(passcode));
    }

    /** Whether the PIN screen is due: a passcode is set and the timeout has passed since last use. */
    public boolean shouldLock() {
        if (!isPasscodeSet()) {
            return false;
        }
        if (lockShown) {
            return true;
        }
        long lastActive = prefs().getLong(LAST_ACTIVE_KEY, 0L);
        return System.currentTimeMillis() - lastActive > timeoutMillis;
    }

    /** Records that the app is in use now (not while the PIN screen is pending). */
    public void setLastActiveNow() {
        if (!lockShown) {
            prefs().edit().putLong(LAST_ACTIVE_KEY, System.currentTimeMillis()).commit();
        }
    }

    /** The PIN screen is up: until it is passed, no use counts and a new start locks again. */
    void onLockShown() {
        lockShown = true;
        prefs().edit().putLong(LAST_ACTIVE_KEY, 0L).commit();
    }

    void onUnlocked() {
        lockShown = false;
        setLastActiveNow();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
