package com.zallarix.app.capture;

import android.os.Build;

/** What to say once Android has blocked a permission request for good. */
public final class RestrictedSettingsHelp {
    private RestrictedSettingsHelp() {}

    /** Help text, or null when nothing is blocked. */
    public static String forBlocked(boolean blocked, int sdk) {
        if (!blocked) return null;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ may also hold back SMS and call log for apps not from a store
            // ("restricted settings"), which only the app's own settings page can release.
            return "Android will not ask again. Open app settings, tap the three dots at the top "
                    + "right and choose Allow restricted settings if it is there, then open "
                    + "Permissions and allow SMS, Call logs, Contacts, Phone and Notifications.";
        }
        return "Android will not ask again. Open app settings, then Permissions, and allow SMS, "
                + "Call logs, Contacts and Phone.";
    }
}
