package com.zallarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.PageHost;
import com.zallarix.app.stubs.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Push token, incoming call push, pending call, answer / decline, call life. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    static final String NUM = "+15550001";
    ActivityController<MainActivity> ctl;
    Application app;
    WebView wv;
    NativeCallBridge nb;
    NotificationManager nm;
    SharedPreferences prefs;
    final Map<Class<?>, ServiceController<?>> svcs = new LinkedHashMap<>();

    @Before
    public void setUp() {
        ctl = AppStart.launch();
        app = ctl.get().getApplication();
        wv = ctl.get().getBridge().getWebView();
        nb = (NativeCallBridge) shadowOf(wv).getJavascriptInterface(NativeCallBridge.NAME);
        nm = app.getSystemService(NotificationManager.class);
        prefs = app.getSharedPreferences("zallarix_fcm", 0);
    }

    @After
    public void tearDown() {
        AdlConnection c = TelecomIntegration.activeConnection();
        if (c != null) c.onDisconnect();
        svcs.values().forEach(ServiceController::destroy);
        ctl.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system: runs the services the app started, one instance per class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void runServices() {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Intent in = i;
            Class cls;
            try {
                cls = Class.forName(in.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (cls != FcmMessagingService.class && cls != SipKeepAliveService.class) continue;
            svcs.computeIfAbsent(cls, k -> Robolectric.buildService(cls, in).create())
                .withIntent(in).startCommand(0, 1);
        }
        idle();
    }

    void push(String... kv) {
        Intent i = new Intent(app, FcmMessagingService.class);
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        app.startService(i);
        runServices();
    }

    void call(CallRequestMode mode) {
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(mode);
        push("type", "incoming_call", "callFrom", NUM, "callerName", "Ann");
    }

    Notification note() {
        return shadowOf(nm).getNotification(CallNotification.ID);
    }

    static PendingIntent action(Notification n, String title) throws Exception {
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError(title);
    }

    static Intent fullScreen(Notification n) {
        return shadowOf(n.fullScreenIntent).getSavedIntent();
    }

    String js() {
        idle();
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    String waitJs(String part) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (js() != null && js().contains(part)) return js();
            Thread.sleep(100);
        }
        throw new AssertionError("no JS with " + part + ": " + js());
    }

    void page(String method, String id, String options) {
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"CallPlugin\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
    }

    Intent nextActivity() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    AdlConnection conn() {
        return TelecomIntegration.activeConnection();
    }

    @Test
    public void pageGetsTokenAndRotatedToken() throws Exception {
        page("addListener", "1", "{\"eventName\":\"tokenRefresh\"}");
        page("getFcmToken", "7", "{}");
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(waitJs("window.Capacitor.fromNative(").contains("\"token\":\"" + token + "\""));
        assertEquals(token, prefs.getString("fcm_token", null));

        push("token", "rot-" + System.nanoTime());
        String rotated = prefs.getString("fcm_token", null);
        assertTrue(rotated.startsWith("rot-"));
        assertTrue(waitJs(rotated).contains("\"callbackId\":\"1\""));
    }

    void load(String access) {
        PageHost.pageLoaded(ctl.get().getBridge());
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + access + "\"");
        idle();
    }

    @Test
    public void pageLoadRegistersTokenOncePerTokenAndUser() throws Exception {
        Backend be = Backend.shared();
        String user = "calls-" + System.nanoTime();
        int before = be.calls("/register-device-token");
        String access = be.issueSession(user);
        load(access);
        String fcm = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        String got = null;
        for (int i = 0; i < 200 && got == null; i++, Thread.sleep(100)) {
            for (org.json.JSONObject r : be.deviceTokens()) if (user.equals(r.optString("user"))) got = r.toString();
        }
        assertEquals("{\"user\":\"" + user + "\",\"token\":\"" + fcm + "\",\"platform\":\"android\"}", got);
        load(access);
        Thread.sleep(300);
        assertEquals(before + 1, be.calls("/register-device-token"));

        // Another user signs in in the same process; access tokens start alike (JWT header).
        String next = "calls-" + System.nanoTime();
        load(be.issueSession(next));
        boolean got2 = false;
        for (int i = 0; i < 200 && !got2; i++, Thread.sleep(100)) {
            for (org.json.JSONObject r : be.deviceTokens()) got2 |= next.equals(r.optString("user"));
        }
        assertTrue(got2);
        load("x".repeat(18)); // a short value is skipped or sent, never a crash
    }

    @Test
    public void failedRegistrationIsTriedAgainOnNextLoad() throws Exception {
        Backend be = Backend.shared();
        String user = "retry-" + System.nanoTime();
        String access = be.issueSession(user);
        int before = be.calls("/register-device-token");
        be.dropFor(60_000);
        try {
            load(access);
            for (int i = 0; i < 200 && be.calls("/register-device-token") == before; i++) Thread.sleep(100);
            Thread.sleep(200);
        } finally {
            be.dropFor(0);
        }
        load(access);
        boolean got = false;
        for (int i = 0; i < 200 && !got; i++, Thread.sleep(100)) {
            for (org.json.JSONObject r : be.deviceTokens()) got |= user.equals(r.optString("user"));
        }
        assertTrue(got);
    }

    @Test
    public void pushRingsThroughTelecom() throws Exception {
        ctl.pause();
        call(CallRequestMode.ALLOW_ALL);
        assertTrue(SipKeepAliveService.isRunning());
        assertEquals(NUM, prefs.getString("pending_call_from", null));
        assertEquals(Connection.STATE_RINGING, conn().getState());
        assertEquals("Ann", conn().displayName);
        Intent fs = fullScreen(note());
        assertTrue(fs.getBooleanExtra("telecom", false));
        assertEquals(NUM, fs.getStringExtra("from_number"));
        assertNotNull(action(note(), "Answer"));
        assertNotNull(action(note(), "Decline"));
    }

    @Test
    public void refusedOrSwitchedOffTelecomGivesLegacyNotificationOnlyInBackground() throws Exception {
        ctl.pause();
        call(CallRequestMode.DENY_ALL);
        assertFalse(fullScreen(note()).getBooleanExtra("telecom", true));
        assertNull(conn());
        nm.cancelAll();

        nb.setTelecomEnabled(false);
        assertFalse(nb.isTelecomEnabled());
        assertTrue(nb.telecomSupported());
        call(CallRequestMode.ALLOW_ALL);
        assertFalse(fullScreen(note()).getBooleanExtra("telecom", true));
        assertNull(conn());
        nm.cancelAll();

        ctl.resume();
        call(CallRequestMode.DENY_ALL);
        assertNull(note());

        prefs.edit().clear().commit();
        push("type", "message", "callFrom", NUM);
        assertNull(note());
        assertFalse(prefs.contains("pending_call_from"));
    }

    @Test
    public void pendingCallIsReturnedOnceWithin25sAndNotificationDismissed() throws Exception {
        call(CallRequestMode.DENY_ALL);
        page("getPendingCall", "2", "{}");
        String js = waitJs("\"callbackId\":\"2\"");
        assertTrue(js, js.contains("\"hasPendingCall\":true") && js.contains(NUM) && js.contains("Ann"));
        page("getPendingCall", "3", "{}");
        assertTrue(waitJs("\"callbackId\":\"3\"").contains("\"hasPendingCall\":false"));

        prefs.edit().putString("pending_call_from", NUM)
            .putLong("pending_call_time", System.currentTimeMillis() - 25_000).commit();
        page("getPendingCall", "4", "{}");
        assertTrue(waitJs("\"callbackId\":\"4\"").contains("\"hasPendingCall\":false"));

        ctl.pause();
        call(CallRequestMode.DENY_ALL);
        assertNotNull(note());
        page("dismissCallNotification", "5", "{}");
        waitJs("\"callbackId\":\"5\"");
        assertNull(note());
    }

    IncomingCallActivity ringScreen(Intent i) {
        return Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
    }

    void click(IncomingCallActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void ringScreenAnswersWarmCallInPageAndDeclines() throws Exception {
        IncomingCallActivity blank = ringScreen(new Intent());
        assertEquals("Unknown", ((TextView) blank.findViewById(R.id.caller_name)).getText().toString());
        assertEquals("", ((TextView) blank.findViewById(R.id.caller_number)).getText().toString());

        nb.sipRegistered(true);
        runServices();
        ctl.pause();
        call(CallRequestMode.ALLOW_ALL);
        IncomingCallActivity a = ringScreen(fullScreen(note()));
        assertEquals("Ann", ((TextView) a.findViewById(R.id.caller_name)).getText().toString());
        assertEquals(NUM, ((TextView) a.findViewById(R.id.caller_number)).getText().toString());
        AdlConnection c = conn();
        click(a, R.id.btn_answer);
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        assertTrue(js().contains("n.answer()"));
        assertEquals(TelecomIntegration.ACTION_SHOW_CALL, nextActivity().getAction());
        assertTrue(a.isFinishing());
        c.onDisconnect();

        call(CallRequestMode.ALLOW_ALL);
        c = conn();
        click(ringScreen(fullScreen(note())), R.id.btn_decline);
        assertEquals(DisconnectCause.REJECTED, c.getDisconnectCause().getCode());
        assertNull(note());
        assertFalse(prefs.contains("pending_call_from"));
        assertTrue(js().contains("n.decline()"));
    }

    /** The app's answer without warm SIP: MainActivity gets ANSWER_CALL and opens the phone page. */
    void answeredInPage(Intent answer) {
        assertEquals("ANSWER_CALL", answer.getAction());
        wv.loadUrl("https://crm-portal.example/apps/home");
        ctl.newIntent(answer);
        assertEquals("window.location.href=\"\\/apps\\/phone?pending_from=%2B15550001&auto_answer=1\"", js());
    }

    @Test
    public void ringScreenAnswerWithoutTelecomOpensPhonePage() {
        ctl.pause();
        call(CallRequestMode.DENY_ALL);
        click(ringScreen(fullScreen(note())), R.id.btn_answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        answeredInPage(nextActivity());
    }

    @Test
    public void notificationButtonsAnswerAndDecline() throws Exception {
        ctl.pause();
        call(CallRequestMode.ALLOW_ALL);
        AdlConnection c = conn();
        action(note(), "Answer").send();
        idle();
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        answeredInPage(nextActivity());
        call(CallRequestMode.ALLOW_ALL); // a second call, declined while the first goes on
        action(note(), "Decline").send();
        idle();
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        nb.callEnded();
        idle();
        assertEquals(DisconnectCause.REMOTE, c.getDisconnectCause().getCode());

        call(CallRequestMode.ALLOW_ALL);
        c = conn();
        action(note(), "Decline").send();
        idle();
        assertEquals(DisconnectCause.REJECTED, c.getDisconnectCause().getCode());
        assertNull(note());

        call(CallRequestMode.DENY_ALL);
        action(note(), "Answer").send();
        answeredInPage(nextActivity());
        call(CallRequestMode.DENY_ALL);
        action(note(), "Decline").send();
        idle();
        assertNull(note());
        assertFalse(prefs.contains("pending_call_from"));
    }

    AdlConnection warmCall() {
        nb.sipRegistered(true);
        runServices();
        call(CallRequestMode.ALLOW_ALL);
        return conn();
    }

    @Test
    public void telecomCallLifeReachesPage() {
        ctl.pause();
        AdlConnection c = warmCall();
        c.onHold();
        assertTrue(js().contains("n.hold()"));
        assertEquals(Connection.STATE_HOLDING, c.getState());
        c.onUnhold();
        assertTrue(js().contains("n.unhold()"));
        c.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, 15));
        assertTrue(js().contains("n.audioRoute('speaker')"));
        assertNotNull(note());
        c.onSilence();
        assertNull(note());
        c.onDisconnect();
        assertTrue(js().contains("n.hangup()"));
        assertEquals(DisconnectCause.LOCAL, c.getDisconnectCause().getCode());

        c = warmCall();
        c.onAbort();
        assertTrue(js().contains("n.hangup()"));
        assertEquals(DisconnectCause.CANCELED, c.getDisconnectCause().getCode());

        AdlConnection missed = warmCall();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(DisconnectCause.MISSED, missed.getDisconnectCause().getCode());
        c = warmCall();
        c.onAnswer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(Connection.STATE_ACTIVE, c.getState());
    }

    @Test
    public void pageDrivesNativeCallThroughBridge() {
        nb.sipRegistered(true);
        runServices();
        assertTrue(MainActivity.sipIsWarm());
        assertTrue(SipKeepAliveService.isRunning());
        call(CallRequestMode.ALLOW_ALL);
        AdlConnection c = conn();
        assertTrue(nb.hasNativeCall());
        nb.setAudioRoute("speaker");
        nb.callActive();
        idle();
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        nb.callEnded();
        idle();
        assertEquals(DisconnectCause.REMOTE, c.getDisconnectCause().getCode());
        assertFalse(nb.hasNativeCall());

        call(CallRequestMode.ALLOW_ALL);
        c = conn();
        nb.answerFailed(null);
        idle();
        assertEquals(DisconnectCause.ERROR, c.getDisconnectCause().getCode());
        assertEquals("unknown", c.getDisconnectCause().getReason());
        nb.releaseKeepAlive();
        runServices();
        assertFalse(MainActivity.sipIsWarm());
        assertFalse(SipKeepAliveService.isRunning());
    }

    void foreground(Service s, String title, int type) {
        assertEquals(title, shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(type, s.getForegroundServiceType());
    }

    @Test
    public void keepAliveSwitchesTypeAndTextForCallAndStops() {
        nb.sipRegistered(true);
        runServices();
        Service s = (Service) svcs.get(SipKeepAliveService.class).get();
        foreground(s, "Phone ready", ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        ctl.pause();
        call(CallRequestMode.ALLOW_ALL);
        conn().onAnswer();
        runServices();
        foreground(s, "Call in progress",
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        nb.callEnded();
        runServices();
        foreground(s, "Phone ready", ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        nb.releaseKeepAlive();
        runServices();
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).getNotificationShouldRemoved());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    String webRtc(String host) {
        String[] out = {""};
        shadowOf(wv).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://" + host + "/"); }
            public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] r) { out[0] = "grant"; }
            public void deny() { out[0] = "deny"; }
        });
        return out[0];
    }

    /** Capacitor pauses the WebView on pause; true when it was resumed right after. */
    boolean pauseKeepsWebView() {
        ReflectionHelpers.setField(shadowOf(wv), "onResumeCalled", false);
        ctl.pause();
        return shadowOf(wv).wasOnResumeCalled();
    }

    void open(String url, String path) {
        wv.loadUrl(url);
        if (path == null) PageHost.pageLoaded(ctl.get().getBridge());
        else ctl.newIntent(new Intent(app, MainActivity.class).putExtra("open_path", path));
        idle();
    }

    @Test
    public void mainActivityOpensQueuedPathShowsCallGuardsWebRtcAndKeepsWebViewOnPause() {
        open("https://crm-portal.example/apps/home", "//evil.example/x");
        assertFalse(js().contains("evil"));
        open("https://crm-portal.example/apps/home", "/\\evil.example/x");
        assertFalse(js().contains("evil"));
        open("https://crm-portal.example/login", "/apps/deals?id=1");
        assertFalse(js().contains("deals"));
        open("https://crm-portal.example/apps/home", null);
        assertEquals("window.location.href=\"\\/apps\\/deals?id=1\"", js());
        open("https://crm-portal.example/apps/deals?id=1", null);
        assertFalse(js().contains("location"));

        assertEquals("grant", webRtc("crm-portal.example"));
        assertEquals("grant", webRtc("sip.crm-portal.example"));
        assertEquals("deny", webRtc("evilcrm-portal.example"));

        assertFalse(pauseKeepsWebView());
        call(CallRequestMode.DENY_ALL);
        ctl.newIntent(new Intent(app, MainActivity.class).setAction(TelecomIntegration.ACTION_SHOW_CALL));
        assertNull(note());
        ctl.resume();
        nb.sipRegistered(true);
        runServices();
        assertTrue(pauseKeepsWebView());
    }
}
