package com.zallarix.app.capture;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The foreground service that files while the phone is set up: a pass runs on a worker thread
 * when new texts or calls appear, and every 15 minutes while it runs.
 */
public class CaptureService extends Service {
    static final String ACTION_START = "com.zallarix.app.capture.START";
    private static final String TAG = "DracariCapture";
    static final long PERIOD_MS = 15 * 60_000L;
    static final long SOON_MS = 2_000L;
    static final long PEOPLE_EVERY_MS = 6 * 3_600_000L;

    private static volatile boolean running;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean passQueued = new AtomicBoolean(false);
    private ExecutorService worker;
    private ContentObserver observer;
    private long peopleAt;
    private final Runnable trigger = this::requestPass;

    public static boolean running() { return running; }

    /** Starts filing. If the system refuses a start from here, posts the one-tap notice. */
    public static void start(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            ContextCompat.startForegroundService(app, new Intent(app, CaptureService.class).setAction(ACTION_START));
        } catch (RuntimeException refused) {
            // IllegalStateException / ForegroundServiceStartNotAllowedException from the background.
            CaptureNotifications.restartNeeded(app);
        }
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CaptureService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        observer = new ContentObserver(main) {
            @Override public void onChange(boolean selfChange) { requestPass(); }
        };
        // A picture message's addresses and parts are announced under mms-sms only.
        for (Uri u : new Uri[]{AndroidSources.SMS, AndroidSources.MMS,
                Telephony.MmsSms.CONTENT_URI, CallLog.Calls.CONTENT_URI}) {
            try { getContentResolver().registerContentObserver(u, true, observer); }
            catch (RuntimeException ignored) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ServiceCompat.startForeground(this, CaptureNotifications.ID_RUNNING,
                    CaptureNotifications.running(this, "Starting"),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        } catch (RuntimeException refused) {
            CaptureNotifications.restartNeeded(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        requestPass();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        main.removeCallbacks(trigger);
        if (observer != null) getContentResolver().unregisterContentObserver(observer);
        if (worker != null) worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** Queues one pass; triggers that arrive while one is queued share it. */
    private void requestPass() {
        if (!running || worker.isShutdown() || !passQueued.compareAndSet(false, true)) return;
        main.removeCallbacks(trigger);
        try {
            worker.execute(() -> {
                passQueued.set(false);
                pass();
            });
        } catch (RuntimeException shutDown) {
            passQueued.set(false);
        }
    }

    private void pass() {
        CaptureRuntime rt = CaptureRuntime.get(this);
        CaptureSettings s = rt.settings;
        if (!s.phoneAdded() || s.use() == null || !s.setupDone()) { main.post(this::stopSelf); return; }
        if (s.keyOff()) { switchedOff(); return; }
        long now = System.currentTimeMillis();
        boolean more = false;
        try {
            if (peopleAt == 0 || now - peopleAt > PEOPLE_EVERY_MS) {
                try {
                    new ContactSync(rt.contacts, rt.workList).sync(rt.client.people());
                    peopleAt = now;
                } catch (PhoneCaptureClient.SwitchedOff off) {
                    throw off;
                } catch (IOException later) { /* next pass */ }
            }
            more = rt.engine.pass(now);
        } catch (PhoneCaptureClient.SwitchedOff off) {
            s.setKeyOff(true);
            switchedOff();
            return;
        } catch (RuntimeException e) {
            Log.w(TAG, "filing pass failed: " + e.getClass().getSimpleName());
        }
        if (!running) return;
        CaptureNotifications.updateRunning(this, line(rt));
        main.postDelayed(trigger, more ? SOON_MS : PERIOD_MS);
    }

    private void switchedOff() {
        CaptureNotifications.switchedOff(this);
        main.post(this::stopSelf);
    }

    private static String line(CaptureRuntime rt) {
        CaptureQueue.Counts c = rt.queue.counts();
        int waiting = rt.queue.waiting();
        String l = waiting == 0 ? "Up to date" : waiting + " waiting to go up";
        if (c.held > 0) l += ", " + c.held + " waiting for your answer";
        if (rt.history.running() && !rt.history.needsConfirm())
            l += ", earlier texts " + rt.history.percent() + "% read";
        return l;
    }
}
