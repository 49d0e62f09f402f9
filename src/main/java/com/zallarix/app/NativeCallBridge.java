package com.zallarix.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface the web phone page calls on native installs to drive
 * OS call behavior: SIP registration state, keep-alive release, call outcome
 * reports for Telecom, audio routing and Telecom settings.
 */
public class NativeCallBridge {
    /**
     * Page-side name for this bridge. JS callers depend on this exact string.
     */
    static final String NAME = "DracariNative";

    private final Context ctx;

    NativeCallBridge(Context ctx) {
        // Holds the application context, because the keep-alive service calls may run after the
        // Activity has gone.
        this.ctx = ctx.getApplicationContext();
    }

    /** Called from the page on every SIP registration status change. */
    @JavascriptInterface
    public void sipRegistered(boolean registered) {
        MainActivity.setSipRegistered(registered);
        if (registered) {
            // Unregistering does not stop the service. Only releaseKeepAlive stops it.
            SipKeepAliveService.start(ctx); // SIP stack confirmed live
        }
    }

    /** Releases the keep-alive service and marks SIP as not registered. */
    @JavascriptInterface
    public void releaseKeepAlive() {
        MainActivity.setSipRegistered(false);
        SipKeepAliveService.stop(ctx);
    }

    // ── Outcome channel ──

    /** The call became active. */
    @JavascriptInterface
    public void callActive() {
        // Bridge calls arrive on a worker thread, so Telecom state is touched only on the main
        // handler.
        TelecomIntegration.mainHandler().post(TelecomIntegration::webReportsCallActive);
    }

    /** The call ended — release the Telecom call. */
    @JavascriptInterface
    public void callEnded() {
        TelecomIntegration.mainHandler().post(TelecomIntegration::webReportsCallEnded);
    }

    /** Answering failed in the page; a null reason is reported as "unknown". */
    @JavascriptInterface
    public void answerFailed(String reason) {
        // The null is replaced here rather than in the posted lambda, so the main thread never
        // sees a null reason.
        String r = reason == null ? "unknown" : reason;
        TelecomIntegration.mainHandler().post(() -> TelecomIntegration.webReportsAnswerFailed(r));
    }

    /** Mid-call audio routing, applied on the main thread. */
    @JavascriptInterface
    public void setAudioRoute(String route) {
        // The route string is passed through unchecked, null included.
        TelecomIntegration.mainHandler().post(() -> TelecomIntegration.setAudioRoute(route));
    }

    /** Whether a native Telecom call is active. */
    @JavascriptInterface
    public boolean hasNativeCall() {
        // Read directly on the bridge thread, without posting to the main handler.
        return TelecomIntegration.activeConnection() != null;
    }

    // ── Telecom settings ──

    @JavascriptInterface
    public boolean isTelecomEnabled() { return TelecomIntegration.enabled(ctx); }

    @JavascriptInterface
    public void setTelecomEnabled(boolean on) { TelecomIntegration.setEnabled(ctx, on); }

    @JavascriptInterface
    public boolean telecomSupported() { return TelecomIntegration.supported(); }
}
