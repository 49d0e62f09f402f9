package com.zallarix.app.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallarix.app.stubs.Backend;
import com.zallarix.app.stubs.PhoneData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashSet;
import java.util.Set;

/** Earlier history from the set-up screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * One number marked work and one marked personal below, so the tests can tell which items may
     * be brought in.
     */
    static final String WORK = "+15550100001", MINE = "+15550100002";
    CaptureRuntime rt;
    Backend.Phone phone;
    long now = System.currentTimeMillis();
    ActivityController<CaptureSetupActivity> screen;
    final Set<String> in45 = new HashSet<>(), older = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        PhoneData.install();
        rt = CaptureHost.setUpPhone(Use.WORK_AND_PERSONAL);
        // Confirming chat features off here is meant to open the screen on the history step, whose
        // buttons the tests click straight away.
        rt.settings.setRcsConfirmedOffAt(now);
        rt.workList.mark(WORK, true);
        rt.workList.mark(MINE, false);
        phone = Backend.shared().phone(rt.settings.phoneId());
        // A personal text, never expected among the history items.
        add(false, MINE, 5);
        // 1 + i % 44 spreads these texts over days 1 to 44, all inside 45 days.
        for (int i = 0; i < 299; i++) in45.add(add(false, WORK, 1 + i % 44));
        // At 60 days this comes in only with the 90-day stretch; the one at 120 days never does.
        older.add(add(false, WORK, 60));
        add(false, WORK, 120);
        in45.add(add(true, WORK, 20));
        add(true, MINE, 3);
        older.add(add(true, WORK, 70));
        rt.engine.pass(now);
        // This text comes after the first pass and is expected outside the history refs below.
        add(false, WORK, 0);
        rt.engine.pass(now);
        screen = Robolectric.buildActivity(CaptureSetupActivity.class).setup();
    }

    /**
     * Texts and calls keep the number under different columns; type 1 is incoming in both. The
     * returned ref is expected to match the ref the app sends.
     */
    String add(boolean call, String number, int days) {
        ContentValues v = new ContentValues();
        v.put(call ? "number" : "address", number);
        v.put("date", now - days * CaptureHistory.DAY_MS);
        v.put("type", 1);
        Uri u = CaptureHost.app().getContentResolver()
            .insert(Uri.parse(call ? "content://call_log/calls" : "content://sms"), v);
        return (call ? "call:" : "sms:") + ContentUris.parseId(u);
    }

    Set<String> historyRefs() {
        Set<String> out = new HashSet<>();
        for (JSONObject o : phone.items) if (o.optBoolean("history")) out.add(o.optString("ref"));
        return out;
    }

    static String texts(View v) {
        // Depth first, one line per TextView, so contains() can match a whole sentence.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * The first TextView whose whole text equals the label, or null, which makes click() fail.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    View root() { return screen.get().findViewById(android.R.id.content); }
    String shown() { return texts(root()); }
    /**
     * Pausing and resuming makes the screen show the latest status.
     */
    String reshown() { screen.pause().resume(); return shown(); }
    void click(String label) { assertTrue(label, find(root(), label).performClick()); }

    /** "Bring them in" on the history step, until the status screen says it waits. */
    void bringIn(int days) throws Exception {
        click("Bring them in");
        CaptureHost.waitFor(() -> shown().contains("The last " + days + " days: waiting for Dracari to accept"));
        // Asserted again so the test fails if the wait ran out.
        assertTrue(shown().contains("The last " + days + " days: waiting for Dracari to accept"));
    }

    @Test
    public void bringsInTheChosenDaysOnceAcceptedThenAnOlderStretch() throws Exception {
        bringIn(45);
        ServiceController<CaptureService> svc = CaptureHost.runStartedService();
        CaptureHost.waitFor(() -> phone.historyStatus != null);
        CaptureHost.destroy(svc);
        assertEquals("pending", phone.historyStatus);
        assertEquals(45, phone.historyDays);
        // Nothing is read before the request is accepted.
        assertTrue(historyRefs().isEmpty());
        rt.engine.pass(now);
        assertTrue(historyRefs().isEmpty());

        Backend.shared().answerHistory(phone.id, true);
        rt.engine.pass(now);
        // The first pass after accepting reads only part of the history: 299 of the 300 items.
        assertTrue(reshown().contains("Bringing in the last 45 days: 99% read, 299 work items found so far."));
        rt.engine.pass(now);
        assertTrue(reshown().contains("The last 45 days were read on "));
        // 300 is 299 texts plus the 20-day call.
        assertTrue(shown().contains(" (300 work items found)."));
        assertEquals(in45, historyRefs());

        click("Bring in a longer stretch");
        // The backend only takes 90 over 45 because it is the longer stretch.
        bringIn(90);
        rt.engine.pass(now);
        // Nothing older is read until the new request is accepted.
        assertEquals(in45, historyRefs());
        Backend.shared().answerHistory(phone.id, true);
        rt.engine.pass(now);
        in45.addAll(older);
        assertEquals(in45, historyRefs());
        assertTrue(reshown().contains("The last 90 days were read on "));
        // 302 adds the 60-day text and the 70-day call; the 120-day text and the personal items
        // stay out.
        assertTrue(shown().contains(" (302 work items found)."));
    }

    @Test
    public void refusedSaysSoAndNewFilingGoesOn() throws Exception {
        bringIn(45);
        rt.engine.pass(now);
        Backend.shared().answerHistory(phone.id, false);
        rt.engine.pass(now);
        String late = add(false, WORK, 0);
        rt.engine.pass(now);
        assertTrue(reshown().contains("Dracari did not accept bringing in earlier texts and calls ("));
        assertTrue(historyRefs().isEmpty());
        // New texts are still filed after history is refused.
        assertTrue(phone.items.toString().contains("\"" + late + "\""));
    }

    @Test
    public void stopEndsARunningRead() throws Exception {
        bringIn(45);
        rt.engine.pass(now);
        Backend.shared().answerHistory(phone.id, true);
        rt.engine.pass(now);
        reshown();
        click("Stop");
        rt.engine.pass(now);
        // What the first pass sent stays; Stop keeps the rest from coming in.
        assertEquals(299, historyRefs().size());
        assertFalse(rt.history.running());
        assertTrue(reshown().contains("Not brought in."));
    }

    @Test
    public void notNowThenBringInEarlierLater() throws Exception {
        click("Not now");
        assertTrue(shown().contains("Not brought in."));
        click("Bring in earlier texts and calls");
        screen.pause().resume();
        assertTrue(shown().contains("Bring in earlier work texts and calls?"));
        bringIn(45);
    }

    @Test
    public void unreadableTextsStartNothing() throws Exception {
        // Without READ_SMS the choice is not recorded and no request reaches the backend.
        shadowOf(CaptureHost.app()).denyPermissions(Manifest.permission.READ_SMS);
        click("Bring them in");
        CaptureHost.waitFor(() -> shown().contains("Texts and call history are not readable yet"));
        assertTrue(shown().contains("Texts and call history are not readable yet"));
        assertFalse(rt.history.choiceMade());
        rt.engine.pass(now);
        assertNull(phone.historyStatus);
    }
}
