// Stand-in for Firebase Realtime Database's ValueEventListener (not served here), under the names
// its caller (activities.MainActivity) uses: a(a_2) with the data, a(b_2) when reading failed.
package com.google.firebase.database;

public interface p {

    void a(a_2 dataSnapshot);

    void a(b_2 databaseError);
}
