package com.zallarix.app.capture;

import java.text.DateFormat;
import java.util.Date;

/** How reading the call log has gone since the app started, for the status screen. */
public final class CallStats {
    private int calls;
    private int errors;
    private long lastReadAt;

    synchronized void read(int n, long now) {
        calls += n;
        lastReadAt = now;
    }

    synchronized void error() { errors++; }

    public synchronized int errors() { return errors; }

    /** One line (without a full stop) on whether calls can be read and how reading went. */
    public synchronized String summary(boolean readable) {
        if (!readable) return "Call history is not readable, so calls are not filed";
        String s = lastReadAt == 0 ? "Call history is readable; no calls read yet"
                : "Call history is readable; " + calls + (calls == 1 ? " call" : " calls") + " read, last check "
                        + DateFormat.getTimeInstance(DateFormat.SHORT)
                                .format(new Date(lastReadAt));
        return errors == 0 ? s : s + "; " + errors + (errors == 1 ? " read failed" : " reads failed");
    }
}
