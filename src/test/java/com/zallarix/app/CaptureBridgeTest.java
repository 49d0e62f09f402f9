package com.zallarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zallarix.app.capture.CaptureHost;
import com.zallarix.app.capture.CaptureSetupActivity;
import com.zallarix.app.capture.SessionToken;
import com.zallarix.app.capture.Use;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureBridgeTest {
    private WebView wv;
    private CaptureBridge page;

    @Before
    public void launch() throws Exception {
        // Each test starts from a fresh process, so capture statics left by an earlier test cannot
        // leak into this one.
        CaptureHost.newProcess();
        wv = AppStart.launch().get().getBridge().getWebView();
        page = (CaptureBridge) shadowOf(wv).getJavascriptInterface("DracariCapture");
    }

    /** startSetup as the page calls it; the page answers the token script with {@code answer}. */
    private Intent startSetup(String answer) {
        page.startSetup();
        // startSetup only posts the token script to the main looper; idling runs it, so the script
        // has been evaluated before its callback is answered.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback receives the script's result as JSON, so a string answer arrives wrapped in
        // quotes.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startSetupHandsTheSessionOverOutsideTheIntent() {
        String token = "eyJhbGciOiJIUzI1NiJ9.session-token-1234";
        Intent i = startSetup("\"" + token + "\"");
        assertEquals(CaptureSetupActivity.class.getName(), i.getComponent().getClassName());
        // The token must not appear anywhere in the intent's URI form; it is handed over through
        // SessionToken instead.
        assertFalse(i.toUri(0).contains(token));
        assertEquals(token, SessionToken.take(System.currentTimeMillis()));

        // An empty answer still opens set-up, but leaves no token to take.
        i = startSetup("\"\"");
        assertEquals(CaptureSetupActivity.class.getName(), i.getComponent().getClassName());
        assertNull(SessionToken.take(System.currentTimeMillis()));
    }

    @Test
    public void statusBeforeAndAfterSetUp() throws Exception {
        assertTrue(page.supported());
        JSONObject s = new JSONObject(page.status());
        assertTrue(s.getBoolean("supported"));
        assertFalse(s.getBoolean("phoneAdded"));
        assertTrue(s.isNull("use"));
        assertFalse(s.getBoolean("switchedOff"));

        CaptureHost.setUpPhone(Use.WORK_AND_PERSONAL).settings.setKeyOff(true);
        s = new JSONObject(page.status());
        assertTrue(s.getBoolean("phoneAdded"));
        assertEquals("work_and_personal", s.getString("use"));
        assertTrue(s.getBoolean("switchedOff"));
    }
}
