package com.zallarix.app.capture;

import com.zallarix.app.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's phone endpoints, HTTP JSON over HttpURLConnection. phone-enrol goes with the
 * signed-in session (Bearer); every other call with the phone id and key (X-Phone-Id, X-Phone-Key):
 * phone-settings, phone-items (per item accepted, duplicate or refused, with an upload slot for
 * each attachment, which takes a PUT of its bytes), phone-people, phone-history (pending, accepted
 * or refused) and phone-remove. A refused phone key means the phone was switched off:
 * {@link SwitchedOff}.
 */
public final class PhoneCaptureClient {

    /** An answer other than 2xx (or a 2xx that could not be read), with its HTTP status. */
    public static class HttpError extends IOException {
        public final int status;
        public HttpError(int status, String what) {
            super(what + " (HTTP " + status + ")");
            this.status = status;
        }
    }

    /** The backend refused this phone's key (401/403 on a phone-key call). */
    public static final class SwitchedOff extends HttpError {
        public SwitchedOff(int status) { super(status, "phone switched off"); }
    }

    public static final class Person {
        public String id;
        public String name;
        public String company;
        public List<String> numbers = new ArrayList<>();
    }

    public static final class Enrolled {
        public final String phoneId;
        public final String key;
        Enrolled(String phoneId, String key) { this.phoneId = phoneId; this.key = key; }
    }

    /** Where one attachment's bytes go. */
    public static final class Upload {
        public String part;
        public String url;
        public Map<String, String> headers = new LinkedHashMap<>();
    }

    /** The backend's answer for one sent item: accepted, duplicate or refused. */
    public static final class Result {
        public String ref;
        public String status;
        public List<Upload> uploads = new ArrayList<>();
    }

    private final CaptureSettings settings;

    public PhoneCaptureClient(CaptureSettings settings) { this.settings = settings; }

    /** The backend's address: the build's setting, which the functions.base property overrides. */
    private static String base() { return BuildConfig.FUNCTIONS_BASE; }

    public Enrolled enrol(String token, String deviceId, String name, String model, String version)
            throws IOException {
        JSONObject r = call("POST", base() + "/phone-enrol", token,
                body("device_id", deviceId, "name", name, "model", model, "app_version", version));
        String id = r.optString("phone_id", ""), key = r.optString("key", "");
        if (id.isEmpty() || key.isEmpty()) throw new HttpError(200, "enrol answer without phone id or key");
        return new Enrolled(id, key);
    }

    public void settings(JSONObject body) throws IOException {
        call("POST", base() + "/phone-settings", null, body);
    }

    /** Sends items; the answer per ref (an item missing from the map stays queued). */
    public Map<String, Result> send(List<CaptureItem> items) throws IOException {
        JSONArray arr = new JSONArray();
        try {
            for (CaptureItem it : items) arr.put(it.toWire());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject r = call("POST", base() + "/phone-items", null, body("items", arr));
        Map<String, Result> out = new LinkedHashMap<>();
        JSONArray rs = r.optJSONArray("results");
        if (rs == null) return out;
        for (int i = 0; i < rs.length(); i++) {
            JSONObject o = rs.optJSONObject(i);
            if (o == null || o.optString("ref", "").isEmpty()) continue;
            Result res = new Result();
            res.ref = o.optString("ref");
            res.status = o.optString("status", "");
            JSONArray us = o.optJSONArray("uploads");
            if (us != null) for (int k = 0; k < us.length(); k++) {
                JSONObject uo = us.optJSONObject(k);
                if (uo == null) continue;
                Upload u = new Upload();
                u.part = uo.optString("part", "");
                u.url = uo.optString("url", "");
                JSONObject h = uo.optJSONObject("headers");
                if (h != null) for (Iterator<String> ks = h.keys(); ks.hasNext();) {
                    String hk = ks.next();
                    u.headers.put(hk, h.optString(hk));
                }
                res.uploads.add(u);
            }
            out.put(res.ref, res);
        }
        return out;
    }

    /** PUTs one attachment's bytes to the slot the items answer gave. */
    public void upload(String url, Map<String, String> headers, String mime, byte[] bytes)
            throws IOException {
        // The phone's key goes only to the backend itself; a slot elsewhere gets the slot's headers.
        boolean own = url.startsWith(base());
        HttpURLConnection c = own ? open("PUT", url, null) : (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("PUT");
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            c.setRequestProperty("Content-Type", mime == null ? "application/octet-stream" : mime);
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            int s = c.getResponseCode();
            read(c, s);
            check(s, own);
        } finally {
            c.disconnect();
        }
    }

    public List<Person> people() throws IOException {
        JSONObject r = call("GET", base() + "/phone-people", null, null);
        List<Person> out = new ArrayList<>();
        JSONArray arr = r.optJSONArray("people");
        if (arr == null) throw new HttpError(200, "people answer without a list");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || o.optString("id", "").isEmpty()) continue;
            Person p = new Person();
            p.id = o.optString("id");
            p.name = o.isNull("name") ? null : o.optString("name", null);
            p.company = o.isNull("company") ? null : o.optString("company", null);
            JSONArray ns = o.optJSONArray("numbers");
            if (ns != null) for (int k = 0; k < ns.length(); k++) {
                String n = ns.optString(k, "");
                if (!n.isEmpty()) p.numbers.add(n);
            }
            out.add(p);
        }
        return out;
    }

    /** Asks (or asks again) to bring in the last {@code days}: pending, accepted or refused. */
    public String history(int days) throws IOException {
        return call("POST", base() + "/phone-history", null, body("days", days)).optString("status", "pending");
    }

    /** Tells the backend to forget this phone. True when it was told. */
    public boolean remove() {
        if (!settings.phoneAdded()) return false;
        try {
            call("POST", base() + "/phone-remove", null, new JSONObject());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static JSONObject body(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Opens a connection: with a session token it is the enrol call, else a phone-key call. */
    private HttpURLConnection open(String method, String url, String sessionToken) throws IOException {
        String id = settings.phoneId(), key = settings.phoneKey();
        if (sessionToken == null && (id == null || key == null)) throw new IOException("phone not added");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (sessionToken != null) {
            c.setRequestProperty("Authorization", "Bearer " + sessionToken);
        } else {
            c.setRequestProperty("X-Phone-Id", id);
            c.setRequestProperty("X-Phone-Key", key);
        }
        return c;
    }

    private JSONObject call(String method, String url, String sessionToken, JSONObject body)
            throws IOException {
        HttpURLConnection c = open(method, url, sessionToken);
        try {
            if (body != null) {
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int s = c.getResponseCode();
            String text = read(c, s);
            check(s, sessionToken == null);
            try {
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new HttpError(s, "unreadable answer");
            }
        } finally {
            c.disconnect();
        }
    }

    /** Only a call that went with the phone's key is switched off by a 401/403. */
    private static void check(int s, boolean withKey) throws HttpError {
        if (s >= 200 && s < 300) return;
        if (withKey && (s == 401 || s == 403)) throw new SwitchedOff(s);
        throw new HttpError(s, "request failed");
    }

    private static String read(HttpURLConnection c, int status) throws IOException {
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        if (in == null) return "";
        try (InputStream is = in) {
            return new String(readAll(is), StandardCharsets.UTF_8);
        }
    }

    /** All that is left in a stream (Android's own readAllBytes needs API 33). */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
