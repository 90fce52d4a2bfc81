// Stand-in for Firebase Authentication's PhoneAuthCredential (firebase-auth is not served here):
// a verification id paired with the SMS code the user typed.
package com.google.firebase.auth;

/**
 * Extends nothing and has no getSmsCode here, unlike Firebase's class, which is an AuthCredential.
 */
public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
