package com.zallarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.webkit.WebView;

import com.getcapacitor.PageHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's start in its host: launches MainActivity as a phone would (with a WebView package
 * installed), lets one page finish loading, and prints what started.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Launches MainActivity and fires one page load; returns what started. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
        PageHost.pageLoaded(controller.get().getBridge());
        return controller;
    }

    static Map<String, Object> whatStarted(MainActivity activity) {
        Map<String, Object> out = new LinkedHashMap<>();
        WebView wv = activity.getBridge().getWebView();
        out.put("CallPlugin loaded", activity.getBridge().getPlugin("CallPlugin") != null);
        out.put("DracariNative bridge", shadowOf(wv).getJavascriptInterface(NativeCallBridge.NAME) != null);
        out.put("DracariCapture bridge", shadowOf(wv).getJavascriptInterface(CaptureBridge.NAME) != null);
        TelecomManager tm = activity.getSystemService(TelecomManager.class);
        out.put("phone account registered", tm.getPhoneAccount(new PhoneAccountHandle(
            new ComponentName(activity, AdlConnectionService.class), "dracari-sip")) != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        out.put("first start-up prompt", asked == null ? "none" : Arrays.toString(asked.requestedPermissions));
        return out;
    }

    @Test
    public void start() {
        MainActivity activity = launch().get();
        whatStarted(activity).forEach((what, value) -> System.out.println(what + ": " + value));
    }
}
