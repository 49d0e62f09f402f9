/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which no package registry serves.
 * It hands out this install's push token: made once per process, replaced when a rotated token
 * is delivered through FirebaseMessagingService. The Task comes from the served
 * play-services-tasks package.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The current token, made on first use. */
    public Task<String> getToken() {
        synchronized (this) {
            // Made locally and already complete; Firebase fetches it from its servers.
            if (token == null) token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }

    /** A rotated token, as delivered to the app's FirebaseMessagingService. */
    void tokenRotated(String newToken) {
        token = newToken;
    }
}
