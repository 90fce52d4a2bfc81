// Stand-in for Cloud Firestore's FirebaseFirestore (not served here; the data lives on Google's
// servers), with the members its caller (activities.MainActivity) uses: getInstance() the instance,
// collection(String) a collection. The documents are the "firestore" section of the seed file (com.google.firebase.Seed).
package com.google.firebase.firestore;

import com.google.firebase.Seed;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collection) {
        return new CollectionReference(this, collection);
    }

    /** The fields of the document at "collection/document", or null if the seed has no such document. */
    Map<String, Object> document(String path) {
        JSONObject document = Seed.section("firestore").optJSONObject(path);
        if (document == null) return null;
        Map<String, Object> fields = new HashMap<>();
        for (Iterator<String> keys = document.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values stay as org.json gives them (Integer, JSONObject, JSONArray,
            // JSONObject.NULL), unlike Firestore, which gives Long, Map, List and null.
            fields.put(key, document.opt(key));
        }
        return fields;
    }
}
