package com.zallarix.app.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The notices phone capture shows:
 *
 *  1. "filing your work texts" — present while capture runs, as the
 *     foreground service notification.
 *  2. "Is this a work contact?" — for a new number, with Work / Personal
 *     actions and no tap-body action.
 *  3. "has stopped filing this phone" — when the phone was switched off.
 *  4. "Tap to start filing ... again" — when capture needs a tap to restart.
 */
public final class CaptureNotifications {
    private CaptureNotifications() {}

    public static final String CHANNEL_RUNNING = "capture_running";
    public static final String CHANNEL_ASK = "capture_ask";

    public static final int ID_RUNNING = 9201;
    public static final int ID_OFF = 9202;
    public static final int ID_RESTART = 9203;

    static final String ACTION_DECIDE = "com.zallarix.app.capture.DECIDE";
    static final String EXTRA_E164 = "e164";
    static final String EXTRA_WORK = "work";

    static void ensureChannels(Context ctx) {
        // Channels exist only from API 26; older versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Low importance = visible, but no sound.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_RUNNING, "Phone capture", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ASK, "New numbers", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static PendingIntent openApp(Context ctx) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // FLAG_IMMUTABLE keeps the intent fixed once posted; request code 0 is shared by every
        // open-app notice.
        return PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The startForeground notification. */
    static Notification running(Context ctx, String line) {
        // The channel must exist before building, or on API 26+ the system drops the notice.
        ensureChannels(ctx);
        return new NotificationCompat.Builder(ctx, CHANNEL_RUNNING)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Dracari is filing your work texts and calls")
                .setContentText(line)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openApp(ctx))
                .build();
    }

    private static boolean canPost(Context ctx) {
        // Before API 33 no runtime notification permission exists, so posting is always allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Update the running notice's line. Silent if permission was never granted. */
    static void updateRunning(Context ctx, String line) {
        if (!canPost(ctx)) return;
        NotificationManagerCompat.from(ctx).notify(ID_RUNNING, running(ctx, line));
    }

    /** Capture stopped and needs one tap to start again. */
    static void restartNeeded(Context ctx) {
        if (!canPost(ctx)) return;
        ensureChannels(ctx);
        // Starting the service is what a tap must do, not opening the app.
        PendingIntent tap = PendingIntent.getForegroundService(ctx, 7,
                new Intent(ctx, CaptureService.class).setAction(CaptureService.ACTION_START),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ASK)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Tap to start filing your work texts and calls again")
                .setContentText("Dracari was updated and needs one tap to carry on.")
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        NotificationManagerCompat.from(ctx).notify(ID_RESTART, n);
    }

    /** The phone was turned off; say so where the person will see it. */
    static void switchedOff(Context ctx) {
        if (!canPost(ctx)) return;
        ensureChannels(ctx);
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ASK)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Dracari has stopped filing this phone")
                .setContentText("This phone was switched off in Dracari. "
                        + "Ask your admin, or add the phone again from the Phone page.")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("This phone was switched off in Dracari. "
                                + "Ask your admin, or add the phone again from the Phone page."))
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx))
                .build();
        NotificationManagerCompat.from(ctx).notify(ID_OFF, n);
    }

    /**
     * Turns "a number the rules cannot place" into one notification with
     * Work and Personal on it. One notification per number, so asking
     * again replaces the earlier one.
     */
    public static final class Asker implements CaptureEngine.Asker {
        private final Context ctx;

        public Asker(Context ctx) {
            // Application context, so the asker does not hold on to a caller's context.
            this.ctx = ctx.getApplicationContext();
        }

        @Override
        public boolean ask(String e164, String displayName) {
            // Returning false tells the engine no notice went up, so the number stays queued and
            // it can ask again later.
            if (!canPost(ctx)) return false; // keep the number queued instead

            ensureChannels(ctx);

            int id = notificationId(e164);
            // A null or empty name shows the bare number, never "null (…)".
            String who = (displayName != null && !displayName.isEmpty()) ? displayName + " (" + e164 + ")" : e164;

            Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ASK)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle("Is " + who + " a work contact?")
                    .setContentText("Tap Work to file their texts and calls in Dracari. Tap Personal to keep them private.")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Tap Work to file their texts and calls in Dracari. "
                                    + "Tap Personal to keep them private."))
                    .setAutoCancel(true)
                    // Two actions and no tap-body action. There is no wrong
                    // thing a sloppy tap can accept.
                    .addAction(0, "Work", decide(e164, true, id))
                    .addAction(0, "Personal", decide(e164, false, id))
                    .build();

            NotificationManagerCompat.from(ctx).notify(id, n);
            return true;
        }

        private PendingIntent decide(String e164, boolean work, int id) {
            Intent i = new Intent(ctx, DecisionReceiver.class)
                    .setAction(ACTION_DECIDE)
                    .putExtra(EXTRA_E164, e164)
                    .putExtra(EXTRA_WORK, work)
                    .putExtra("id", id);
            // Request code must differ per number AND per button.
            return PendingIntent.getBroadcast(ctx, id * 2 + (work ? 1 : 0), i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    static int notificationId(String e164) {
        // The low 16 bits of the hash give 10000 to 75535, always above 9201-9203. Two numbers
        // with the same low bits share an ID, so one ask replaces the other.
        return 10000 + (e164.hashCode() & 0xFFFF); // above the fixed IDs above
    }
}
