package com.zallarix.app.capture;

import static com.zallarix.app.capture.CaptureHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.zallarix.app.CaptureBridge;
import com.zallarix.app.FcmMessagingService;
import com.zallarix.app.MainActivity;
import com.zallarix.app.stubs.Backend;
import com.zallarix.app.stubs.PhoneData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private CaptureRuntime rt;

    @Before public void setUp() throws Exception { PhoneData.install(); rt = setUpPhone(Use.WORK_ONLY); }

    /** Runs a restart moment; true when it asked Android to start filing. */
    private static boolean starts(Runnable moment) throws InterruptedException {
        // Cleared first, so only a start made by this moment counts.
        shadowOf(app()).clearStartedServices();
        moment.run();
        restartChecked();
        Intent i = shadowOf(app()).peekNextStartedService();
        // A start of any other service, such as the messaging one, does not count.
        return i != null && i.getComponent().getClassName().equals(CaptureService.class.getName());
    }

    private static final Runnable BOOT = () -> app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    private static final Runnable SETUP_SCREEN = () -> Robolectric.buildActivity(CaptureSetupActivity.class).setup();

    @Test public void everyMomentStartsFilingOnlyWhenSetUpAndStopped() throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(p);
        // An array so the lambda can hand the activity out.
        MainActivity[] main = new MainActivity[1];
        assertTrue(starts(() -> main[0] = Robolectric.buildActivity(MainActivity.class).setup().get()));
        WebView wv = main[0].getBridge().getWebView();
        // Calling status() through the page's bridge object is one of the restart moments.
        assertTrue(starts(() -> ((CaptureBridge) shadowOf(wv).getJavascriptInterface("DracariCapture")).status()));
        assertTrue(starts(() -> Robolectric.buildService(FcmMessagingService.class,
                new Intent().putExtra("type", "chat")).create().startCommand(0, 1)));
        assertTrue(starts(SETUP_SCREEN));
        assertTrue(starts(BOOT));

        ServiceController<CaptureService> svc = runStartedService();
        // While the service runs, a boot starts no second one.
        assertFalse(starts(BOOT));
        destroy(svc);
        // With the phone forgotten, no moment starts filing.
        rt.settings.forgetPhone();
        assertFalse(starts(BOOT));
        assertFalse(starts(SETUP_SCREEN));
    }

    @Test public void refusedStartAsksForOneTap() throws Exception {
        // Refuses the first foreground start as Android does in the background; later starts go
        // through.
        Context refusing = new ContextWrapper(app()) {
            boolean refused;
            // Returning itself keeps calls made through the application context on this wrapper.
            @Override public Context getApplicationContext() { return this; }
            @Override public ComponentName startForegroundService(Intent i) {
                if (refused) return super.startForegroundService(i);
                refused = true;
                throw new IllegalStateException("not allowed from the background");
            }
        };
        new BootReceiver().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));
        restartChecked();
        // A refused start leaves no service; the restart notification's tap must start it instead.
        assertNull(shadowOf(app()).peekNextStartedService());
        shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(CaptureNotifications.ID_RESTART).contentIntent.send();
        ServiceController<CaptureService> svc = runStartedService();
        assertEquals(CaptureService.ACTION_START, svc.getIntent().getAction());
        assertTrue(CaptureService.running());
        destroy(svc);
    }

    @Test public void switchedOffPhoneStopsAndStaysOff() throws Exception {
        assertTrue(starts(BOOT));
        ServiceController<CaptureService> svc = runStartedService();
        waitFor(() -> rt.settings.mark("call") >= 0);
        Backend.shared().switchOff(rt.settings.phoneId());
        // A new text makes the service call the backend, which answers 403 for a switched-off
        // phone.
        FilingTest.sms(FilingTest.num(), System.currentTimeMillis(), 1);
        waitFor(() -> shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(rt.settings.keyOff());
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(CaptureNotifications.ID_OFF));
        destroy(svc);

        assertFalse(starts(BOOT));
        // These two calls take the screen past the chat-features and history steps to the status
        // page.
        rt.settings.setRcsConfirmedOffAt(1);
        rt.history.decline();
        Activity a = Robolectric.buildActivity(CaptureSetupActivity.class).setup().get();
        assertTrue(FilingTest.screen(a.getWindow().getDecorView()).contains("switched off in Dracari"));
        assertNull(shadowOf(app()).peekNextStartedService());

        // Adding the phone again clears the switched-off state, so a boot starts filing.
        setUpPhone(Use.WORK_ONLY);
        assertTrue(starts(BOOT));
    }
}
