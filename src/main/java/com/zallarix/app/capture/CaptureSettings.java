package com.zallarix.app.capture;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The phone's capture settings, kept in a {@link KeyValueStore}. */
public final class CaptureSettings {
    static final String PHONE_ID = "phone_id";
    static final String PHONE_KEY = "phone_key";
    private static final String USE = "use";
    private static final String KEY_OFF = "key_off";
    private static final String SETUP_DONE = "setup_done";
    private static final String RCS_OFF_AT = "rcs_off_at";
    private static final String LAST_CAPTURE = "last_capture_at";
    private static final String SIM_ROLE = "sim_role.";
    private static final String MARK = "mark.";
    private static final String BASE = "base_mark.";

    private final KeyValueStore store;

    public CaptureSettings(KeyValueStore store) { this.store = store; }

    /** True when a phone id and key are stored, without building anything else. */
    public static boolean looksSetUp(KeyValueStore store) {
        return notEmpty(store.get(PHONE_ID)) && notEmpty(store.get(PHONE_KEY));
    }

    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }

    private long num(String key) { return store.getLong(key, 0); }

    public boolean phoneAdded() { return looksSetUp(store); }
    public String phoneId() { return store.get(PHONE_ID); }
    public String phoneKey() { return store.get(PHONE_KEY); }

    /** A new phone id and key: the phone is on again, whatever it was before. */
    public void setPhone(String id, String key) {
        store.put(PHONE_ID, id);
        store.put(PHONE_KEY, key);
        store.put(KEY_OFF, null);
    }

    public Use use() { return Use.fromWire(store.get(USE)); }
    public void setUse(Use u) { store.put(USE, u == null ? null : u.wire); }

    /** The backend refused this phone's key: it was switched off there. */
    public boolean keyOff() { return "1".equals(store.get(KEY_OFF)); }
    public void setKeyOff(boolean off) { store.put(KEY_OFF, off ? "1" : null); }

    public boolean setupDone() { return num(SETUP_DONE) > 0; }
    public void setSetupDone(long at) { store.put(SETUP_DONE, at > 0 ? String.valueOf(at) : null); }

    public long rcsConfirmedOffAt() { return num(RCS_OFF_AT); }
    public void setRcsConfirmedOffAt(long at) { store.put(RCS_OFF_AT, at > 0 ? String.valueOf(at) : null); }

    public long lastCaptureAt() { return num(LAST_CAPTURE); }
    public void setLastCaptureAt(long at) { store.put(LAST_CAPTURE, String.valueOf(at)); }

    /** The role given to a SIM, or null when it has none yet. */
    public Role simRole(int subscriptionId) {
        String v = store.get(SIM_ROLE + subscriptionId);
        if (v == null) return null;
        try { return Role.valueOf(v); } catch (IllegalArgumentException e) { return null; }
    }

    public void setSimRole(int subscriptionId, Role role) {
        store.put(SIM_ROLE + subscriptionId, role == null ? null : role.name());
    }

    /** The highest source row id already read for a kind (sms, mms, call), or -1 when never. */
    public long mark(String kind) { return store.getLong(MARK + kind, -1); }

    public void setMark(String kind, long id) { store.put(MARK + kind, String.valueOf(id)); }

    /**
     * The first read mark of a kind: rows up to it were on the phone before filing began, so
     * only they are earlier history. -1 when never set.
     */
    public long baseMark(String kind) { return store.getLong(BASE + kind, -1); }

    /** Sets the first read mark (and the read mark with it). */
    public void setBaseMark(String kind, long id) {
        store.put(BASE + kind, String.valueOf(id));
        setMark(kind, id);
    }

    /** What the phone sends at the end of set-up (protocol: phone-settings). */
    public JSONObject settingsBody(List<SimInfo> sims) throws JSONException {
        JSONObject o = new JSONObject();
        Use u = use();
        o.put("use", u == null ? JSONObject.NULL : u.wire);
        JSONArray arr = new JSONArray();
        for (SimInfo s : sims) {
            Role r = simRole(s.subscriptionId);
            arr.put(new JSONObject()
                    .put("slot", s.slot)
                    .put("subscription_id", s.subscriptionId)
                    .put("carrier", s.carrier == null ? JSONObject.NULL : s.carrier)
                    .put("number", s.number == null ? JSONObject.NULL : s.number)
                    .put("role", r == null ? JSONObject.NULL : r.name().toLowerCase(java.util.Locale.ROOT)));
        }
        o.put("sims", arr);
        return o;
    }

    /** Forgets the phone: id, key, use, set-up, the read marks and the history read. SIM roles stay. */
    public void forgetPhone() {
        for (String k : new String[]{PHONE_ID, PHONE_KEY, USE, KEY_OFF, SETUP_DONE, LAST_CAPTURE, CaptureHistory.STATE,
                MARK + "sms", MARK + "mms", MARK + "call", BASE + "sms", BASE + "mms", BASE + "call"})
            store.put(k, null);
    }
}
