package com.zallarix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the call notification's Answer and Decline broadcasts (the Telecom ring notification's
 * and the legacy notification's Decline) and hands them to TelecomIntegration.
 */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        if (TelecomIntegration.ACTION_ANSWER.equals(intent.getAction())) {
            TelecomIntegration.answerFromUi(app);
        } else if (TelecomIntegration.ACTION_DECLINE.equals(intent.getAction())) {
            TelecomIntegration.declineFromUi(app);
        }
    }
}
