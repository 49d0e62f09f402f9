package com.zallarix.app.capture;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts capture again when it is set up and wanted but not running.
 */
public final class CaptureRestart {
    private CaptureRestart() {}

    /** What capture needs, and what it is to do about it. */
    public interface Host {
        boolean supported();
        boolean setUp();
        boolean keyOff();
        boolean running();
        void start();
    }

    /** Start it if the person wants it started and it is not running. */
    public static boolean ensure(Host host, Moment reported) {
        try {
            // The order runs from cheapest to most specific; start is reached only when every
            // check passes.
            if (!host.supported()) return false;
            if (!host.setUp()) return false;
            // A phone that has been switched off stays off; only the person or admin can bring it
            // back.
            if (host.keyOff()) return false; // deliberately switched off
            if (host.running()) return false;
            host.start();
            return true;
        } catch (Throwable t) {
            // A failed check must never reach the caller.
            return false;
        }
    }

    /** Where the check came from. */
    public enum Moment { BOOT, APP_OPENED, PUSH_HANDLED, PAGE_STATUS, SETUP_SCREEN, TAP }

    private static final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Called from places the app is brought back. Checks on a background
     * thread, so it cannot hold up whatever called it.
     */
    public static void onForeground(Context context, Moment reported) {
        try {
            if (!CaptureConfig.supported()) return;
            if (CaptureService.running()) return;
            // Only one check runs at a time; foregroundings that arrive while one runs are simply
            // dropped.
            if (!busy.compareAndSet(false, true)) return;
            Context app = context.getApplicationContext();
            new Thread(() -> {
                try {
                    // Reads the stored keys before building the runtime, so a phone never set up
                    // does not create it.
                    if (!CaptureSettings.looksSetUp(new PrefsKeyValueStore(app))) return; // nothing set up, nothing to start

                    CaptureSettings s = CaptureRuntime.get(app).settings;
                    ensure(new Host() {
                                    public boolean supported() { return CaptureConfig.supported(); }
                                    public boolean setUp() { return s.phoneAdded() && s.use() != null; }
                                    public boolean keyOff() { return s.keyOff(); }
                                    public boolean running() { return CaptureService.running(); }
                                    public void start() { CaptureService.start(app); }
                                },
                            reported);
                } catch (Throwable t) {
                    logAndSwallow(t);
                } finally {
                    // Always released, so a failed check cannot block every later one.
                    busy.set(false);
                }
            }, "dracari-capture-restart").start();
        } catch (Throwable t) {
            // Reached if creating or starting the thread fails, when the finally above would never
            // run.
            busy.set(false); // a foregrounding must never fail loudly
            logAndSwallow(t);
        }
    }

    private static void logAndSwallow(Throwable t) {
        try {
            // Only the class name is logged, never the message, which might carry phone numbers.
            Log.w("DracariCapture", "restart check failed: "
                    + t.getClass().getSimpleName());
        } catch (Throwable ignored) {
            // logging must never throw
        }
    }
}
