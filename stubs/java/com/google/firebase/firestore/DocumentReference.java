// Stand-in for Cloud Firestore's DocumentReference (not served here): a() reads the document; the
// play-services Task tells its listeners on the main thread, as Firestore does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    private final i store;
    private final String path;

    DocumentReference(i store, String path) {
        this.store = store;
        this.path = path;
    }

    public Task<g_2> a() {
        return Tasks.forResult(new g_2(store.document(path)));
    }
}
