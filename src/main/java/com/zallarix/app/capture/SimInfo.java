package com.zallarix.app.capture;

/** One active SIM: its slot (from 0), carrier and number when known, and subscription id. */
public final class SimInfo {
    public final int slot;
    public final String carrier;
    public final String number;
    public final int subscriptionId;

    public SimInfo(int slot, String carrier, String number, int subscriptionId) {
        this.slot = slot;
        this.carrier = carrier;
        this.number = number;
        this.subscriptionId = subscriptionId;
    }
}
