package com.zallarix.app.capture;

/** Where capture keeps its small settings: text values by key. */
public interface KeyValueStore {
    /** The stored value, or null when there is none. */
    String get(String key);

    /** Stores the value; null removes the key. */
    void put(String key, String value);
}
