package com.zallarix.app.capture;

/**
 * The signed-in session's access token, handed from the page to the set-up screen in memory
 * only (never through an Intent). It goes stale after ten minutes.
 */
public final class SessionToken {
    private SessionToken() {}

    static final long STALE_MS = 10 * 60_000L;

    private static String token;
    private static long setAt;

    public static synchronized void set(String t, long now) {
        token = t;
        setAt = now;
    }

    /** The token, or null when none was handed over or it is older than the stale window. */
    public static synchronized String take(long now) {
        if (token == null || now - setAt > STALE_MS || now < setAt) return null;
        return token;
    }

    public static synchronized void clear() {
        token = null;
        setAt = 0;
    }
}
