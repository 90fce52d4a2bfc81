// Stand-in for Cloud Firestore's CollectionReference (not served here): document(String) a document of it.
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String document) {
        return new DocumentReference(store, path + "/" + document);
    }
}
