package com.zallarix.app.capture;

/** Where capture keeps its small settings: text values by key. */
public interface KeyValueStore {
    /** The stored value, or null when there is none. */
    String get(String key);

    /** The stored value as a number, or {@code def} when there is none or it is not one. */
    default long getLong(String key, long def) {
        String v = get(key);
        try { return v == null ? def : Long.parseLong(v); }
        catch (NumberFormatException e) { return def; }
    }

    /** Stores the value; null removes the key. */
    void put(String key, String value);
}
