// Stand-in for Cloud Firestore's DocumentSnapshot (not served here), under the names its caller
// (activities.MainActivity) uses: b() whether the document exists, c() its fields (null if not).
package com.google.firebase.firestore;

import java.util.Map;

public class g_2 {

    private final Map<String, Object> fields;

    g_2(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean b() {
        return fields != null;
    }

    public Map<String, Object> c() {
        return fields;
    }
}
