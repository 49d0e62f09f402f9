package com.zallarix.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "CallPlugin")
public class CallPlugin extends Plugin {

    /**
     * Set in load(); before that, events from static entry points are dropped.
     */
    private static CallPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /**
     * Forwards a rotated FCM token to JS as a "tokenRefresh" event.
     */
    public static void onNewToken(String token) {
        // A token that rotates before the plugin loads is not forwarded; getFcmToken can still
        // fetch it.
        if (instance == null) return;
        JSObject data = new JSObject();
        data.put("token", token);
        instance.notifyListeners("tokenRefresh", data);
    }

    // Get current FCM token directly from Firebase SDK
    @PluginMethod
    public void getFcmToken(PluginCall call) {
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> {
                // Cached under "fcm_token" in the private "zallarix_fcm" prefs.
                getContext().getSharedPreferences(TelecomIntegration.PREFS, Context.MODE_PRIVATE)
                    .edit().putString("fcm_token", token).apply();
                JSObject ret = new JSObject();
                ret.put("token", token);
                call.resolve(ret);
            })
            .addOnFailureListener(e -> call.reject(e.getMessage()));
    }

    /**
     * Returns a call stored within the last 25 seconds; the stored call is
     * cleared either way.
     */
    @PluginMethod
    public void getPendingCall(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(TelecomIntegration.PREFS, Context.MODE_PRIVATE);
        String from = prefs.getString("pending_call_from", null);
        String name = prefs.getString("pending_call_name", null);
        long callTime = prefs.getLong("pending_call_time", 0);

        JSObject ret = new JSObject();
        // A missing time reads as 0 and so as stale. Stored at t: read at t+24,999 ms returns it,
        // read at t+25,000 ms drops it.
        if (from != null && (System.currentTimeMillis() - callTime) < 25000) {
            ret.put("hasPendingCall", true);
            ret.put("from", from);
            // The name falls back to the number.
            ret.put("name", name != null ? name : from);
            // Clear stored call so it only fires once
            prefs.edit()
                .remove("pending_call_from")
                .remove("pending_call_to")
                .remove("pending_call_name")
                .remove("pending_call_time")
                .apply();
        } else {
            ret.put("hasPendingCall", false);
            // Stale or partial entries are removed too, so a later read never returns them.
            prefs.edit()
                .remove("pending_call_from")
                .remove("pending_call_to")
                .remove("pending_call_name")
                .remove("pending_call_time")
                .apply();
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void dismissCallNotification(PluginCall call) {
        // Clear the incoming-call notification.
        FcmMessagingService.cancelCallNotification(getContext());
        call.resolve();
    }
}
