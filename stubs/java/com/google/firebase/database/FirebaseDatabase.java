// Stand-in for Firebase Realtime Database's FirebaseDatabase (not served here; the data lives on
// Google's servers), with the members its caller (activities.MainActivity) uses: getInstance() the
// instance, getReference(String) the reference at a path. The database is held in memory and starts empty.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** Value at each path; nothing is there until written. */
    final Map<String, Object> values = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
