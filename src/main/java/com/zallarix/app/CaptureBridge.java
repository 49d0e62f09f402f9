package com.zallarix.app;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zallarix.app.capture.CaptureConfig;
import com.zallarix.app.capture.CaptureRestart;
import com.zallarix.app.capture.CaptureRuntime;
import com.zallarix.app.capture.CaptureSettings;
import com.zallarix.app.capture.CaptureSetupActivity;
import com.zallarix.app.capture.SessionToken;

import org.json.JSONObject;

/**
 * JavaScript interface: the web app can trigger the Call Capture setup screen
 * on native installs.
 *
 * Handoff: we extract the Supabase access token from the WebView's cookies or
 * localStorage, stash it in SessionToken, then launch the setup Activity.
 * The token is not passed through the Intent.
 */
public class CaptureBridge {
    /**
     * Page-side name of this bridge. The web app looks it up under this exact string, so renaming
     * it breaks every JS caller.
     */
    static final String NAME = "DracariCapture";
    private final Context ctx;

    // JS-bridge calls arrive on a worker thread; WebView access must be main-thread.
    // Returns the Supabase access token found by this expression, or '' when none.
    private static final String READ_TOKEN_JS =
        "(function(){try{" +
          // Cookies first. Supabase-JS stores an object, possibly chunked as
          // name.0, name.1, … and optionally base64url-encoded.
        "var m={};document.cookie.split('; ').forEach(function(c){var i=c.indexOf('=');if(i>0)m[c.slice(0,i)]=c.slice(i+1);});" +
        "var names=Object.keys(m).filter(function(k){return /^sb-.*-auth-token(\\.\\d+)?$/.test(k);});" +
        "if(names.length){var base=names[0].replace(/\\.\\d+$/,'');" +
          "var chunks=names.filter(function(k){return k===base||k.indexOf(base+'.')===0;})" +
            ".sort(function(a,b){return (+(a.split('.').pop())||0)-(+(b.split('.').pop())||0);});" +
          "var raw=decodeURIComponent(chunks.map(function(k){return m[k];}).join(''));" +
          "if(raw.indexOf('base64-')===0){raw=raw.slice(7).replace(/-/g,'+').replace(/_/g,'/');while(raw.length%4)raw+='=';raw=atob(raw);}" +
          "var v=JSON.parse(raw);if(v&&v.access_token)return v.access_token;" +
        "}" +
          // localStorage fallback.
        "for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);if(k&&k.indexOf('sb-')===0&&k.indexOf('-auth-token')>0){" +
          "var w=JSON.parse(localStorage.getItem(k));if(w&&w.access_token)return w.access_token;}}" +
        "return '';}catch(e){return '';}})()";

    CaptureBridge(Context ctx) {
        // Holds the application context, which can outlive the Activity that created the bridge.
        // This lets startActivity below use NEW_TASK.
        this.ctx = ctx.getApplicationContext();
    }

    @JavascriptInterface
    public boolean supported() {      // whether Call Capture is available
        // Reported per device. status() repeats this check, so the two always agree.
        return CaptureConfig.supported();  // on this device
    }

    // Status read for the web page's "Call Capture on this phone" section.
    @JavascriptInterface
    public String status() {
        JSONObject o = new JSONObject();
        try {
            // Always present, so the page can tell "unsupported" apart from "supported but nothing
            // set up".
            o.put("supported", CaptureConfig.supported());
            if (CaptureConfig.supported()) {
                CaptureSettings s = CaptureRuntime.get(ctx).settings;
                // Reading status counts as a foreground moment for CaptureRestart. Polling the
                // page therefore has this side effect.
                CaptureRestart.onForeground(
                    ctx, CaptureRestart.Moment.PAGE_STATUS);
                o.put("phoneAdded", s.phoneAdded());
                // A null use is sent as JSON null rather than left out, so the key is always
                // present when supported.
                o.put("use", s.use() == null ? JSONObject.NULL : s.use().wire);
                o.put("switchedOff", s.keyOff());
            }
        } catch (Exception ignored) {}
        return o.toString();
    }

    @JavascriptInterface
    public void startSetup() {
        if (!CaptureConfig.supported()) return;
        // Use the live WebView; without one, fall back to the no-token launch.
        WebView wv = MainActivity.liveWebView();
        // The JS-bridge call runs off the main thread. Both evaluateJavascript and the no-WebView
        // launch are moved onto the main handler.
        TelecomIntegration.mainHandler().post(() -> {
            if (wv == null) { open(null); return; }
            wv.evaluateJavascript(READ_TOKEN_JS, value -> {
                String t = "";
                // evaluateJavascript returns a JSON-encoded string, so the surrounding quotes are
                // stripped. An empty result '' becomes "\"\"" and then "".
                if (value != null) t = value.replaceAll("^\"|\"$", "");
                // Anything shorter than 20 characters is treated as no session. This includes the
                // empty string from the script's catch branch.
                open(t.length() >= 20 ? t : null); // no session → launch without a token
            });
        });
    }

    private void open(String token) {
        // A null token clears any earlier stash, so the setup screen never picks up a token from a
        // previous launch.
        if (token == null) SessionToken.clear();
        else SessionToken.set(token, System.currentTimeMillis());
        ctx.startActivity(new Intent(ctx, CaptureSetupActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
