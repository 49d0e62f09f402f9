package com.zallarix.app.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallarix.app.stubs.Backend;
import com.zallarix.app.stubs.PhoneData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
    private final Backend backend;
    private CaptureRuntime rt;
    private CaptureSetupActivity a;

    /**
     * Getting the shared server here starts it before any test's app code reaches it.
     */
    public SetupScreenTest() throws Exception { backend = Backend.shared(); }

    @Before
    public void fresh() throws Exception {
        // A new process and no session token, so each test starts with no phone added.
        rt = CaptureHost.newProcess();
        SessionToken.clear();
    }

    private void open() {
        a = Robolectric.buildActivity(CaptureSetupActivity.class).setup().get();
    }

    /**
     * Every TextView whose text starts with the given words, depth first.
     */
    private List<TextView> views(String start) {
        List<TextView> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), start, out);
        return out;
    }

    private static void collect(View v, String start, List<TextView> out) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), start, out);
    }

    private boolean shows(String s) { return !views(s).isEmpty(); }

    private void click(String label) {
        views(label).get(0).performClick();
        // Idling the main looper runs what the click posted before the next check.
        shadowOf(a.getMainLooper()).idle();
    }

    private void await(String s) throws InterruptedException {
        CaptureHost.waitFor(() -> shows(s));
        assertTrue(s, shows(s));
    }

    /**
     * Answers the last permission request with the same result for every permission.
     */
    private void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        int[] res = new int[r.requestedPermissions.length];
        Arrays.fill(res, result);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res);
    }

    private static CaptureItem text(String ref, String e164) {
        CaptureItem it = new CaptureItem();
        it.ref = ref;
        it.kind = CaptureItem.SMS;
        it.atMillis = System.currentTimeMillis();
        it.e164 = e164;
        it.direction = "in";
        return it;
    }

    @Test
    public void setUpFromAddToStatus() throws Exception {
        // A new user each run, since the shared backend keeps state between tests.
        String user = "u" + System.nanoTime();
        SessionToken.set(backend.issueSession(user), System.currentTimeMillis());
        // Two SIMs, in slots 0 and 1; their roles are expected in that order in the sent settings.
        shadowOf(CaptureHost.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo()));
        a = Robolectric.buildActivity(CaptureSetupActivity.class).setup().recreate().get(); // turned on its side
        click("Add this phone");
        await("How is this phone used?");
        String id = rt.settings.phoneId();
        assertEquals(user, backend.phone(id).user);
        click("Next");
        // Next without a choice only asks for one.
        assertTrue(shows("Choose one to go on."));
        click("Work and personal");
        click("Next");
        click("Allow");
        // With a rationale to show, a denial leaves Android free to ask again.
        for (String p : CaptureMode.permissionsFor(CaptureMode.current(), 35))
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(shows("Some of these are still off."));
        assertFalse(shows("Android will not ask again."));
        // No rationale for the first permission now marks it as refused for good, which brings up
        // the restricted-settings help.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(
            CaptureMode.permissionsFor(CaptureMode.current(), 35).get(0), false);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(shows(RestrictedSettingsHelp.forBlocked(true, 35)));
        CaptureHost.grantAll();
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        click("Next");
        assertTrue(shows("Say whether each SIM is for work or personal."));
        click("Work");
        // The second "Personal" button belongs to the second SIM.
        views("Personal").get(1).performClick();
        click("Next");
        // Drains earlier starts so the check after Finish sees only the one Finish makes.
        while (shadowOf(CaptureHost.app()).getNextStartedService() != null) { }
        click("Finish");
        await("Chat features (RCS)");
        JSONArray sims = backend.phone(id).settings.getJSONArray("sims");
        assertEquals("work_and_personal", backend.phone(id).settings.getString("use"));
        assertEquals("work", sims.getJSONObject(0).getString("role"));
        assertEquals("personal", sims.getJSONObject(1).getString("role"));
        assertEquals(CaptureService.class.getName(),
            shadowOf(CaptureHost.app()).getNextStartedService().getComponent().getClassName());
        click("I turned them off");
        assertTrue(rt.settings.rcsConfirmedOffAt() > 0);
        click("Not now");
        assertTrue(shows("Dracari files this phone's work texts and calls in the background."));
        assertTrue(shows("Permissions: all allowed."));
    }

    private void addWith(String token, String sentence) throws InterruptedException {
        SessionToken.set(token, System.currentTimeMillis());
        click("Add this phone");
        // Also waits until the token is taken, so the next attempt does not pick up this one.
        CaptureHost.waitFor(() -> shows(sentence) && SessionToken.take(System.currentTimeMillis()) == null);
        assertTrue(sentence, shows(sentence));
    }

    @Test
    public void addingFailsWithOnePlainSentence() throws Exception {
        String user = "u" + System.nanoTime();
        // An 11-minute-old token is expected to count as stale, so adding stops before any
        // request.
        SessionToken.set(backend.issueSession(user), System.currentTimeMillis() - 11 * 60_000L);
        open();
        click("Add this phone");
        assertTrue(shows("Open Dracari, sign in, and start again from the Phone page."));
        backend.refuseEnrol(user);
        addWith(backend.issueSession(user), EnrolMessages.REFUSED);
        // A different user, so the refusal above does not apply.
        String ended = backend.issueSession("v" + user);
        backend.endSession(ended);
        addWith(ended, EnrolMessages.SESSION_ENDED);
        // The backend closes connections unanswered, giving the no-connection sentence; finally
        // ends this for later tests.
        backend.dropFor(10_000);
        try {
            addWith(backend.issueSession("w" + user), EnrolMessages.NO_CONNECTION);
        } finally {
            backend.dropFor(0);
        }
        // None of the failed attempts may leave a phone added.
        assertFalse(rt.settings.phoneAdded());
    }

    @Test
    public void laterLeavesChatFeaturesOpen() throws Exception {
        rt = CaptureHost.setUpPhone(Use.WORK_ONLY);
        open();
        click("Later");
        assertTrue(shows("Bring in earlier work texts and calls?"));
        // Later records no confirmation, so the chat-features step stays open.
        assertEquals(0, rt.settings.rcsConfirmedOffAt());
    }

    @Test
    public void waitingNumbersAreAnsweredWorkOrPersonal() throws Exception {
        rt = CaptureHost.setUpPhone(Use.WORK_AND_PERSONAL);
        // Skipping the chat-features and history steps leaves the waiting numbers on screen.
        rt.settings.setRcsConfirmedOffAt(1);
        rt.history.decline();
        rt.queue.addHeld(text("sms:1", "+15550001111"), "+15550001111", 1);
        rt.queue.addHeld(text("sms:2", "+15550002222"), "+15550002222", 1);
        open();
        assertTrue(shows("+15550001111, 1 item waiting"));
        click("Work");
        // A work answer moves the held item to ready; a personal answer drops it, so ready stays
        // at 1.
        CaptureHost.waitFor(() -> rt.queue.counts().ready == 1);
        click("Personal");
        CaptureHost.waitFor(() -> rt.queue.counts().held == 0);
        assertEquals(1, rt.queue.counts().ready);
        assertTrue(rt.workList.isWork("+15550001111"));
        assertTrue(rt.workList.isPersonal("+15550002222"));
        assertFalse(shows("Waiting for your answer"));
    }

    @Test
    public void takingThePhoneOffForgetsItWithOrWithoutTheBackend() throws Exception {
        PhoneData.install();
        // Once with the backend reachable and once with it down; local data must be forgotten
        // either way.
        for (boolean down : new boolean[]{false, true}) {
            rt = CaptureHost.setUpPhone(Use.WORK_AND_PERSONAL);
            String id = rt.settings.phoneId();
            PhoneCaptureClient.Person p = new PhoneCaptureClient.Person();
            p.id = "p1";
            p.numbers.add("+15550003333");
            rt.contacts.upsert(p);
            rt.workList.mark("+15550003333", true);
            rt.queue.addHeld(text("sms:3", "+15550004444"), "+15550004444", 1);
            assertEquals(1, rt.contacts.all().size());
            rt.history.decline();
            backend.dropFor(down ? 10_000 : 0);
            try {
                open();
                click("Take this phone off Dracari");
                await(down ? "This phone is no longer filing texts and calls here. Dracari could not be reached"
                    : "This phone is no longer filing texts and calls. The Dracari contact list has been removed.");
            } finally {
                backend.dropFor(0);
            }
            // Only while the backend is down does the phone stay on it.
            assertEquals(down, backend.phone(id) != null);
            assertFalse(rt.settings.phoneAdded());
            assertTrue(rt.contacts.all().isEmpty());
            assertFalse(rt.workList.isWork("+15550003333"));
            assertEquals(0, rt.queue.counts().held);
            assertFalse(rt.history.choiceMade());
            assertTrue(shows("Add this phone"));
        }
    }
}
