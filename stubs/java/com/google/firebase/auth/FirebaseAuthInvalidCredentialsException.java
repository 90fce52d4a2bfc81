// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException (firebase-auth is
// not served here): the failure of a sign-in whose credential is wrong, such as a wrong SMS code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * Takes only a message, unlike Firebase's exception, which takes an error code as well and
     * reports it through getErrorCode.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
