/*
 * Pairs a string key with a value of any type; both are set in the constructor, never changed, and
 * not checked for null.
 */
package com.jaldetor.lib.remote.type;

public class KeyValue<T> {
    private static final String TAG = "Value<?>";
    private static final boolean DEBUG_ENABLED = false;
    private String key;
    private T value;

    public KeyValue(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public T getValue() {
        return this.value;
    }
}
