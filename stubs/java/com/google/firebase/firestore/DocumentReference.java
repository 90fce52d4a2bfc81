// Stand-in for Cloud Firestore's DocumentReference (not served here): get() reads the document; the
// play-services Task tells its listeners on the main thread, as Firestore does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        // Returns an already finished Task, unlike Firestore, whose get() completes later, after
        // its read.
        return Tasks.forResult(new DocumentSnapshot(store.document(path)));
    }
}
