package com.zallarix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

/**
 * The incoming-call notification: a CallStyle notification with
 * Answer/Decline on Android 12+, plain actions before that. Every post
 * cancels the previous call's notification first.
 */
final class CallNotification {

    static final String CHANNEL_ID = "incoming_calls";
    static final int ID = 9001;

    private CallNotification() {}

    static void createChannel(Context context) {
        // Channels exist only from API 26; earlier versions rely on the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Incoming phone calls");

        // The channel itself carries the default ringtone.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes audio = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build();
        channel.setSound(ringtone, audio);

        channel.enableVibration(true);
        // Starts at once, then 1000 ms on and 500 ms off, three buzzes in all.
        channel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    static void show(Context context, String callerName, String fromNumber,
                     PendingIntent fullScreen, PendingIntent answer, PendingIntent decline,
                     long timeoutMs) {
        // Called on every show; once a channel exists, later calls leave its sound and vibration
        // as they were.
        createChannel(context);

        // Cancel any previous call's notification first.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID);

        String display = (callerName != null && !callerName.isEmpty())
            ? callerName : fromNumber;
        // "Unknown" is used only when the name is empty and the number is null; an empty number
        // stays empty.
        if (display == null) display = "Unknown";

        // Ongoing and not auto-cancelled, so it stays until cancel() or until timeoutMs passes.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(fullScreen, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(timeoutMs)
            .setContentIntent(fullScreen);

        // CallStyle is used on Android 12+; older versions get a title and two plain actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person caller = new Person.Builder()
                .setName(display)
                .setImportant(true)
                .build();
            // forIncomingCall takes decline before answer.
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer));
            // Show the number under the name when they differ.
            if (fromNumber != null && !fromNumber.equals(display)) {
                b.setContentText(fromNumber);
            }
        } else {
            b.setContentTitle("Incoming Call")
             .setContentText(display)
             .addAction(android.R.drawable.ic_menu_call, "Answer", answer)
             .addAction(android.R.drawable.ic_delete, "Decline", decline);
        }

        if (nm != null) {
            nm.notify(ID, b.build());
        }
    }

    static void cancel(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID);
    }
}
