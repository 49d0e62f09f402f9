package com.zallarix.app.capture;

import java.io.IOException;

/** One plain sentence for why adding the phone failed. */
public final class EnrolMessages {
    private EnrolMessages() {}

    public static final String NO_CONNECTION =
            "This phone could not reach Dracari. Check the internet connection, then start again from the Phone page.";
    public static final String SESSION_ENDED =
            "Your Dracari session has ended. Open Dracari, sign in, and start again from the Phone page.";
    public static final String REFUSED =
            "Dracari did not allow adding this phone. Ask your admin.";
    public static final String SERVER_ERROR =
            "Dracari had a problem adding this phone. In a few minutes, start again from the Phone page.";

    public static String of(Throwable t) {
        if (t instanceof PhoneCaptureClient.HttpError) {
            int s = ((PhoneCaptureClient.HttpError) t).status;
            if (s == 401) return SESSION_ENDED;
            // 403 and the other 4xx: the server understood and said no.
            if (s >= 400 && s < 500) return REFUSED;
            // 5xx, or an answer that could not be read.
            return SERVER_ERROR;
        }
        // UnknownHost, Connect, SocketTimeout and the other transport failures.
        if (t instanceof IOException) return NO_CONNECTION;
        return SERVER_ERROR;
    }
}
