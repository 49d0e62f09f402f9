package com.zallarix.app.capture;

import android.content.Context;

import java.io.File;

/** Capture's parts, built once per process. */
public final class CaptureRuntime {
    private static CaptureRuntime instance;

    public final CaptureSettings settings;
    public final CaptureSetup setup;
    public final AndroidSources.Sims sims;
    public final CaptureHistory history;
    public final CaptureEngine engine;
    public final PhoneCaptureClient client;
    public final ContactSync.DracariContacts contacts;
    public final WorkList workList;
    public final CaptureQueue queue;
    public final AndroidSources.Calls calls;

    private CaptureRuntime(Context app) {
        KeyValueStore store = new PrefsKeyValueStore(app);
        settings = new CaptureSettings(store);
        setup = new CaptureSetup(settings);
        sims = new AndroidSources.Sims(app);
        history = new CaptureHistory(store);
        client = new PhoneCaptureClient(settings);
        contacts = new AndroidDracariContacts(app);
        workList = new WorkList(store);
        queue = new CaptureQueue(new File(app.getFilesDir(), "capture-queue.json"));
        calls = new AndroidSources.Calls(app);
        engine = new CaptureEngine(settings, new AndroidSources(app, sims, calls), queue, client,
                workList, history, new CaptureNotifications.Asker(app));
    }

    public static synchronized CaptureRuntime get(Context ctx) {
        if (instance == null) instance = new CaptureRuntime(ctx.getApplicationContext());
        return instance;
    }
}
