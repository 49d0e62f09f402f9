package com.zallarix.app.capture;

import java.util.Map;

/**
 * The earlier-history read: the choice, the wait for the backend to accept, the reading
 * position and progress. Kept in the {@link KeyValueStore}, so it carries on after a restart.
 *
 * States: none, declined, pending (waiting for the backend), reading, stopped, refused, finished.
 */
public final class CaptureHistory {
    /** The stretches offered, ascending. */
    public static final int[] DAY_CHOICES = {7, 30, 45, 90};
    static final long DAY_MS = 24L * 3_600_000L;

    private static final String P = "history.";
    static final String STATE = P + "state", DAYS = P + "days", FROM = P + "from",
            TO = P + "to", TOTAL = P + "total", DONE = P + "done", QUEUED = P + "queued",
            KIND = P + "kind", CURSOR = P + "cursor", CAP = P + "cap.",
            REFUSED_AT = P + "refused_at", FINISHED_AT = P + "finished_at";

    private final KeyValueStore store;

    public CaptureHistory(KeyValueStore store) { this.store = store; }

    private String state() { String s = store.get(STATE); return s == null ? "none" : s; }
    private long num(String k) { return store.getLong(k, 0); }
    private void put(String k, long v) { store.put(k, String.valueOf(v)); }

    public synchronized boolean choiceMade() { return !"none".equals(state()); }
    public synchronized void decline() { if (!running()) store.put(STATE, "declined"); }

    /** Forgets a "not now" or a stop, so the choice is offered again. */
    public synchronized void forgetChoice() {
        String s = state();
        if ("declined".equals(s) || "stopped".equals(s)) store.put(STATE, null);
    }

    public synchronized int days() { return (int) num(DAYS); }
    public synchronized boolean running() { String s = state(); return "pending".equals(s) || "reading".equals(s); }
    /** Waiting for the backend to accept the request. */
    public synchronized boolean needsConfirm() { return "pending".equals(state()); }
    public synchronized boolean finished() { return "finished".equals(state()); }
    public synchronized long finishedAt() { return num(FINISHED_AT); }
    public synchronized long refusedAt() { return "refused".equals(state()) ? num(REFUSED_AT) : 0; }
    public synchronized int queued() { return (int) num(QUEUED); }

    public synchronized int percent() {
        if (finished()) return 100;
        long total = num(TOTAL);
        return total <= 0 ? 0 : (int) Math.min(100, num(DONE) * 100 / total);
    }

    /** A finished read can be widened while a longer stretch is on offer. */
    public synchronized boolean canWiden() {
        return finished() && days() < DAY_CHOICES[DAY_CHOICES.length - 1];
    }

    public synchronized void stop(long now) { if (running()) store.put(STATE, "stopped"); }

    /** Asks for the last {@code days}; {@code caps} are the newest row ids per kind not to pass. */
    synchronized void start(int days, long now, Map<String, Long> caps) {
        begin(days, now - days * DAY_MS, 0, caps);
        put(QUEUED, 0);
    }

    /** Asks for a longer stretch: only the part older than what was read is read. */
    synchronized void widen(int days, long now, Map<String, Long> caps) {
        long oldFrom = num(FROM);
        begin(days, now - days * DAY_MS, oldFrom, caps);
    }

    private void begin(int days, long from, long to, Map<String, Long> caps) {
        put(DAYS, days);
        put(FROM, from);
        put(TO, to);
        for (Map.Entry<String, Long> e : caps.entrySet()) put(CAP + e.getKey(), e.getValue());
        put(TOTAL, 0);
        put(DONE, 0);
        put(KIND, 0);
        put(CURSOR, 0);
        store.put(STATE, "pending");
    }

    synchronized void accepted(int total) {
        if (!needsConfirm()) return;
        put(TOTAL, total);
        store.put(STATE, "reading");
    }

    synchronized void refused(long now) {
        if (!running()) return;
        put(REFUSED_AT, now);
        store.put(STATE, "refused");
    }

    long from() { return num(FROM); }
    /** Upper date bound (exclusive), 0 for none. */
    long to() { return num(TO); }
    long cap(String kind) { return num(CAP + kind); }
    int kindIndex() { return (int) num(KIND); }
    long cursor() { return num(CURSOR); }

    /** Moves the reading position on after a chunk; ignored once stopped. */
    synchronized void advance(int kindIndex, long cursor, int read, int found) {
        if (!"reading".equals(state())) return;
        put(KIND, kindIndex);
        put(CURSOR, cursor);
        put(DONE, num(DONE) + read);
        put(QUEUED, num(QUEUED) + found);
    }

    synchronized void finish(long now) {
        if (!"reading".equals(state())) return;
        put(FINISHED_AT, now);
        store.put(STATE, "finished");
    }
}
