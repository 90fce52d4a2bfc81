// Stand-in for Firebase Realtime Database's DatabaseError (not served here): the in-memory database
// never fails, so nothing makes one; its caller (activities.MainActivity) only names the type.
package com.google.firebase.database;

/**
 * Has no getCode, getMessage or toException here, unlike Firebase's DatabaseError.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
