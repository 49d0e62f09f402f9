package com.zallarix.app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After a reboot, starts filing again when it is set up. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            CaptureRestart.onForeground(ctx, CaptureRestart.Moment.BOOT);
    }
}
