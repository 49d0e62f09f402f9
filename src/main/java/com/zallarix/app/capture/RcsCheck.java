package com.zallarix.app.capture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Chat features (RCS) send texts as chats that the SMS and MMS stores do not hold, so capture
 * cannot file them. This says what to turn off, in the texting app the phone uses.
 */
public final class RcsCheck {
    private RcsCheck() {}

    static final String GOOGLE = "com.google.android.apps.messaging";
    static final String SAMSUNG = "com.samsung.android.messaging";

    public enum State { GOOGLE_MESSAGES, SAMSUNG_MESSAGES, OTHER_APP, UNKNOWN_APP, CONFIRMED_OFF }

    public static State state(String pkg, long confirmedOffAt) {
        if (confirmedOffAt > 0) return State.CONFIRMED_OFF;
        if (pkg == null) return State.UNKNOWN_APP;
        if (GOOGLE.equals(pkg)) return State.GOOGLE_MESSAGES;
        if (SAMSUNG.equals(pkg)) return State.SAMSUNG_MESSAGES;
        return State.OTHER_APP;
    }

    public static String headline(State s) {
        if (s == State.CONFIRMED_OFF)
            return "Chat features are off, so work texts are filed as ordinary texts.";
        return "Turn off chat features (RCS) on this phone. Texts sent as chats cannot be filed.";
    }

    public static String appName(String pkg) {
        if (pkg == null) return "not known";
        if (GOOGLE.equals(pkg)) return "Google Messages";
        if (SAMSUNG.equals(pkg)) return "Samsung Messages";
        return pkg;
    }

    public static List<String> steps(State s) {
        switch (s) {
            case GOOGLE_MESSAGES:
                return Arrays.asList("1. In Messages, tap your profile picture, then Messages settings.",
                        "2. Tap RCS chats (or Chat features) and turn it off.");
            case SAMSUNG_MESSAGES:
                return Arrays.asList("1. In Samsung Messages, tap the three dots, then Settings.",
                        "2. Tap Chat settings (or Rich Communication Services) and turn it off.");
            case CONFIRMED_OFF:
                return Collections.emptyList();
            default:
                return Arrays.asList("1. In your texting app, open its settings.",
                        "2. Find Chat features, RCS or Rich Communication Services and turn it off.");
        }
    }
}
