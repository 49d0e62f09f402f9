package com.zallarix.app.capture;

import android.Manifest;
import android.os.Build;

import com.zallarix.app.BuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * What phone-capture mode this build was released for.
 *
 * A build in call mode will not collect texts.
 *
 * The mode is chosen when the build is made, not when it runs.
 */
public final class CaptureMode {
    private CaptureMode() {}

    /** Collects texts and calls. */
    public static final String FULL = "full";
    /** Collects calls only. Texts are not read and not asked for. */
    public static final String CALLS = "calls";
    /** Collects neither texts nor calls, and asks for no permissions. */
    public static final String NONE = "none";

    public static String current() {
        String mode = BuildConfig.CAPTURE_MODE;
        // Only FULL and CALLS pass through; any other setting comes back as NONE, so later checks
        // never meet an unknown mode.
        if (!FULL.equals(mode) && !CALLS.equals(mode)) return NONE; // unknown setting fails shut
        return mode;
    }

    public static boolean textsIn(String mode) { return FULL.equals(mode); }
    public static boolean callsIn(String mode) { return FULL.equals(mode) || CALLS.equals(mode); }

    /** Call capture needs Android 8.0 or later. */
    public static boolean supportedIn(String mode, int sdk) {
        // Call support alone is not enough; below API 26 this is false even in FULL mode.
        return callsIn(mode) && sdk >= Build.VERSION_CODES.O;
    }

    /** The phone permissions this mode needs. */
    public static List<String> permissionsFor(String mode, int sdk) {
        List<String> p = new ArrayList<>();
        // In NONE mode the list is empty, so no permission prompt is ever shown.
        if (!callsIn(mode)) return p; // never ask anything when no capture is asked

        // READ_SMS is the only permission that depends on the mode; a CALLS build never lists it.
        if (textsIn(mode)) p.add(Manifest.permission.READ_SMS);
        // to read who called and when
        p.add(Manifest.permission.READ_CALL_LOG);
        // to ask whether a number is work or personal
        p.add(Manifest.permission.READ_CONTACTS);
        // to save the person as work in the address book
        p.add(Manifest.permission.WRITE_CONTACTS);
        // to notice the call itself
        p.add(Manifest.permission.READ_PHONE_STATE);
        // to know which number started it and which was answered
        p.add(Manifest.permission.READ_PHONE_NUMBERS);
        // shown whenever background capture runs
        if (sdk >= Build.VERSION_CODES.TIRAMISU) p.add(Manifest.permission.POST_NOTIFICATIONS);
        return p;
    }

    /** What the page says about this build, or null when there is nothing to say. */
    public static String notice(String mode) {
        // FULL and any unknown mode give null, so the page shows no notice.
        if (CALLS.equals(mode)) return "Texts are not captured in this version of the app. Calls are.";
        if (NONE.equals(mode)) return "This version of the app does not capture texts or calls.";
        return null;
    }

    /** True when this build and this phone can do call capture at all. */
    public static boolean supported() {
        return supportedIn(current(), Build.VERSION.SDK_INT);
    }
}
