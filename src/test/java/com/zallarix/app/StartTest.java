package com.zallarix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersPluginBridgesPhoneAccountAndAsksFirstPrompt() {
        MainActivity activity = AppStart.launch().get();
        Map<String, Object> started = AppStart.whatStarted(activity);
        assertEquals(true, started.get("CallPlugin loaded"));
        assertEquals(true, started.get("DracariNative bridge"));
        assertEquals(true, started.get("DracariCapture bridge"));
        assertEquals(true, started.get("phone account registered"));
        // Both permissions are asked in one request, in this order.
        assertEquals("[" + Manifest.permission.RECORD_AUDIO + ", "
            + Manifest.permission.POST_NOTIFICATIONS + "]", started.get("first start-up prompt"));

        // A denial is not asked again: the chain moves on to the battery exemption.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both answers are denials, in the order the permissions were asked.
        int denied = PackageManager.PERMISSION_DENIED;
        // The result goes back with the request's own code and permissions, so it reaches the
        // prompt chain.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
