package com.zallarix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Simple UI for the incoming-call flow.
 *
 * Launched either from the Telecom path or as the full-screen intent of the
 * legacy CallStyle notification posted by FcmMessagingService.
 *
 * The Activity is stateless. All real work is delegated:
 *   - Answer → TelecomIntegration.answerFromUi
 *   - Decline → TelecomIntegration.declineFromUi
 *
 * The Activity finishes right after either tap.
 */
public class IncomingCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Launched from a full-screen intent, possibly while the device is locked.
        super.onCreate(savedInstanceState);
        // Show over the lock screen so the user can answer without unlocking.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        setContentView(R.layout.activity_incoming_call);

        // Either extra may be missing. The views then show "Unknown" and an empty number.
        String callerName = getIntent().getStringExtra("caller_name");
        String fromNumber = getIntent().getStringExtra("from_number");

        TextView nameView   = findViewById(R.id.caller_name);
        TextView numberView = findViewById(R.id.caller_number);
        if (nameView != null) nameView.setText(callerName != null ? callerName : "Unknown");
        if (numberView != null) numberView.setText(fromNumber != null ? fromNumber : "");

        Button answerBtn  = findViewById(R.id.btn_answer);
        Button declineBtn = findViewById(R.id.btn_decline);

        if (answerBtn != null) {
            answerBtn.setOnClickListener(v -> {
                // Runs before finish(), so the work starts while the Activity is still valid.
                TelecomIntegration.answerFromUi(this);
                finish();
            });
        }
        if (declineBtn != null) {
            declineBtn.setOnClickListener(v -> {
                TelecomIntegration.declineFromUi(this);
                finish();
            });
        }
    }
}
