package com.zallarix.app;

import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

/**
 * One live call, as seen by Android's dialer.
 */
public class AdlConnection extends Connection {

    private static final String TAG = "AdlConnection";

    /**
     * A connection still unresolved after this long is torn down as missed.
     */
    private static final long WATCHDOG_MS = 60_000L;

    final String number;
    final String displayName;

    private boolean finished = false;
    /**
     * Checks finished so a watchdog already in the queue does nothing if the call ended first;
     * finish() is never entered twice through this path.
     */
    private final Runnable watchdog = () -> {
        if (!finished) {
            Log.w(TAG, "watchdog fired — tearing down an unresolved call");
            finish(new DisconnectCause(DisconnectCause.MISSED));
        }
    };

    AdlConnection(String number, String displayName) {
        // A null number becomes "" so the isEmpty checks below and in callers never see null; an
        // empty or null name falls back to the number.
        this.number = number == null ? "" : number;
        this.displayName = (displayName == null || displayName.isEmpty()) ? this.number : displayName;

        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        setAudioModeIsVoip(true);
        setRingbackRequested(false);

        // No tel: address is set when the number is unknown, only the display name.
        if (!this.number.isEmpty()) {
            setAddress(Uri.fromParts("tel", this.number, null), TelecomManager.PRESENTATION_ALLOWED);
        }
        setCallerDisplayName(this.displayName, TelecomManager.PRESENTATION_ALLOWED);

        // Every path that resolves the call must cancel this on the same main handler, or an
        // answered call is torn down as missed after 60 s.
        TelecomIntegration.mainHandler().postDelayed(watchdog, WATCHDOG_MS);
    }

    /**
     * The system asks the app to show its own incoming-call UI.
     */
    @Override
    public void onShowIncomingCallUi() {
        TelecomIntegration.showIncomingCallUi(this);
    }

    @Override
    public void onAnswer() {
        onAnswer(VideoProfile.STATE_AUDIO_ONLY);
    }

    @Override
    public void onAnswer(int videoState) {
        Log.i(TAG, "answered from the native call UI");
        // Cancel before going active so the watchdog cannot later mark this answered call as
        // missed.
        cancelWatchdog();
        setActive();
        TelecomIntegration.dispatchAnswer(this);
    }

    @Override
    public void onReject() {
        Log.i(TAG, "rejected from the native call UI");
        // onConnectionFinished runs inside finish(), before the decline reaches the web.
        finish(new DisconnectCause(DisconnectCause.REJECTED));
        TelecomIntegration.dispatchDecline(this);
    }

    @Override
    public void onReject(String replyMessageContent) {
        // The reply text is ignored; this is a plain reject.
        onReject();
    }

    @Override
    public void onDisconnect() {
        // Hangup goes out while the connection is still unfinished, then finish() disconnects and
        // destroys it.
        TelecomIntegration.dispatchHangup(this);
        finish(new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override
    public void onAbort() {
        TelecomIntegration.dispatchHangup(this);
        finish(new DisconnectCause(DisconnectCause.CANCELED));
    }

    @Override
    public void onHold() {
        TelecomIntegration.dispatchWeb("hold");
        setOnHold();
    }

    @Override
    public void onUnhold() {
        TelecomIntegration.dispatchWeb("unhold");
        setActive();
    }

    /**
     * The system asks to quiet the ringer; the call itself is left alone.
     */
    @Override
    public void onSilence() {
        TelecomIntegration.silenceRinger();
    }

    /**
     * Forwards the new audio route to the web.
     */
    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        if (state == null) return;
        String output;
        // Any route not listed here is reported as earpiece.
        switch (state.getRoute()) {
            case CallAudioState.ROUTE_BLUETOOTH:
                output = "bluetooth";
                break;
            case CallAudioState.ROUTE_WIRED_HEADSET:
                output = "headset";
                break;
            case CallAudioState.ROUTE_SPEAKER:
                output = "speaker";
                break;
            default:
                output = "earpiece";
                break;
        }
        TelecomIntegration.dispatchWeb("audioRoute", output);
    }

    /** Marks the call active and stops the watchdog. */
    void markActive() {
        cancelWatchdog();
        setActive();
    }

    /**
     * Single exit for every way a call ends; only the first call has an effect.
     */
    void finish(DisconnectCause cause) {
        // Watchdog, reject, disconnect and abort can all reach here; only the first sets the cause
        // and notifies TelecomIntegration.
        if (finished) return;
        finished = true;
        cancelWatchdog();
        setDisconnected(cause);
        destroy();
        TelecomIntegration.onConnectionFinished(this);
    }

    boolean isFinished() {
        return finished;
    }

    private void cancelWatchdog() {
        TelecomIntegration.mainHandler().removeCallbacks(watchdog);
    }
}
