package com.zallarix.app.capture;

import static com.zallarix.app.capture.CaptureHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zallarix.app.stubs.Backend;
import com.zallarix.app.stubs.PhoneData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilingTest {
    private Backend be;
    private PhoneData pd;
    private CaptureRuntime rt;
    private ServiceController<CaptureService> svc;
    /**
     * t0 is one minute back, so items dated from t0 onward are already in the past.
     */
    private final long t0 = System.currentTimeMillis() - 60_000;

    @Before public void setUp() throws Exception { be = Backend.shared(); pd = PhoneData.install(); }

    /**
     * The backend is restored even when a test fails, and the service is destroyed so its worker
     * does not outlive the test.
     */
    @After public void tearDown() throws Exception { be.dropFor(0); if (svc != null) destroy(svc); }

    /**
     * +1415 followed by 7 digits, from 1000000 to 9999999.
     */
    static String num() { return "+1415" + (1000000 + System.nanoTime() % 9000000); }

    static Uri put(String uri, Object... kv) {
        ContentValues v = new ContentValues();
        // Every value is stored as a string.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return app().getContentResolver().insert(Uri.parse(uri), v);
    }

    static void sms(String from, long at, int sub) {
        put("content://sms/inbox", "address", from, "date", at, "body", "hi", "sub_id", sub);
    }

    static void call(String from, long at) {
        put("content://call_log/calls", "number", from, "date", at, "duration", 30, "type", 1);
    }

    /** What reached the backend from this phone, as kind:number. */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        // The items are read while holding the backend's monitor, as the filing worker can add to
        // them meanwhile.
        synchronized (be) {
            for (JSONObject o : be.phone(rt.settings.phoneId()).items)
                out.add(o.optString("kind") + ":" + o.optString("number"));
        }
        return out;
    }

    /** Filing runs (started at boot) and its first pass has set the read marks. */
    private void filing() throws Exception {
        // The boot broadcast is what starts filing here.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        restartChecked();
        svc = runStartedService();
        waitFor(() -> rt.settings.mark("call") >= 0);
    }

    static View find(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    static String screen(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            s.append(screen(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static void click(Activity a, String label) { find(a.getWindow().getDecorView(), label).performClick(); }

    static Notification asked(String e164) {
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).contains(e164)) return n;
        return null;
    }

    @Test public void finishFilesWorkTextCallAndPicture() throws Exception {
        String work = num();
        be.putPerson("p" + work, "Ann", "Acme", work);
        rt = setUpPhone(Use.WORK_AND_PERSONAL);
        // Setup is marked unfinished again, so that Finish is what starts filing.
        rt.settings.setSetupDone(0);
        Activity a = Robolectric.buildActivity(CaptureSetupActivity.class).setup().get();
        restartChecked();
        // Opening the screen already asks for a start. With set-up unfinished that service stops
        // itself, and its start is cleared so the one run next is Finish's.
        ServiceController<CaptureService> early = runStartedService(); // the screen's restart, before Finish
        waitFor(() -> shadowOf(early.get()).isStoppedBySelf());
        assertTrue(shadowOf(early.get()).isStoppedBySelf());
        destroy(early);
        shadowOf(app()).clearStartedServices();
        click(a, "Finish");
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        svc = runStartedService();
        waitFor(() -> rt.settings.mark("call") >= 0);

        sms(work, t0, 1);
        call(work, t0 + 1000);
        // MMS dates are in seconds, unlike texts and calls: t0 + 3000 ms becomes (t0 + 3000) /
        // 1000.
        long mms = ContentUris.parseId(put("content://mms/inbox", "date", (t0 + 3000) / 1000));
        put("content://mms/" + mms + "/addr", "address", work, "type", 137);
        String pic = "pic" + System.nanoTime() + ".jpg";
        pd.addMmsPart(mms, "image/jpeg", pic, null, new byte[]{1, 2, 3});
        // waiting() reaching 0 means the picture's part has gone up too, not only the three items.
        waitFor(() -> sent().size() == 3 && rt.queue.waiting() == 0);
        // The order follows the dates: text at t0, call at t0 + 1 s, picture at t0 + 3 s.
        assertEquals(List.of("sms:" + work, "call:" + work, "mms:" + work), sent());
        assertArrayEquals(new byte[]{1, 2, 3}, be.part("mms:" + mms, pic));

        click(a, "Later");
        click(a, "Not now");
        String s = screen(a.getWindow().getDecorView());
        assertFalse(s, s.contains("filed: nothing yet"));
        assertTrue(s, s.contains("Waiting to go up: 0\n"));
    }

    @Test public void unknownNumbersAreAskedAndAnswered() throws Exception {
        rt = setUpPhone(Use.WORK_AND_PERSONAL);
        filing();
        String[] n = {num(), num(), num(), num()};
        for (int i = 0; i < 4; i++) sms(n[i], t0 + i, 1);
        waitFor(() -> rt.queue.counts().held == 4);
        // The first action files n[0] as work; the second keeps n[1] personal.
        asked(n[0]).actions[0].actionIntent.send();
        asked(n[1]).actions[1].actionIntent.send();
        waitFor(() -> rt.queue.counts().held == 2 && shadowOf(app()).peekNextStartedService() != null);
        assertNotNull(shadowOf(app()).getNextStartedService());
        // The answer asks for a service start; it is delivered by hand to the running service.
        svc.startCommand(0, 2);
        waitFor(() -> sent().size() == 1);
        assertNull(asked(n[0]));

        Activity a = Robolectric.buildActivity(CaptureSetupActivity.class).setup().get();
        // Each screen asks about one held number: n[2] is answered Work, then n[3] Personal.
        click(a, "Work");
        waitFor(() -> rt.queue.counts().held == 1);
        click(Robolectric.buildActivity(CaptureSetupActivity.class).setup().get(), "Personal");
        waitFor(() -> rt.queue.counts().held == 0);
        svc.startCommand(0, 3);
        waitFor(() -> sent().size() == 2);
        assertEquals(List.of("sms:" + n[0], "sms:" + n[2]), sent());
    }

    @Test public void sortingKeepsPersonalOnThePhone() throws Exception {
        String work = num(), mine = num(), unknown = num(), any = num();
        rt = setUpPhone(Use.WORK_AND_PERSONAL);
        // Texts on SIM 2 stay personal even from a work number.
        rt.setup.nameSim(2, Role.PERSONAL);
        rt.engine.decide(work, true);
        rt.engine.decide(mine, false);
        // Without notification permission, unknown numbers are held but not asked.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        rt.engine.pass(t0);
        sms(work, t0, 2);
        sms(work, t0 + 1, 1);
        sms(mine, t0 + 2, 1);
        sms(unknown, t0 + 3, 1);
        rt.engine.pass(t0);
        assertEquals(List.of("sms:" + work), sent());
        assertEquals(1, rt.queue.counts().held);
        assertNull(asked(unknown));
        grantAll();
        rt.engine.pass(t0);
        assertNotNull(asked(unknown));
        app().getSystemService(NotificationManager.class).cancelAll();
        // After the question is dismissed, a later pass does not ask again.
        rt.engine.pass(t0);
        assertNull(asked(unknown));

        // Under WORK_ONLY every number is work, but SIM 2 is still personal, so only the SIM 1
        // text goes up.
        rt.setup.chooseUse(Use.WORK_ONLY);
        sms(any, t0 + 4, 1);
        sms(any, t0 + 5, 2);
        long late = ContentUris.parseId(put("content://mms/inbox", "date", (t0 + 6000) / 1000));
        // A picture message without addresses is not filed yet, and the next pass files it.
        rt.engine.pass(t0); // the picture message's addresses are not written yet
        put("content://mms/" + late + "/addr", "address", any, "type", 137);
        rt.engine.pass(t0);
        assertEquals(List.of("sms:" + work, "sms:" + any, "mms:" + any), sent());
    }

    @Test public void itemsWaitWhileBackendIsDownAndSurviveARestart() throws Exception {
        String w = num();
        rt = setUpPhone(Use.WORK_ONLY);
        filing();
        // The backend refuses for 60 s; items wait in the queue, and the running notification
        // counts them.
        be.dropFor(60_000);
        sms(w, t0 + 2000, 1);
        call(w, t0 + 1000);
        waitFor(() -> running().contains("2 waiting to go up"));
        assertTrue(running(), running().contains("2 waiting to go up"));
        destroy(svc);
        svc = null;
        be.dropFor(0);
        rt = newProcess();
        filing();
        waitFor(() -> sent().size() == 2);
        // After the restart the waiting items go up in date order: the call (t0 + 1 s) before the
        // text (t0 + 2 s).
        assertEquals(List.of("call:" + w, "sms:" + w), sent());
    }

    private static String running() {
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (CaptureNotifications.CHANNEL_RUNNING.equals(n.getChannelId()))
                return String.valueOf(n.extras.get(Notification.EXTRA_TEXT));
        // Empty when no running notification is showing.
        return "";
    }
}
