// Stand-in for Firebase Authentication's AuthResult (firebase-auth is not served here): the
// outcome of a successful sign-in. The app reads nothing from it.
package com.google.firebase.auth;

/**
 * Declares no members here, unlike Firebase's AuthResult, which offers getUser and
 * getAdditionalUserInfo.
 */
public interface AuthResult {
}
