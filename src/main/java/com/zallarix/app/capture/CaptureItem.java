package com.zallarix.app.capture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One text or call read from the phone, as queued and as sent (protocol: ITEM). */
public final class CaptureItem {
    public static final String SMS = "sms", MMS = "mms", CALL = "call";

    /** An attachment of a picture message. */
    public static final class Part {
        public String name;
        public String mime;
        /** content:// address of its bytes; stays on the phone. */
        public String source;
        public long size = -1;
    }

    /** Stable per phone: kind and source row id, e.g. "sms:12". */
    public String ref;
    public String kind;
    public long atMillis;
    /** The other party, or null when the phone gave no usable number. */
    public String e164;
    /** in, out, missed, rejected; "pending" for a text still being sent (never queued). */
    public String direction;
    public String body;
    public int durationS;
    public int subscriptionId = -1;
    /** Read by the earlier-history step. */
    public boolean history;
    public List<Part> parts = new ArrayList<>();

    /** The source row id the ref was made from. */
    long sourceId() { return Long.parseLong(ref.substring(ref.indexOf(':') + 1)); }

    Part part(String name) {
        for (Part p : parts) if (p.name.equals(name)) return p;
        return null;
    }

    private JSONObject json(boolean stored) throws JSONException {
        JSONObject o = new JSONObject()
                .put("ref", ref)
                .put("kind", kind)
                .put("at", atMillis)
                .put("number", e164 == null ? JSONObject.NULL : e164)
                .put("direction", direction)
                .put("body", body == null ? JSONObject.NULL : body)
                .put("duration_s", durationS)
                .put("subscription_id", subscriptionId)
                .put("history", history);
        JSONArray ps = new JSONArray();
        for (Part p : parts) {
            JSONObject po = new JSONObject().put("name", p.name).put("mime", p.mime).put("size", p.size);
            if (stored) po.put("source", p.source == null ? JSONObject.NULL : p.source);
            ps.put(po);
        }
        return o.put("parts", ps);
    }

    /** What the queue file keeps. */
    public JSONObject toStored() throws JSONException { return json(true); }

    /** What is sent to the backend: no content addresses. */
    public JSONObject toWire() throws JSONException { return json(false); }

    public static CaptureItem fromStored(JSONObject o) throws JSONException {
        CaptureItem it = new CaptureItem();
        it.ref = o.getString("ref");
        it.kind = o.getString("kind");
        it.atMillis = o.getLong("at");
        it.e164 = o.isNull("number") ? null : o.getString("number");
        it.direction = o.optString("direction", "in");
        it.body = o.isNull("body") ? null : o.optString("body", null);
        it.durationS = o.optInt("duration_s", 0);
        it.subscriptionId = o.optInt("subscription_id", -1);
        it.history = o.optBoolean("history", false);
        JSONArray ps = o.optJSONArray("parts");
        if (ps != null) for (int i = 0; i < ps.length(); i++) {
            JSONObject po = ps.getJSONObject(i);
            Part p = new Part();
            p.name = po.getString("name");
            p.mime = po.optString("mime", "application/octet-stream");
            p.size = po.optLong("size", -1);
            p.source = po.isNull("source") ? null : po.optString("source", null);
            it.parts.add(p);
        }
        return it;
    }
}
