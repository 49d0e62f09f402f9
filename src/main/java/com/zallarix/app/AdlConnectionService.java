package com.zallarix.app;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Builds the {@link Connection} for incoming calls. Outgoing calls are
 * answered with a failed connection.
 */
public class AdlConnectionService extends ConnectionService {

    private static final String TAG = "AdlConnectionService";

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        // Both values are "" rather than null when absent, so isEmpty is safe.
        String from = extra(request, TelecomIntegration.EXTRA_FROM);
        String name = extra(request, TelecomIntegration.EXTRA_CALLER_NAME);

        // Only used when the extras give no number; for a tel: URI the scheme-specific part is the
        // number itself.
        if (from.isEmpty() && request != null && request.getAddress() != null) {
            // No number in the extras: fall back to the request's address.
            from = request.getAddress().getSchemeSpecificPart();
        }

        // An empty name makes the connection show the number instead.
        AdlConnection connection = new AdlConnection(from, name);
        // Marked ringing before it is registered and returned to Telecom.
        connection.setRinging();
        TelecomIntegration.onConnectionCreated(connection);
        Log.i(TAG, "incoming connection created");
        return connection;
    }

    /** Look in the request's extras and in the nested incoming-call extras. */
    private static String extra(ConnectionRequest request, String key) {
        // A null request or extras yields "", never null.
        if (request == null || request.getExtras() == null) return "";
        Bundle extras = request.getExtras();
        String value = extras.getString(key, "");
        if (!value.isEmpty()) return value;
        // An empty top-level value falls through to the nested incoming-call extras bundle.
        Bundle nested = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        return nested != null ? nested.getString(key, "") : "";
    }

    /**
     * Telecom refused the call — hand it to the legacy full-screen notification.
     */
    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        Log.w(TAG, "Telecom refused the incoming call — falling back to the legacy notification");
        TelecomIntegration.onTelecomRefused(
            getApplicationContext(),
            extra(request, TelecomIntegration.EXTRA_FROM),
            extra(request, TelecomIntegration.EXTRA_CALLER_NAME)
        );
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        // Every outgoing request gets an already-failed connection with an ERROR cause.
        return Connection.createFailedConnection(
            new DisconnectCause(DisconnectCause.ERROR, "outgoing calls are not routed through Telecom")
        );
    }
}
