package com.zallarix.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zallarix.app.capture.CaptureRestart;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM pushes. It records the token and turns "incoming_call" data messages into ringing
 * UI.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences prefs = getSharedPreferences(TelecomIntegration.PREFS, MODE_PRIVATE);
        // Saved under "fcm_token" in "zallarix_fcm". The pending-call fields below use the same
        // prefs file.
        prefs.edit().putString("fcm_token", token).apply();
        // Notify the web layer of the new token
        CallPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Runs for every push, not only calls, before the message type is checked.
        CaptureRestart.onForeground(this,
            CaptureRestart.Moment.PUSH_HANDLED);
        Map<String, String> data = message.getData();

        // Data messages of any other type are ignored apart from the restart hook above.
        if ("incoming_call".equals(data.get("type"))) {
            // Start SIP keep-alive service
            SipKeepAliveService.start(this);

            // Missing fields get defaults. callerName falls back to the number, so the UI always
            // has something to show.
            String from = data.getOrDefault("callFrom", "Unknown");
            String to   = data.getOrDefault("callTo", "");
            String name = data.getOrDefault("callerName", from);

            // Store the pending call as a backup for when the page opens late
            SharedPreferences prefs =
                getSharedPreferences(TelecomIntegration.PREFS, MODE_PRIVATE);
            // apply() is asynchronous. The backup may not be on disk yet when the ringing UI below
            // appears.
            prefs.edit()
                .putString("pending_call_from", from)
                .putString("pending_call_to",   to)
                .putString("pending_call_name", name)
                .putLong("pending_call_time",
                    System.currentTimeMillis())
                .apply();

            // Prefer the OS call UI via Telecom; if it isn't available, fall
            // back to the legacy call-style notification below.
            if (TelecomIntegration.reportIncomingCall(this, from, name)) {
                // Ringing UI is shown only after Telecom accepted the call. The return then skips
                // the legacy notification, so the user never sees both.
                TelecomIntegration.showRingUi(this, name, from);
                return;
            }

            // Only post the legacy call-style notification when the app isn't
            // already in the foreground handling the call in-page.
            if (!MainActivity.inForeground) {
                // When the app is in the foreground and Telecom refused the call, no notification
                // is posted. The in-page phone handles it using the stored backup.
                showLegacyIncomingCall(this, name, from);
            }
        }
    }

    /**
     * Post the legacy CallStyle incoming-call notification, used when the
     * Telecom path isn't available.
     */
    static void showLegacyIncomingCall(Context context, String callerName, String fromNumber) {
        Intent call = new Intent(context, IncomingCallActivity.class);
        call.putExtra("caller_name", callerName);
        call.putExtra("from_number", fromNumber);
        // Tells IncomingCallActivity this call came through the legacy path, not Telecom.
        call.putExtra("telecom", false);
        call.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_NO_USER_ACTION
        );

        // Request codes 0, 1 and 2 keep the three PendingIntents distinct. With the same code,
        // FLAG_UPDATE_CURRENT would make them overwrite one another.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
            context, 0, call,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // ANSWER_CALL opens the Phone page with the pending call.
        Intent answerIntent = new Intent(context, MainActivity.class);
        answerIntent.setAction("ANSWER_CALL");
        answerIntent.putExtra("from_number", fromNumber);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent answerPI = PendingIntent.getActivity(
            context, 1, answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The shade's Decline button.
        Intent declineIntent = new Intent(TelecomIntegration.ACTION_DECLINE);
        // An explicit package keeps the decline broadcast inside this app.
        declineIntent.setPackage(context.getPackageName());
        PendingIntent declinePI = PendingIntent.getBroadcast(
            context, 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        CallNotification.show(context, callerName, fromNumber,
            fullScreenIntent, answerPI, declinePI, 40000L);
    }

    // Clears the incoming-call notification.
    public static void cancelCallNotification(Context context) {
        CallNotification.cancel(context);
    }
}
