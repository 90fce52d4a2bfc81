// Stand-in for Lollipin's AppLockActivity (com.github.omadahealth:lollipin, not served here), with
// the member names its subclass uses: getContentView() gives the layout, getPinLength() the number
// of digits, onPinSuccess(int) is called after the right PIN, onPinFailure(int) after a wrong one
// (both with the number of attempts so far), showForgotDialog() when "forgot" is tapped;
// mFingerprintImageView and mFingerprintTextView are the subclass's fingerprint views.
// It draws a keypad into the layout's pin_code_keyboard_view, shows the digits typed as dots in
// pin_code_round_view, and checks a full PIN against the stored passcode: the right one closes the
// screen, a wrong one is cleared and asked again. Back sends the app to the background, so the lock
// cannot be walked past.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevik.veldevik.R;

public abstract class AppLockActivity extends Activity {

    protected ImageView mFingerprintImageView;
    protected TextView mFingerprintTextView;

    private final StringBuilder pin = new StringBuilder();
    private int attempts;
    private AppLock appLock;
    private TextView roundView;

    /** Shows the "forgot" choice. */
    public abstract void showForgotDialog();

    /** After a wrong PIN. */
    public abstract void onPinFailure(int attempts);

    /** After the right PIN. */
    public abstract void onPinSuccess(int attempts);

    /** Number of digits of the PIN. */
    public abstract int getPinLength();

    /** The layout of the screen. */
    public abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.onLockShown();
        }

        roundView = (TextView) findViewById(R.id.pin_code_round_view);
        ImageView logo = (ImageView) findViewById(R.id.pin_code_logo_imageview);
        TextView forgot = (TextView) findViewById(R.id.pin_code_forgot_textview);
        if (appLock != null && appLock.logoId != 0) {
            logo.setImageResource(appLock.logoId);
        }
        forgot.setVisibility(appLock != null && appLock.showForgot ? View.VISIBLE : View.GONE);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotDialog();
            }
        });

        ViewGroup keyboard = (ViewGroup) findViewById(R.id.pin_code_keyboard_view);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                keyboard.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final String key = keys[i];
            Button button = new Button(this);
            button.setText(key);
            button.setVisibility(key.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        showDots();
    }

    private void onKey(String key) {
        if (key.equals("\u232B")) {
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
            }
            showDots();
            return;
        }
        if (pin.length() < getPinLength()) {
            pin.append(key);
        }
        showDots();
        if (pin.length() == getPinLength()) {
            attempts++;
            if (appLock != null && appLock.checkPasscode(pin.toString())) {
                appLock.onUnlocked();
                onPinSuccess(attempts);
                setResult(RESULT_OK);
                finish();
            } else {
                pin.setLength(0);
                onPinFailure(attempts);
                roundView.setText("Wrong PIN, try again");
            }
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < getPinLength(); i++) {
            dots.append(i < pin.length() ? "\u25CF" : "\u25CB");
        }
        roundView.setText(dots);
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
