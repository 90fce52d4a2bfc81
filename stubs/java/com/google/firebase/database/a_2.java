// Stand-in for Firebase Realtime Database's DataSnapshot (not served here), under the names its
// caller (activities.MainActivity) uses: a(Class) the value as that class, null where nothing is.
package com.google.firebase.database;

public class a_2 {

    private final Object value;

    a_2(Object value) {
        this.value = value;
    }

    public <T> T a(Class<T> valueType) {
        return valueType.cast(value);
    }
}
