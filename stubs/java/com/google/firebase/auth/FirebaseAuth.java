// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here; the real
// one is Google's sign-in service): signs a phone credential in when its code is the one that
// PhoneAuthProvider issued for its verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Takes only a PhoneAuthCredential and records no signed-in user, unlike Firebase, which takes
     * any AuthCredential and sets getCurrentUser.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (!PhoneAuthProvider.matchesIssuedCode(credential.verificationId, credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The SMS code does not match the one sent for this verification."));
        }
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }
}
