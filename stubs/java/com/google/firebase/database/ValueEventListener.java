// Stand-in for Firebase Realtime Database's ValueEventListener (not served here), with the members
// its caller (activities.MainActivity) uses: onDataChange with the data, onCancelled when reading failed.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
