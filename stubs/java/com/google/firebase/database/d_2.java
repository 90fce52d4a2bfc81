// Stand-in for Firebase Realtime Database's DatabaseReference (not served here), under the names its
// caller (activities.MainActivity) uses: a(p) adds a listener, which is told the value at the path
// on the main thread, as Firebase does once the value is known.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class d_2 {

    private final g_2 database;
    private final String path;

    d_2(g_2 database, String path) {
        this.database = database;
        this.path = path;
    }

    public p a(final p listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new a_2(database.values.get(path)));
            }
        });
        return listener;
    }
}
