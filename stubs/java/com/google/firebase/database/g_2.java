// Stand-in for Firebase Realtime Database's FirebaseDatabase (not served here; the data lives on
// Google's servers), under the names its caller (activities.MainActivity) uses: a() the instance,
// a(String) the reference at a path. The database is held in memory and starts empty.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class g_2 {

    private static final g_2 instance = new g_2();

    /** Value at each path; nothing is there until written. */
    final Map<String, Object> values = new HashMap<>();

    public static g_2 a() {
        return instance;
    }

    public d_2 a(String path) {
        return new d_2(this, path);
    }
}
