package com.zallarix.app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/** The Work / Personal buttons of the "Is this a work contact?" notice. */
public class DecisionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!CaptureNotifications.ACTION_DECIDE.equals(intent.getAction())) return;
        String e164 = intent.getStringExtra(CaptureNotifications.EXTRA_E164);
        if (e164 == null) return;
        boolean work = intent.getBooleanExtra(CaptureNotifications.EXTRA_WORK, false);
        int id = intent.getIntExtra("id", CaptureNotifications.notificationId(e164));
        Context app = ctx.getApplicationContext();
        PendingResult pending = goAsync();
        // The decision writes the queue file: off the main thread.
        new Thread(() -> {
            try {
                CaptureRuntime rt = CaptureRuntime.get(app);
                rt.engine.decide(e164, work);
                NotificationManagerCompat.from(app).cancel(id);
                if (work && !rt.settings.keyOff()) CaptureService.start(app);
            } catch (RuntimeException ignored) {
            } finally {
                if (pending != null) pending.finish();
            }
        }, "dracari-capture-decide").start();
    }
}
