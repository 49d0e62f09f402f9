package com.zallarix.app.capture;

import android.content.Context;
import android.content.SharedPreferences;

/** {@link KeyValueStore} over the app's private SharedPreferences file "dracari_capture". */
public final class PrefsKeyValueStore implements KeyValueStore {
    private final SharedPreferences prefs;

    public PrefsKeyValueStore(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences("dracari_capture", Context.MODE_PRIVATE);
    }

    @Override public String get(String key) { return prefs.getString(key, null); }

    @Override public void put(String key, String value) {
        // commit, not apply: the filing thread reads back what it just wrote, and a crash must
        // not lose a read mark.
        if (value == null) prefs.edit().remove(key).commit();
        else prefs.edit().putString(key, value).commit();
    }
}
