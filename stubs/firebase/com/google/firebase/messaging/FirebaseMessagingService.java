/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no package registry
 * serves. The push channel is played by whoever starts the service: an intent with the extra
 * "token" delivers a rotated token (onNewToken); any other intent is a data message whose string
 * extras are its data (onMessageReceived).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String EXTRA_TOKEN = "token";

    public void onNewToken(String token) {
        // Stores the token; Firebase's own onNewToken does nothing.
        FirebaseMessaging.getInstance().tokenRotated(token);
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_TOKEN)) {
            onNewToken(extras.getString(EXTRA_TOKEN));
        } else if (extras != null) {
            Map<String, String> data = new LinkedHashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) data.put(key, (String) value);
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
