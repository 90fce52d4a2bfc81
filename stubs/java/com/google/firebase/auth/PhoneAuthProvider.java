// Stand-in for Firebase Authentication's PhoneAuthProvider (firebase-auth is not served here; the
// real one has Google send an SMS). It issues a verification id and a six-digit code for the
// number, hands the code over as the SMS would on this machine: a log line (android.util.Log,
// tag "FirebaseAuth", and System.out), then reports the id to onCodeSent on the main thread.
// Only that code signs in with that id (FirebaseAuth.signInWithCredential).
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PhoneAuthProvider {

    private static final String TAG = "FirebaseAuth";
    private static final Pattern E164 = Pattern.compile("^\\+[1-9]\\d{6,14}$");
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    /** verification id -> the code sent for it */
    private static final Map<String, String> issuedCodes = new ConcurrentHashMap<>();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    /** The timeout is how long the real service waits to read the SMS itself; none is read here. */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit,
                                  final Activity activity, final OnVerificationStateChangedCallbacks callbacks) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !E164.matcher(phoneNumber).matches()) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "The phone number is not in +<country code><number> form: " + phoneNumber));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        issuedCodes.put(verificationId, code);
        String sms = "SMS to " + phoneNumber + ": your verification code is " + code;
        Log.i(TAG, sms);
        System.out.println(TAG + ": " + sms);
        // Only onCodeSent follows; onVerificationCompleted is never called here, unlike Firebase,
        // which calls it when it reads the SMS itself or verifies the number at once.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    callbacks.onCodeSent(verificationId, new ForceResendingToken());
                }
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (TextUtils.isEmpty(verificationId) || TextUtils.isEmpty(smsCode)) {
            throw new IllegalArgumentException("A credential needs both a verification id and an SMS code.");
        }
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    static boolean matchesIssuedCode(String verificationId, String smsCode) {
        String issued = issuedCodes.get(verificationId);
        return issued != null && issued.equals(smsCode);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    /**
     * Has no onCodeAutoRetrievalTimeOut, which Firebase's callbacks class offers and calls once
     * the timeout passes without the SMS being read.
     */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
