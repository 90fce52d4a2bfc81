// Stand-in for Firebase Realtime Database's DataSnapshot (not served here), with the member its
// caller (activities.MainActivity) uses: getValue(Class) the value as that class, null where nothing is.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * Only casts the stored value, unlike Firebase, which converts stored maps into the given
     * class; a class the value is not an instance of throws ClassCastException here.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
