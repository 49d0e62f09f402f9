/*
 * Stand-in for the CRM's functions server (the backend the app reaches at BuildConfig.FUNCTIONS_BASE),
 * which runs and tests must not call. A small HTTP server on 127.0.0.1 that keeps in memory what it
 * is sent (sessions it issued, device tokens, phones, settings, items, parts, people, history answers,
 * switched-off phones) and answers from that state, as PhoneCaptureClient expects (the phone-capture
 * protocol: phone-enrol, phone-settings, phone-items, phone-part, phone-people, phone-history, phone-remove).
 * The CRM's own part (issuing sessions, people, accepting history, switching a phone off, being down) is played
 * by the admin calls, its Java methods.
 */
package com.zallarix.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Backend {

    /** One enrolled phone and everything it sent. */
    public static final class Phone {
        public String id, key, user, deviceId, name, model, appVersion;
        public boolean off;
        public JSONObject settings;
        public final List<JSONObject> items = new ArrayList<>();
        /** Upload slots by "ref/part"; bytes stay null until the part arrives. */
        public final Map<String, Upload> uploads = new LinkedHashMap<>();
        public int historyDays;
        public String historyStatus;
    }

    public static final class Upload {
        public String ref, part, token, mime;
        public byte[] bytes;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> refusedUsers = new HashSet<>();
    private final List<JSONObject> deviceTokens = new ArrayList<>();
    private final Map<String, Phone> phones = new LinkedHashMap<>();
    private final Map<String, JSONObject> people = new LinkedHashMap<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private long downUntil;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Backend shared;

    /**
     * The one server of a test run, on the port of the functions.base setting (the build reserves
     * a free port and sets it for the tests), so the app reaches it however early it reads it.
     */
    public static synchronized Backend shared() throws IOException {
        if (shared == null) shared = start(java.net.URI.create(System.getProperty("functions.base")).getPort());
        return shared;
    }

    // ---- The CRM's part (admin) ----

    /** A JWT-shaped access token (header.claims.signature), so every user's starts alike. */
    public synchronized String issueSession(String user) {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(("{\"sub\":" + JSONObject.quote(user) + "}").getBytes(StandardCharsets.UTF_8))
            + "." + secret(32);
        sessions.put(token, user);
        return token;
    }

    public synchronized void endSession(String token) {
        sessions.remove(token);
    }

    /** The user's sessions stay valid but may not add phones (enrol answers 403). */
    public synchronized void refuseEnrol(String user) {
        refusedUsers.add(user);
    }

    public synchronized void putPerson(String id, String name, String company, String... numbers) {
        try {
            people.put(id, new JSONObject().put("id", id).put("name", name)
                .put("company", company == null ? JSONObject.NULL : company).put("numbers", new JSONArray(numbers)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void removePerson(String id) {
        people.remove(id);
    }

    /** Answers the phone's pending history request. */
    public synchronized void answerHistory(String phoneId, boolean accept) {
        Phone p = phones.get(phoneId);
        if (p == null || p.historyStatus == null) throw new IllegalStateException("no history request");
        p.historyStatus = accept ? "accepted" : "refused";
    }

    /** The server is down for the next {@code ms}: app calls are dropped unanswered (0 ends it). */
    public synchronized void dropFor(long ms) {
        downUntil = System.currentTimeMillis() + ms;
    }

    public synchronized void switchOff(String phoneId) {
        Phone p = phones.get(phoneId);
        if (p == null) throw new IllegalStateException("no such phone");
        p.off = true;
    }

    // ---- What was sent, for tests ----

    /** Device-token records {user, token, platform}, one per (user, token). */
    public synchronized List<JSONObject> deviceTokens() {
        return new ArrayList<>(deviceTokens);
    }

    /** How many requests reached a path, e.g. "/register-device-token". */
    public synchronized int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    public synchronized Phone phone(String id) {
        return phones.get(id);
    }

    /** The uploaded bytes of a part, or null. */
    public synchronized byte[] part(String ref, String part) {
        for (Phone p : phones.values()) {
            Upload u = p.uploads.get(ref + "/" + part);
            if (u != null && u.bytes != null) return u.bytes;
        }
        return null;
    }

    // ---- HTTP ----

    private static final class Reply extends Exception {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply fail(int status, String error) throws JSONException {
        return new Reply(status, new JSONObject().put("error", error));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        calls.merge(path, 1, Integer::sum);
        if (System.currentTimeMillis() < downUntil) {
            ex.close(); // no answer: the connection just ends
            return;
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        int status = 200;
        JSONObject out;
        try {
            out = route(ex, path, raw);
        } catch (Reply r) {
            status = r.status;
            out = r.body;
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = new JSONObject();
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject route(HttpExchange ex, String path, byte[] raw) throws Reply, JSONException {
        if (path.equals("/phone-part")) return uploadPart(ex, raw);
        JSONObject in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        JSONObject ok = new JSONObject().put("ok", true);
        switch (path) {
            case "/register-device-token": {
                String user = sessionUser(ex);
                String token = in.getString("token");
                deviceTokens.removeIf(r -> r.optString("user").equals(user) && r.optString("token").equals(token));
                deviceTokens.add(new JSONObject().put("user", user).put("token", token)
                    .put("platform", in.optString("platform")));
                return ok;
            }
            case "/phone-enrol":
                return enrol(sessionUser(ex), ex, in);
            case "/phone-settings": {
                Phone p = phoneOf(ex);
                String use = in.getString("use");
                if (!use.equals("work_only") && !use.equals("work_and_personal")) throw fail(400, "use");
                in.getJSONArray("sims");
                p.settings = in;
                return ok;
            }
            case "/phone-items":
                return takeItems(phoneOf(ex), in.getJSONArray("items"));
            case "/phone-people": {
                phoneOf(ex);
                return new JSONObject().put("people", new JSONArray(people.values()));
            }
            case "/phone-history": {
                Phone p = phoneOf(ex);
                int days = in.getInt("days");
                if (days <= 0) throw fail(400, "days");
                if (p.historyStatus == null || days > p.historyDays) {
                    p.historyDays = days;
                    p.historyStatus = "pending";
                }
                return new JSONObject().put("status", p.historyStatus).put("days", p.historyDays);
            }
            case "/phone-remove":
                phones.remove(phoneOf(ex).id);
                return ok;
            default:
                throw fail(404, "no such endpoint");
        }
    }

    private String sessionUser(HttpExchange ex) throws Reply, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        if (user == null) throw fail(401, "no session");
        return user;
    }

    /** The phone a phone-key call comes from: 401 for unknown id or wrong key, 403 once switched off. */
    private Phone phoneOf(HttpExchange ex) throws Reply, JSONException {
        Phone p = phones.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Phone-Id")));
        if (p == null || !p.key.equals(ex.getRequestHeaders().getFirst("X-Phone-Key"))) throw fail(401, "unknown phone");
        if (p.off) throw fail(403, "switched off");
        return p;
    }

    private JSONObject enrol(String user, HttpExchange ex, JSONObject in) throws Reply, JSONException {
        if (refusedUsers.contains(user)) throw fail(403, "not allowed to add phones");
        String deviceId = in.getString("device_id");
        Phone p = null;
        for (Phone q : phones.values()) if (q.deviceId.equals(deviceId)) p = q;
        if (p == null) {
            p = new Phone();
            p.id = "ph_" + secret(8);
            p.deviceId = deviceId;
            phones.put(p.id, p);
        }
        p.user = user;
        p.key = secret(32);
        p.off = false;
        p.name = in.optString("name");
        p.model = in.optString("model");
        p.appVersion = in.optString("app_version");
        return new JSONObject().put("phone_id", p.id).put("key", p.key);
    }

    private JSONObject takeItems(Phone p, JSONArray list) throws Reply, JSONException {
        if (list.length() > 20) throw fail(400, "too many items");
        JSONArray results = new JSONArray();
        Set<String> stored = new HashSet<>();
        for (JSONObject it : p.items) stored.add(it.getString("ref"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.getJSONObject(i);
            String ref = it.optString("ref");
            JSONObject r = new JSONObject().put("ref", ref);
            JSONArray uploads = new JSONArray();
            if (stored.contains(ref)) {
                r.put("status", "duplicate");
            } else if (ref.isEmpty() || !Set.of("sms", "mms", "call").contains(it.optString("kind"))
                    || it.optLong("at") <= 0 || it.optString("number").isEmpty()) {
                r.put("status", "refused");
            } else {
                r.put("status", "accepted");
                p.items.add(it);
                stored.add(ref);
                JSONArray parts = it.optJSONArray("parts");
                for (int j = 0; parts != null && j < parts.length(); j++) {
                    Upload u = new Upload();
                    u.ref = ref;
                    u.part = parts.getJSONObject(j).getString("name");
                    u.token = secret(16);
                    p.uploads.put(ref + "/" + u.part, u);
                    uploads.put(new JSONObject().put("part", u.part)
                        .put("url", base() + "/phone-part?ref=" + enc(ref) + "&part=" + enc(u.part))
                        .put("headers", new JSONObject().put("X-Upload-Token", u.token)));
                }
            }
            results.put(r.put("uploads", uploads));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject uploadPart(HttpExchange ex, byte[] raw) throws Reply, JSONException {
        Phone p = phoneOf(ex);
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        Upload u = p.uploads.get(q.get("ref") + "/" + q.get("part"));
        if (u == null || !u.token.equals(ex.getRequestHeaders().getFirst("X-Upload-Token"))) {
            throw fail(404, "no such slot");
        }
        u.mime = ex.getRequestHeaders().getFirst("Content-Type");
        u.bytes = raw;
        return new JSONObject().put("ok", true);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
