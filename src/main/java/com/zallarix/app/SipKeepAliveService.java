/*
 * Static helpers start, stop or update the call state of the service by sending it intents, and
 * onStartCommand handles each action. Any command other than stop raises the service to the
 * foreground again, with a notification and service type chosen from inCall. The static running
 * flag is shared between the helpers and the service instance. It is set when a command is
 * handled, and cleared on stop, on a refused foreground start, or when the service is destroyed.
 * The helpers use it to skip needless starts and stops.
 */
package com.zallarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

// Foreground service that keeps the app process (and with it the softphone's SIP
// registration) alive while the app is in the background.
//
// While idle it runs as a special-use foreground service; while a call is in progress
// it switches to phone-call + microphone so call audio keeps working.
public class SipKeepAliveService extends Service {

    private static final String TAG = "SipKeepAlive";
    private static final String CHANNEL_ID = "sip_keepalive";
    private static final int NOTIFICATION_ID = 9101;

    static final String ACTION_START = "com.zallarix.app.KEEPALIVE_START";
    static final String ACTION_STOP = "com.zallarix.app.KEEPALIVE_STOP";
    static final String ACTION_CALL_STATE = "com.zallarix.app.KEEPALIVE_CALL_STATE";
    static final String EXTRA_IN_CALL = "in_call";

    /**
     * Volatile so that helpers called on other threads see the latest value written by the
     * service.
     */
    private static volatile boolean running = false;
    private boolean inCall = false;

    static boolean isRunning() {
        return running;
    }

    static void start(Context ctx) {
        // The flag is set only once the service handles the command, so a second call made before
        // then still sends an intent, which is then handled the same way.
        if (running) return;
        send(ctx, new Intent(ctx, SipKeepAliveService.class).setAction(ACTION_START));
    }

    static void stop(Context ctx) {
        if (!running) return;
        send(ctx, new Intent(ctx, SipKeepAliveService.class).setAction(ACTION_STOP));
    }

    // Leaving a call is a no-op when the service is not running; entering a call
    // starts it if needed.
    static void setInCall(Context ctx, boolean inCall) {
        // Entering a call always sends, so on O and later it starts the service in the foreground
        // even if it was not running.
        if (!inCall && !running) return;
        send(ctx,
            new Intent(ctx, SipKeepAliveService.class)
                .setAction(ACTION_CALL_STATE)
                .putExtra(EXTRA_IN_CALL, inCall));
    }

    /**
     * On O and later a service started this way must call startForeground promptly; goForeground
     * does so for every non-stop action. Any exception, such as the system refusing a start from
     * the background, is only logged, so callers get no failure signal.
     */
    private static void send(Context ctx, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "could not start keep-alive service: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart after START_STICKY; it is treated as a start,
        // and inCall stays false on the new instance.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            running = false;
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_CALL_STATE.equals(action)) {
            // A call-state intent without the extra counts as leaving the call.
            inCall = intent != null && intent.getBooleanExtra(EXTRA_IN_CALL, false);
        }

        running = true;
        goForeground();
        return START_STICKY;
    }

    private void goForeground() {
        createChannel();
        try {
            // Reusing NOTIFICATION_ID replaces the shown notification, so a call-state change
            // swaps the text and the service type in place.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), fgsType());
        } catch (Exception e) {
            // The system may refuse a foreground start (e.g. from the background);
            // give up quietly.
            Log.w(TAG, "startForeground failed: " + e.getMessage());
            running = false;
            try { stopSelf(); } catch (Exception ignored) {}
        }
    }

    private int fgsType() {
        // Below Q no type is passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
        if (inCall) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        // Idle: no microphone type while nothing is listening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }
        // On Q through Android 13 an idle service runs with no declared type.
        return 0;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 20 take this
        // intent's extras.
        PendingIntent pi = PendingIntent.getActivity(this, 20, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(inCall ? "Call in progress" : "Phone ready")
            .setContentText(inCall ? "Dracari" : "Ready to receive calls")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(inCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .setSilent(true)
            .setContentIntent(pi)
            .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "Phone service", NotificationManager.IMPORTANCE_MIN);
        ch.setDescription("Keeps the softphone registered so calls ring instantly");
        ch.setShowBadge(false);
        // No sound or vibration on the channel, to match setSilent on the notification.
        ch.setSound(null, null);
        ch.enableVibration(false);

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        // Also covers the system destroying the service without a stop intent.
        running = false;
        super.onDestroy();
    }
}
