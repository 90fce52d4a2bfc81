// Stand-in for Firebase Realtime Database's DatabaseReference (not served here), with the member its
// caller (activities.MainActivity) uses: addValueEventListener adds a listener, which is told the
// value at the path on the main thread, as Firebase does once the value is known.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        // Tells the listener once, unlike Firebase, which calls it again on every later change;
        // onCancelled is never called here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(database.values.get(path)));
            }
        });
        return listener;
    }
}
