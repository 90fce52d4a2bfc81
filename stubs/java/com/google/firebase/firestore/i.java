// Stand-in for Cloud Firestore's FirebaseFirestore (not served here; the data lives on Google's
// servers), under the names its caller (activities.MainActivity) uses: a() the instance, a(String)
// a collection. The documents are held in memory and the store starts empty.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class i {

    private static final i instance = new i();

    /** Fields of each document, by "collection/document"; nothing is there until written. */
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static i a() {
        return instance;
    }

    public CollectionReference a(String collection) {
        return new CollectionReference(this, collection);
    }
}
