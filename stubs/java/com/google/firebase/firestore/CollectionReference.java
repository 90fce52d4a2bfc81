// Stand-in for Cloud Firestore's CollectionReference (not served here): a(String) a document of it.
package com.google.firebase.firestore;

public class CollectionReference {

    private final i store;
    private final String path;

    CollectionReference(i store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference a(String document) {
        return new DocumentReference(store, path + "/" + document);
    }
}
