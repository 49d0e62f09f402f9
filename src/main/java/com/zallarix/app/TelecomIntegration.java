package com.zallarix.app;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.webkit.WebView;

// Bridges the self-managed Telecom ConnectionService (AdlConnectionService) with the
// WebView's SIP stack: reports incoming calls to Telecom, shows the ring UI, and
// forwards answer/decline/hangup between the Telecom connection and the page's
// `__dracariNative` JavaScript object.
final class TelecomIntegration {

    private static final String TAG = "TelecomIntegration";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Shared with the pending_call_* keys read and cleared below.
     */
    static final String PREFS = "zallarix_fcm";
    // User preference for routing calls through Telecom; defaults to on.
    static final String PREF_TELECOM_ENABLED = "telecom_enabled";

    static final String ACTION_ANSWER = "com.zallarix.app.ANSWER_CALL";
    static final String ACTION_DECLINE = "com.zallarix.app.DECLINE_CALL";
    static final String ACTION_SHOW_CALL = "com.zallarix.app.SHOW_CALL";

    static final String EXTRA_CALLER_NAME = "com.zallarix.app.CALLER_NAME";
    static final String EXTRA_FROM = "com.zallarix.app.FROM";

    private TelecomIntegration() {}

    // The current Telecom connection, if any.
    private static volatile AdlConnection active;

    // Caller details of the most recently reported incoming call.
    private static volatile String pendingNumber = "";
    private static volatile String pendingName = "";

    // True once the ring UI has been shown for the current call, so it is not shown twice.
    // Cleared when the ringer is silenced, the call is declined or the connection finishes.
    private static volatile boolean ringShown = false;

    static boolean enabled(Context ctx) {
        return supported() && ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(PREF_TELECOM_ENABLED, true);
    }

    static void setEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_TELECOM_ENABLED, enabled)
            .apply();
    }

    static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    static Handler mainHandler() {
        return MAIN;
    }

    /**
     * The id string must stay the same between registrations, or Telecom treats the result as a
     * different account.
     */
    private static PhoneAccountHandle handle(Context ctx) {
        return new PhoneAccountHandle(
            new ComponentName(ctx.getApplicationContext(), AdlConnectionService.class),
            "dracari-sip");
    }

    static void registerPhoneAccount(Context ctx) {
        if (!supported()) return;
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return;

            PhoneAccount account = PhoneAccount.builder(handle(ctx), "Dracari")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setShortDescription("Dracari CRM calls")
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .build();

            tm.registerPhoneAccount(account);
        } catch (Exception e) {
            Log.w(TAG, "phone account registration failed: " + e.getMessage());
        }
    }

    /**
     * Hand an incoming call to Android's Telecom framework.
     * Returns true when Telecom accepted it. On false the caller has to show the
     * ring UI itself.
     */
    static boolean reportIncomingCall(Context ctx, String from, String callerName) {
        if (!enabled(ctx)) return false;

        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;

            PhoneAccountHandle h = handle(ctx);
            // Telecom can refuse a self-managed incoming call, and a call that comes while another
            // one is live is not handed on either (there is one connection slot); the caller then
            // falls back to its own ring UI.
            if (activeConnection() != null || !tm.isIncomingCallPermitted(h)) {
                Log.i(TAG, "Telecom will not permit an incoming call right now");
                return false;
            }

            // Fresh call state for the new call.
            pendingNumber = from == null ? "" : from;
            pendingName = callerName == null ? "" : callerName;
            // Reset before addNewIncomingCall, so the new call can show its ring UI even if an
            // earlier call left the flag set.
            ringShown = false;

            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts(PhoneAccount.SCHEME_TEL, pendingNumber, null));

            Bundle incomingExtras = new Bundle();
            incomingExtras.putString(EXTRA_FROM, pendingNumber);
            incomingExtras.putString(EXTRA_CALLER_NAME, pendingName);
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, incomingExtras);

            // Caller details also at the top level of the extras.
            extras.putString(EXTRA_FROM, pendingNumber);
            extras.putString(EXTRA_CALLER_NAME, pendingName);

            tm.addNewIncomingCall(h, extras);
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "addNewIncomingCall refused: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.w(TAG, "addNewIncomingCall failed: " + e.getMessage());
            return false;
        }
    }

    static void onConnectionCreated(AdlConnection c) {
        active = c;
    }

    static void onConnectionFinished(AdlConnection c) {
        // Compared by identity so that a late finish of an old connection cannot clear a newer
        // one.
        if (active == c) active = null;

        ringShown = false;

        Context ctx = DracariApplication.context();
        if (ctx != null) {
            CallNotification.cancel(ctx);
            SipKeepAliveService.setInCall(ctx, false);
        }
    }

    static AdlConnection activeConnection() {
        AdlConnection c = active;
        // A finished connection is treated as absent.
        return (c != null && !c.isFinished()) ? c : null;
    }

    // Fallback ring when Telecom did not take the call, unless a ring is already shown.
    static void onTelecomRefused(Context ctx, String from, String callerName) {
        // If Telecom already raised the ring UI for this call, a second fallback notification
        // would duplicate it.
        if (ringShown) return;
        FcmMessagingService.showLegacyIncomingCall(ctx, callerName, from);
    }

    // ── Incoming-call UI ────────────────────────────────────────────────

    static void showIncomingCallUi(AdlConnection c) {
        showRingUi(DracariApplication.context(), c.displayName, c.number);
    }

    /**
     * Shows the full-screen ring notification with Answer / Decline actions, at most
     * once per call.
     */
    static void showRingUi(Context ctx, String callerName, String from) {
        if (ctx == null || ringShown) return;

        // The app is in front with a ready SIP stack; the page shows the call itself.
        if (MainActivity.inForeground && MainActivity.sipIsWarm()) return;

        ringShown = true;
        String display = (callerName != null && !callerName.isEmpty()) ? callerName : from;

        Intent fs = new Intent(ctx, IncomingCallActivity.class);
        fs.putExtra("caller_name", display);
        fs.putExtra("from_number", from);
        // Tells the activity that the call is managed by Telecom.
        fs.putExtra("telecom", true);
        fs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Request code 0 and 11/12 below stay separate so the three PendingIntents do not replace
        // one another under FLAG_UPDATE_CURRENT.
        PendingIntent fullScreen = PendingIntent.getActivity(ctx, 0, fs,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent answer = broadcast(ctx, ACTION_ANSWER, 11);
        PendingIntent decline = broadcast(ctx, ACTION_DECLINE, 12);
        CallNotification.show(ctx, display, from, fullScreen, answer, decline, 45000L);
    }

    private static PendingIntent broadcast(Context ctx, String action, int requestCode) {
        // An explicit package keeps the broadcast inside this app.
        Intent i = new Intent(action).setPackage(ctx.getPackageName());
        return PendingIntent.getBroadcast(ctx, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void silenceRinger() {
        ringShown = false;
        Context ctx = DracariApplication.context();
        if (ctx != null) {
            CallNotification.cancel(ctx);
        }
    }

    static void answerFromUi(Context ctx) {
        answerFromUi(ctx, 0);
    }

    private static void answerFromUi(Context ctx, int attempt) {
        AdlConnection c = activeConnection();
        if (c != null) {
            c.onAnswer();
            return;
        }

        // Answer can be tapped before Telecom has created the connection: 8 retries at 150 ms wait
        // about 1.2 s before using the app path.
        if (attempt < 8) {
            // No Telecom connection yet; retry shortly.
            MAIN.postDelayed(() -> answerFromUi(ctx, attempt + 1), 150L);
            return;
        }

        // No Telecom connection appeared: answer through the app instead.
        String from = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("pending_call_from", pendingNumber);
        legacyAnswer(ctx, from);
    }

    static void declineFromUi(Context ctx) {
        ringShown = false;

        AdlConnection c = activeConnection();
        // The notification and pending state are cleared even when no connection exists, so a
        // fallback-only ring is dismissed too.
        CallNotification.cancel(ctx);
        clearPending(ctx);
        // Only a ringing connection is the one declined; an answered one stays up.
        if (c != null && c.getState() == Connection.STATE_RINGING) {
            c.onReject();
        }
    }

    // ── Telecom connection → web ─────────────────────────────────────────

    static void dispatchAnswer(AdlConnection c) {
        Context ctx = DracariApplication.context();
        if (ctx == null) return;
        CallNotification.cancel(ctx);
        SipKeepAliveService.setInCall(ctx, true);
        // With a ready SIP stack the page answers directly and MainActivity is brought forward;
        // otherwise the answer goes through the app's launch intent.
        if (MainActivity.sipIsWarm()) {
            dispatchWeb("answer");
            Intent show = new Intent(ctx, MainActivity.class)
                .setAction(ACTION_SHOW_CALL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                ctx.startActivity(show);
            } catch (Exception ignored) {
            }
        } else {
            // SIP stack not ready: hand the answer to MainActivity.
            legacyAnswer(ctx, c.number);
        }
    }

    static void dispatchDecline(AdlConnection c) {
        Context ctx = DracariApplication.context();
        if (ctx != null) {
            CallNotification.cancel(ctx);
            clearPending(ctx);
        }
        if (MainActivity.sipIsWarm()) {
            dispatchWeb("decline");
        }
    }

    static void dispatchHangup(AdlConnection c) {
        Context ctx = DracariApplication.context();
        if (ctx != null) {
            CallNotification.cancel(ctx);
            SipKeepAliveService.setInCall(ctx, false);
        }
        if (MainActivity.sipIsWarm()) {
            dispatchWeb("hangup");
        }
    }

    static void dispatchWeb(String command) {
        dispatchWeb(command, null);
    }

    // Calls window.__dracariNative.<command>(arg) in the page if that function exists.
    static void dispatchWeb(String command, String arg) {
        WebView wv = MainActivity.liveWebView();
        if (wv == null) return;

        // Single quotes are stripped so the argument cannot close the JS string literal, e.g.
        // O'Brien becomes 'OBrien'.
        String args = arg == null ? "" : "'" + arg.replace("'", "") + "'";
        // The check and try/catch keep a missing or throwing function from raising an error in the
        // page.
        String js = "(function(){try{var n=window.__dracariNative;"
            + "if(n&&typeof n." + command + "==='function')n." + command + "(" + args + ");"
            + "}catch(e){}})()";

        // evaluateJavascript must run on the UI thread, so it is posted to the main looper
        // regardless of the caller's thread.
        MAIN.post(() -> {
            try {
                wv.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }

    // ── Web → Telecom ─────────────────────────────────────────────────────────

    static void webReportsCallActive() {
        AdlConnection c = activeConnection();
        if (c != null) c.markActive();
    }

    static void webReportsCallEnded() {
        AdlConnection c = activeConnection();
        if (c != null) {
            // A hangup reported by the page counts as a remote disconnect for Telecom.
            c.finish(new DisconnectCause(DisconnectCause.REMOTE));
        }
        Context ctx = DracariApplication.context();
        if (ctx != null) {
            SipKeepAliveService.setInCall(ctx, false);
        }
    }

    static void webReportsAnswerFailed(String reason) {
        Log.w(TAG, "web could not answer: " + reason);
        AdlConnection c = activeConnection();
        if (c != null) {
            c.finish(new DisconnectCause(DisconnectCause.ERROR, reason));
        }
    }

    static void setAudioRoute(String route) {
        AdlConnection c = activeConnection();
        if (c == null || route == null) return;
        int r;
        switch (route) {
            case "speaker":   r = CallAudioState.ROUTE_SPEAKER; break;
            case "bluetooth": r = CallAudioState.ROUTE_BLUETOOTH; break;
            case "headset":   r = CallAudioState.ROUTE_WIRED_HEADSET; break;
            // An unknown route name falls back to the earpiece.
            default:          r = CallAudioState.ROUTE_EARPIECE; break;
        }
        try { c.setAudioRoute(r); } catch (Exception ignored) {}
    }

    // ── Fallback launch path ──────────────────────────────────────────────────

    static void legacyAnswer(Context ctx, String from) {
        CallNotification.cancel(ctx);
        // The bare ANSWER_CALL action differs from ACTION_ANSWER, which is used only for the
        // notification broadcast.
        Intent i = new Intent(ctx, MainActivity.class)
            .setAction("ANSWER_CALL")
            .putExtra("from_number", from == null ? "" : from)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            ctx.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "could not start MainActivity for answer: " + e.getMessage());
        }
    }

    static void clearPending(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("pending_call_from")
            .remove("pending_call_to")
            .remove("pending_call_name")
            .remove("pending_call_time")
            .apply();
    }
}
