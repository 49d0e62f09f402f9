package com.zallarix.app.capture;

/** How the phone is used, as chosen on the set-up screen. */
public enum Use {
    /** Everything on it is work (except a SIM named personal). */
    WORK_ONLY("work_only"),
    /** Work and personal: numbers are sorted one by one. */
    WORK_AND_PERSONAL("work_and_personal");

    public final String wire;

    Use(String wire) { this.wire = wire; }

    /** The choice for a stored or sent value, or null when it is none of them. */
    public static Use fromWire(String s) {
        for (Use u : values()) if (u.wire.equals(s)) return u;
        return null;
    }
}
