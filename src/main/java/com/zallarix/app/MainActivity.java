package com.zallarix.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallarix.app.capture.CaptureRestart;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Capacitor host Activity. It also owns the static warm-state (WebView and SIP flag) that the
 * bridges and services read.
 */
public class MainActivity extends BridgeActivity {

    private static final int PERMISSION_CODE = 101;
    private static final String FUNCTIONS_BASE = BuildConfig.FUNCTIONS_BASE;
    /**
     * Holds "fcmToken|access token" from the last attempted registration.
     * Cleared on failure so the next page load tries again.
     */
    private String lastRegisteredKey  = "";
    // The runtime permissions are asked for once per start; a denial moves on to the next prompt.
    private boolean permissionsAsked = false;

    // Foreground/warm-state tracking.
    static volatile boolean inForeground = false;
    /**
     * Volatile because JS-bridge and service threads read it off the main thread.
     */
    private static volatile WebView liveWebView = null;
    // SIP registration state, set from the WebView via NativeCallBridge.sipRegistered.
    private static volatile boolean sipRegistered = false;
    static WebView liveWebView() { return liveWebView; }
    /**
     * Warm only when a page is live and its JS SIP stack reports registered. A page reload resets
     * the flag.
     */
    static boolean sipIsWarm() { return liveWebView != null && sipRegistered; }
    static void setSipRegistered(boolean registered) { sipRegistered = registered; }

    // Same-origin path queued by a notification tap, opened once the user is
    // on a logged-in page.
    private static String pendingOpenPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the call plugin BEFORE super.onCreate (Capacitor bridge init)
        registerPlugin(CallPlugin.class);
        super.onCreate(savedInstanceState);

        // Wire WebRTC: grant mic/camera requests from the app's own pages (needed
        // for SIP audio).
        getBridge().getWebView().setWebChromeClient(new WebRTCChromeClient(getBridge()));

        // Register the Telecom PhoneAccount at startup.
        TelecomIntegration.registerPhoneAccount(this);

        // Keep the WebView reference warm and expose the native bridges to the page.
        liveWebView = getBridge().getWebView();
        // The bridges are added before any page loads, so the JS side sees them on the first load.
        liveWebView.addJavascriptInterface(new NativeCallBridge(this), NativeCallBridge.NAME);
        liveWebView.addJavascriptInterface(new CaptureBridge(this), CaptureBridge.NAME);
        requestNextStartupPrompt();

        // Re-register the FCM token on every page load if the user is logged in,
        // and open any queued path.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView wv) {
                // Keep the warm-state reference fresh.
                liveWebView = wv;
                // A page (re)load means the SIP registration in JS is gone.
                sipRegistered = false;
                // Runs on every load. The key check inside prevents repeat network writes.
                registerFcmTokenFromPage(wv);
                // Navigate to any queued path, but only once the user is on a
                // logged-in page. See openPendingPath's gate.
                openPendingPath(wv);
            }
        });

        // Handle a call answer / push navigation that arrived via the launch intent
        // on a cold start.
        handleIntent(getIntent());
    }

    /**
     * Read the Supabase session from the page and register the current FCM token.
     * Matches only the Supabase JS auth key (`sb-*-auth-token`), handles the
     * chunked/base64 layout, and skips the network write when nothing changed.
     */
    private void registerFcmTokenFromPage(WebView wv) {
        String js =
            "(function(){try{" +
            "var m={};document.cookie.split('; ').forEach(function(c){var i=c.indexOf('=');if(i>0)m[c.slice(0,i)]=c.slice(i+1);});" +
            "var names=Object.keys(m).filter(function(k){return /^sb-.*-auth-token(\\.\\d+)?$/.test(k);});" +
            "if(names.length){var base=names[0].replace(/\\.\\d+$/,'');" +
              "var chunks=names.filter(function(k){return k===base||k.indexOf(base+'.')===0;})" +
                ".sort(function(a,b){return (+(a.split('.').pop())||0)-(+(b.split('.').pop())||0);});" +
              "var raw=decodeURIComponent(chunks.map(function(k){return m[k];}).join(''));" +
              "if(raw.indexOf('base64-')===0){raw=raw.slice(7).replace(/-/g,'+').replace(/_/g,'/');while(raw.length%4)raw+='=';raw=atob(raw);}" +
              "var v=JSON.parse(raw);if(v&&v.access_token)return v.access_token;" +
            "}" +
            "for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);if(k&&k.indexOf('sb-')===0&&k.indexOf('-auth-token')>0){" +
              "var w=JSON.parse(localStorage.getItem(k));if(w&&w.access_token)return w.access_token;}}" +
            "return '';}catch(e){return '';}})()";
        wv.evaluateJavascript(js, value -> {
            // Values under 20 characters, quotes included, are no session and are skipped.
            if (value == null || value.length() < 20) return;
            String accessToken = value.replaceAll("^\"|\"$", "");
            if (accessToken.isEmpty()) return;
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) return;
                    String fcmToken = task.getResult();
                    // Skip the network write when token+user unchanged since last time.
                    String key = fcmToken + "|" + accessToken;
                    // The key is set before the request finishes, so concurrent loads with the
                    // same key send only one write.
                    if (key.equals(lastRegisteredKey)) return;
                    lastRegisteredKey = key;
                    new Thread(() -> {
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL(
                                FUNCTIONS_BASE + "/register-device-token");
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                            conn.setDoOutput(true);
                            JSONObject body = new JSONObject();
                            body.put("token", fcmToken);
                            body.put("platform", "android");
                            try (OutputStream os = conn.getOutputStream()) {
                                os.write(body.toString().getBytes(
                                    StandardCharsets.UTF_8));
                            }
                            // The response is read only to complete the request. Any HTTP status
                            // counts as done; only exceptions reset the key for a retry.
                            conn.getResponseCode();
                        } catch (Exception ignored) {
                            lastRegisteredKey = ""; // allow retry on next page load
                        } finally {
                            if (conn != null) conn.disconnect();
                        }
                    }).start();
                });
        });
    }

    // Startup prompts, one at a time: runtime permissions first, then the
    // battery-optimization exemption, then the full-screen-intent access.
    private void requestNextStartupPrompt() {
        ArrayList<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Returns here and continues from onRequestPermissionsResult, so the dialogs never stack.
        if (!needed.isEmpty() && !permissionsAsked) {
            permissionsAsked = true;
            ActivityCompat.requestPermissions(
                this,
                needed.toArray(new String[0]),
                PERMISSION_CODE
            );
            return;
        }
        // Battery exemption, requested directly only where BatteryExemption allows it.
        try {
            PowerManager pm = getSystemService(PowerManager.class);
            // The exemption is asked for directly only where BatteryExemption allows it. Any
            // exception skips to the next step.
            if (pm != null && BatteryExemption.mayAskDirectly(this)
                && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent batt = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                batt.setData(Uri.parse("package:" + getPackageName()));
                startActivity(batt);
                // Returns after the exemption prompt, so full-screen-intent access is asked on a
                // later startup only.
                return; // one confirmation at a time
            }
        } catch (Exception ignored) {}
        // Full-screen-intent access (Android 14+).
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm =
                getSystemService(NotificationManager.class);
            if (nm != null && !nm.canUseFullScreenIntent()) {
                // There is no permission dialog for this: open this app's page in
                // the special-access settings, guarded in case the action is unavailable.
                try {
                    Intent fsi = new Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    fsi.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(fsi);
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE) {
            // Each answer moves the chain on to the next prompt still outstanding.
            requestNextStartupPrompt();
        }
    }

    // Allow the app's own pages WebRTC access to mic/camera without a browser prompt
    static class WebRTCChromeClient extends BridgeWebChromeClient {
        /**
         * Matches this host or any subdomain of it. Suffix matching on "." + host keeps a
         * look-alike such as "evilcrm-portal.example" from matching.
         */
        private static final String APP_HOST = "crm-portal.example";

        WebRTCChromeClient(Bridge bridge) { super(bridge); }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            String host = origin != null ? origin.getHost() : null;
            if (host != null
                    && (host.equalsIgnoreCase(APP_HOST)
                        || host.toLowerCase().endsWith("." + APP_HOST))) {
                // Grants every resource requested, not just audio.
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        CaptureRestart.onForeground(this,
            CaptureRestart.Moment.APP_OPENED);
    }

    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
        // While the SIP keep-alive service runs, keep the WebView and its timers
        // running in the background.
        if (SipKeepAliveService.isRunning()) {
            WebView wv = liveWebView;
            if (wv != null) {
                // Undoes the WebView pause from super.onPause, so JS SIP keep-alive timers keep
                // running while the service is up.
                wv.onResume();
                wv.resumeTimers();
            }
        }
    }

    // ── Notification → open the right in-app page ──────────────────
    //
    // An intent can carry:
    //   • extra "open_path"  — a same-origin path to navigate to.
    //   • action ANSWER_CALL — from the notification's answer button; opens the
    //                          Phone page with the incoming caller so it can auto-answer.

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the latest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Don't pin a dead WebView as the warm-state reference.
        if (liveWebView == (getBridge() != null ? getBridge().getWebView() : null)) {
            liveWebView = null;
        }
        sipRegistered = false;
        super.onDestroy();
    }

    /**
     * Navigate the WebView to any queued path, but only when it is on an app
     * page that isn't /launch or /login. Otherwise the path stays queued.
     */
    private void openPendingPath(WebView wv) {
        if (pendingOpenPath == null || wv == null) return;
        String cur = wv.getUrl();
        // The URL is matched with substring checks. Until a real page is showing, the path waits
        // for the next onPageLoaded.
        boolean realInternalPage = cur != null && cur.contains("crm-portal.example")
            && !cur.contains("/launch") && !cur.contains("/login");
        if (!realInternalPage) return;
        final String target = pendingOpenPath;
        // Cleared before navigating so the path fires once. The navigation itself triggers another
        // onPageLoaded.
        pendingOpenPath = null;
        // JSONObject.quote produces a safely escaped JS string literal.
        wv.evaluateJavascript("window.location.href=" + JSONObject.quote(target), null);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String openPath = intent.getStringExtra("open_path");
        // A leading "/" but not "//" or "/\" rules out absolute and protocol-relative URLs. The
        // browser reads a backslash as "/" and drops tabs and line breaks, so "/\host" would
        // leave the origin as "//host" does.
        if (openPath != null && openPath.startsWith("/")
                && !openPath.replaceAll("[\t\n\r]", "").matches("(?s)/[/\\\\].*")) {
            // Same-origin path only. Queue it and try now, since the page may
            // already be loaded and onPageLoaded won't fire again.
            pendingOpenPath = openPath;
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) wv.post(() -> openPendingPath(wv));
            return;
        }
        // SHOW_CALL only dismisses the notification, with no navigation.
        if (TelecomIntegration.ACTION_SHOW_CALL.equals(intent.getAction())) {
            CallNotification.cancel(this);
            return;
        }
        if ("ANSWER_CALL".equals(intent.getAction())) {
            FcmMessagingService.cancelCallNotification(this);
            String fromNumber = intent.getStringExtra("from_number");
            String target = "/apps/phone?pending_from="
                + (fromNumber != null ? Uri.encode(fromNumber) : "") + "&auto_answer=1";
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                wv.post(() -> {
                    String cur = wv.getUrl();
                    // Unlike openPendingPath, /login is not excluded and nothing is queued. If the
                    // page is not ready, the answer navigation is dropped.
                    if (cur != null && cur.contains("crm-portal.example") && !cur.contains("/launch")) {
                        wv.evaluateJavascript("window.location.href=" + JSONObject.quote(target), null);
                    }
                });
            }
        }
    }

}
