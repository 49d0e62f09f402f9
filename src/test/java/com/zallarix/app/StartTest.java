package com.zallarix.app;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersPluginBridgesPhoneAccountAndAsksFirstPrompt() {
        Map<String, Object> started = AppStart.whatStarted(AppStart.launch().get());
        assertEquals(true, started.get("CallPlugin loaded"));
        assertEquals(true, started.get("DracariNative bridge"));
        assertEquals(true, started.get("DracariCapture bridge"));
        assertEquals(true, started.get("phone account registered"));
        assertEquals("[" + Manifest.permission.RECORD_AUDIO + ", "
            + Manifest.permission.POST_NOTIFICATIONS + "]", started.get("first start-up prompt"));
    }
}
