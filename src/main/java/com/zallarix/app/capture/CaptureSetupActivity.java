/*
 * Runs phone set-up as one scrolling column that render() clears and rebuilds after every change.
 * firstStep() works out the current step from stored settings, permission grants, SIM roles and
 * the history choice, in a fixed order. Each action therefore saves its answer and then calls
 * firstStep() and render() again. Enrolment, removal, uploads and engine calls run on plain
 * threads and post back through the main-looper Handler before touching any view. Once nothing is
 * missing, the status view shows filing state, queue counts, permissions, battery, call reading,
 * history progress and the chat-features check, with the removal button below.
 */
package com.zallarix.app.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallarix.app.BuildConfig;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The phone set-up screen.
 * <p>
 * It is a list of steps shown one at a time, then the status screen: which SIM is
 * for work, which permissions are allowed, whether battery is unrestricted, what
 * has been sent lately, and the chat-features check. The step list is recomputed
 * from the settings on every resume, so it always shows what is, not what was.
 */
public class CaptureSetupActivity extends Activity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * carrying a different code.
     */
    private static final int REQ = 301;

    /**
     * Declared in the same order as the checks in firstStep; DONE has no case of its own and falls
     * to the status view in render's default branch.
     */
    private enum Step { ADD, USE, PERMISSIONS, SIMS, BATTERY, RCS, HISTORY, DONE }

    /**
     * Shared runtime holding settings, engine, queue, client, SIMs and history; stays null when
     * onCreate finished early on an unsupported phone.
     */
    private CaptureRuntime rt;
    /**
     * Vertical container inside the ScrollView; every render removes all its children and adds the
     * whole screen again.
     */
    private LinearLayout box;
    /**
     * One sentence shown under the title on each render until an action sets it back to null.
     */
    private String message;
    /**
     * Mostly recomputed by firstStep; only removal and the two history buttons in the status view
     * set it directly.
     */
    private Step step;
    private boolean rcsSeen;  // they chose "later" this pass, so do not ask again now
    /**
     * Selected history span in days, kept across renders so a rebuild of the history step keeps
     * the choice; 45 matches the choice marked recommended.
     */
    private int historyDays = 45;
    // Shown under the permission sentence once the OS has blocked it entirely.
    private String restrictedHelp;
    /**
     * Worker threads post their results here, since views may only be changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!CaptureConfig.supported()) {
            // Unsupported phones leave this screen at once.
            finish();
            return;
        }
        rt = CaptureRuntime.get(this);
        ScrollView sv = new ScrollView(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        box.setPadding(pad, dp(32), pad, pad);
        sv.addView(box);
        setContentView(sv);
        // The step is worked out before the first render, so a phone already part-way through
        // set-up opens at its first unmet step.
        step = firstStep();
        render();
    }

    @Override
    protected void onDestroy() {
        // The admin session must not outlive the screen that asked for it; a screen rebuilt for a
        // turn or a theme change is still that screen.
        if (!isChangingConfigurations()) SessionToken.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, before the step is recomputed.
        CaptureRestart.onForeground(this, CaptureRestart.Moment.SETUP_SCREEN);
        // Both stay null when onCreate called finish() on an unsupported phone, so nothing is
        // rendered then.
        if (rt != null && box != null) {
            step = firstStep();
            render();
        }
    }

    private int dp(int v) {
        // Converts density-independent units to pixels, rounded; at density 2.75, dp(20) is 55.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first unmet condition in this order, so a permission revoked after set-up sends
     * the screen back to PERMISSIONS on the next resume, even though setupDone is already true.
     */
    private Step firstStep() {
        if (!rt.settings.phoneAdded()) return Step.ADD;
        if (rt.settings.use() == null) return Step.USE;
        if (!permissionsGranted()) return Step.PERMISSIONS;
        // The check runs against the SIMs active right now, so a newly inserted SIM with no role
        // brings this step back.
        if (!rt.setup.missing(rt.sims.active()).isEmpty()) return Step.SIMS;
        if (!rt.settings.setupDone()) return Step.BATTERY;
        // Asked only while no confirmation time is stored (0) and not skipped in this pass;
        // rcsSeen lives only in this instance, so a fresh screen asks again.
        if (!rcsSeen && rt.settings.rcsConfirmedOffAt() == 0) return Step.RCS;
        if (!rt.history.choiceMade()) return Step.HISTORY;
        return Step.DONE;
    }

    private List<String> permissionList() {
        // The list depends on the current capture mode and the running SDK level, and is copied
        // into a new list.
        return new ArrayList<>(CaptureMode.permissionsFor(CaptureMode.current(), Build.VERSION.SDK_INT));
    }

    private boolean permissionsGranted() {
        // A single missing permission is enough to fail the whole check.
        for (String p : permissionList())
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Size is passed to setTextSize without a unit, so it is in scaled pixels.
     */
    private TextView text(String s, int size, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    private Button button(String label, View.OnClickListener l) {
        Button bt = new Button(this);
        bt.setText(label);
        // Keeps labels as written instead of the theme's upper-casing.
        bt.setAllCaps(false);
        bt.setOnClickListener(l);
        return bt;
    }

    private void render() {
        box.removeAllViews();
        box.addView(text("Phone set-up", 22, true));
        String notice = CaptureMode.notice(CaptureMode.current());
        // Modes with no notice add nothing here.
        if (notice != null) box.addView(text(notice, 15, true));
        if (message != null) box.addView(text(message, 15, false));
        // A filing phone always shows what it is waiting on first: a number that
        // cannot be matched never files anything until they say what it is, and
        // that must not be hidden behind whichever step comes next in the list.
        if (rt.settings.phoneAdded()) renderWaiting();
        switch (step) {
            case ADD: renderAdd(); break;
            case USE: renderUse(); break;
            case PERMISSIONS: renderPermissions(); break;
            case SIMS: renderSims(); break;
            case BATTERY: renderBattery(); break;
            case RCS: renderRcs(true); break;
            case HISTORY: renderHistory(); break;
            default: renderStatus(); break;
        }
        // The way off is always reachable, never buried inside the phone's own
        // settings.
        if (rt.settings.phoneAdded())
            box.addView(button("Take this phone off Dracari", v -> {
                // Stop filing before the removal runs.
                CaptureService.stop(this);
                // Removal talks to the server, so it runs off the main thread; told reports
                // whether the server was reached.
                new Thread(() -> {
                    boolean told = PhoneRemoval.run(rt.client, rt.settings, rt.contacts,
                            rt.workList, rt.queue);
                    main.post(() -> {
                        // Both outcomes send the screen back to ADD; only the sentence differs.
                        message = told
                                ? "This phone is no longer filing texts and calls. The Dracari contact list has been removed."
                                : "This phone is no longer filing texts and calls here. Dracari could not be reached, so ask your admin to switch the phone off there too.";
                        step = Step.ADD;
                        render();
                    });
                }).start();
            }));
    }

    /**
     * One row per number waiting for an answer, with Work and Personal.
     */
    private void renderWaiting() {
        // Nothing is drawn, not even the heading, when no number is waiting.
        List<CaptureEngine.Waiting> waiting = rt.engine.waitingNumbers();
        if (waiting.isEmpty()) return;
        box.addView(text("Waiting for your answer", 18, true));
        box.addView(text("Is this a work number? Work files its texts and calls in Dracari. Personal keeps them private.", 15, false));
        for (CaptureEngine.Waiting w : waiting) {
            // One item reads "1 item waiting"; three read "3 items waiting".
            box.addView(text(w.e164
                    + (w.items == 1 ? ", 1 item waiting" : ", " + w.items + " items waiting"),
                    16, false));
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(button("Work", v -> answer(w.e164, true)));
            row.addView(button("Personal", v -> answer(w.e164, false)));
            box.addView(row);
        }
    }

    /**
     * The decision runs off the main thread, and a RuntimeException from it is swallowed so the
     * screen is still rebuilt. A Work answer starts capture unless the key is off. The message is
     * then set from keyOff alone, which also clears any earlier message.
     */
    private void answer(String e164, boolean work) {
        new Thread(() -> {
            try {
                rt.engine.decide(e164, work);
                if (work && !rt.settings.keyOff()) CaptureService.start(this);
            } catch (RuntimeException ignored) {}
            main.post(() -> {
                message = rt.settings.keyOff()
                        ? "This phone was switched off in Dracari. Ask your admin, or add the phone again." : null;
                render();
            });
        }).start();
    }

    private void renderAdd() {
        box.addView(text("Dracari files this phone's work texts and calls on the right client in the background. Anything personal is sorted out on the phone and never leaves it.", 16, false));
        box.addView(button("Add this phone", v -> addPhone()));
    }

    /**
     * Enrols this device with the session token, then moves on to the next step.
     * The token is cleared afterwards, whatever the outcome.
     */
    private void addPhone() {
        // Takes the token handed over by the sign-in flow, passing the current time; a null result
        // means there is no usable token, and nothing is sent.
        String token = SessionToken.take(System.currentTimeMillis());
        if (token == null) {
            message = "Open Dracari, sign in, and start again from the Phone page.";
            render();
            return;
        }
        // Shown while enrolment runs on the worker thread.
        message = "Adding this phone";
        render();
        new Thread(() -> {
            try {
                // ANDROID_ID can come back null; it is then sent as "unknown", like a missing
                // version name.
                String id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String version = "unknown";
                try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
                catch (PackageManager.NameNotFoundException ignored) { }
                // trim drops the edge space when the manufacturer or model string is empty.
                String name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
                PhoneCaptureClient.Enrolled e = rt.client.enrol(token,
                        id == null ? "unknown" : id, name, Build.MODEL, version);
                // Storing the phone id and key is what makes phoneAdded pass in firstStep
                // afterwards.
                rt.setup.phoneEnrolled(e.phoneId, e.key);
                main.post(() -> { message = null; step = firstStep(); render(); });
            } catch (IOException | RuntimeException err) {
                // No error page and no crash toast: one plain sentence says what
                // happened.
                String why = EnrolMessages.of(err);
                main.post(() -> { message = why; render(); });
            } finally {
                // Runs after success and after failure alike, so tapping Add again needs a fresh
                // token from signing in.
                SessionToken.clear();
            }
        }).start();
    }

    private void renderUse() {
        box.addView(text("How is this phone used?", 18, true));
        RadioGroup g = new RadioGroup(this);
        // values holds each choice's wire value. Button ids are 1000 plus the index, so a checked
        // id of 1002 maps back to values[2].
        String[] values = new String[CaptureSetup.USE_CHOICES.length];
        for (int i = 0; i < values.length; i++) {
            String[] c = CaptureSetup.USE_CHOICES[i];
            values[i] = c[0];
            RadioButton rb = new RadioButton(this);
            rb.setId(1000 + i);
            // The second and third entries of each choice become a two-line label.
            rb.setText(c[1] + "\n" + c[2]);
            rb.setPadding(0, dp(8), 0, dp(8));
            g.addView(rb);
        }
        Use cur = rt.settings.use();
        // Pre-selects the stored use, so going back to this step shows the earlier answer.
        if (cur != null)
            for (int i = 0; i < values.length; i++)
                if (values[i].equals(cur.wire)) g.check(1000 + i);
        box.addView(g);
        box.addView(button("Next", v -> {
            int id = g.getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when nothing is checked.
            if (id < 0) { message = "Choose one to go on."; render(); return; }
            rt.setup.chooseUse(Use.fromWire(values[id - 1000]));
            message = null;
            step = firstStep();
            render();
        }));
    }

    private void renderPermissions() {
        box.addView(text("What the app needs", 18, true));
        // Once the OS has blocked a request entirely, asking again does nothing,
        // so the only honest move is to show how to undo it.
        if (restrictedHelp != null) {
            box.addView(text(restrictedHelp, 15, false));
            box.addView(button("Open app settings", v -> startActivity(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())))));
        }
        // The battery sentence is left out here because the battery step shows its own.
        for (String[] p : CaptureSetup.PERMISSION_SENTENCES)
            if (!p[0].equals("battery")) box.addView(text(p[1], 15, false));
        box.addView(button("Allow", v -> {
            List<String> need = new ArrayList<>();
            for (String p : permissionList())
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) need.add(p);
            // Asks only for the permissions still missing, so a partly allowed set does not ask
            // again for the ones already granted.
            requestPermissions(need.toArray(new String[0]), REQ);
        }));
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req != REQ) return;
        if (!permissionsGranted()) {
            message = "Some of these are still off. Capture needs all of them to work.";
            // A denied request the OS will ask about again is a "no"; one it
            // will not ask about has been blocked for good, and only the
            // settings screen can undo that.
            boolean blocked = false;
            // shouldShowRequestPermissionRationale is false after a denial when the system will
            // not show the dialog again. One such denial marks the whole request as blocked, while
            // a plain denial leaves blocked false.
            for (int i = 0; i < perms.length; i++)
                if (results[i] != PackageManager.PERMISSION_GRANTED
                        && !shouldShowRequestPermissionRationale(perms[i])) blocked = true;
            // Recomputed on every denied result, so the help text follows the latest answer.
            restrictedHelp = RestrictedSettingsHelp.forBlocked(blocked, Build.VERSION.SDK_INT);
        } else {
            message = null;
            restrictedHelp = null;
        }
        // Moves on only when every permission is granted; otherwise firstStep returns PERMISSIONS
        // again and the help text appears.
        step = firstStep();
        render();
    }

    private void renderSims() {
        box.addView(text("Which SIM is for work?", 18, true));
        List<SimInfo> sims = rt.sims.active();
        for (SimInfo s : sims) {
            // slot is zero-based, so slot 0 shows as "SIM 1". Carrier and number are added only
            // when they are known.
            String label = "SIM " + (s.slot + 1) + (s.carrier != null ? ", " + s.carrier : "")
                    + (s.number != null ? ", " + s.number : "");
            box.addView(text(label, 16, false));
            RadioGroup g = new RadioGroup(this);
            g.setOrientation(LinearLayout.HORIZONTAL);
            // Every SIM's group reuses ids 2001 and 2002; each listener compares ids only within
            // its own group.
            RadioButton w = new RadioButton(this); w.setId(2001); w.setText("Work");
            RadioButton p = new RadioButton(this); p.setId(2002); p.setText("Personal");
            g.addView(w); g.addView(p);
            Role cur = rt.settings.simRole(s.subscriptionId);
            if (cur == Role.WORK) g.check(2001);
            if (cur == Role.PERSONAL) g.check(2002);
            // Each change is saved at once, so Next only re-checks rather than saving.
            g.setOnCheckedChangeListener((grp, id) ->
                    rt.setup.nameSim(s.subscriptionId, id == 2001 ? Role.WORK : Role.PERSONAL));
            box.addView(g);
        }
        box.addView(button("Next", v -> {
            // Re-reads the active SIMs, so a SIM added while this step is open still has to be
            // named.
            message = rt.setup.missing(rt.sims.active()).isEmpty() ? null
                    : "Say whether each SIM is for work or personal.";
            step = firstStep();
            render();
        }));
    }

    private void renderBattery() {
        box.addView(text(CaptureSetup.PERMISSION_SENTENCES[5][1], 15, false));
        box.addView(text("On a Samsung phone, open Settings, then Apps, then Dracari, then Battery, and choose Unrestricted. Also open Battery and device care, then Battery, then Background usage limits, and make sure Dracari is not in the sleeping apps list.", 15, false));
        box.addView(button("Open battery settings", v -> {
            try {
                // When the direct exemption request cannot be opened and throws, the general
                // battery optimisation list opens instead.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException e) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        }));
        box.addView(button("Finish", v -> finishSetup()));
    }

    private void finishSetup() {
        // The end of set-up is also when the phone sends its settings to the
        // server, and when it starts filing at all.
        message = "Saving";
        render();
        new Thread(() -> {
            // A failed upload here does not stop capture from starting.
            try { rt.client.settings(rt.settings.settingsBody(rt.sims.active())); }
            catch (Exception ignored) {}
            // Once this is stored, firstStep passes BATTERY and moves on to the chat-features
            // check.
            rt.settings.setSetupDone(System.currentTimeMillis());
            CaptureService.start(this);
            main.post(() -> { message = null; step = firstStep(); render(); });
        }).start();
    }

    private String smsApp() {
        try {
            // A failure to read the default SMS app becomes null, which the RCS check and its
            // buttons handle.
            return Telephony.Sms.getDefaultSmsPackage(this);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * asStep is true inside the step flow, which adds "Later"; the status view passes false and
     * shows no "Later".
     */
    private void renderRcs(boolean asStep) {
        String pkg = smsApp();
        RcsCheck.State s = RcsCheck.state(pkg, rt.settings.rcsConfirmedOffAt());
        box.addView(text("Chat features (RCS)", 18, true));
        // Bold unless the features are confirmed off.
        box.addView(text(RcsCheck.headline(s), 15, s != RcsCheck.State.CONFIRMED_OFF));
        if (s == RcsCheck.State.CONFIRMED_OFF) {
            // Clears the stored time so the check counts as not done. rcsSeen keeps firstStep from
            // raising the step at once, and the rebuild shows the turn-off instructions.
            box.addView(button("They are on again", v -> {
                rt.settings.setRcsConfirmedOffAt(0);
                rcsSeen = true;
                render();
            }));
            return;
        }
        box.addView(text("Your texting app: " + RcsCheck.appName(pkg) + ".", 15, false));
        for (String line : RcsCheck.steps(s)) box.addView(text(line, 15, false));
        box.addView(text("Texts on the work line then go as ordinary texts and picture messages: no typing dots or read receipts, and photos are smaller. Chats people already sent stay in the texting app only.", 14, false));
        // The launch intent is looked up once per render; it is null when no SMS app is known or
        // it has no launcher entry.
        Intent open = pkg == null ? null : getPackageManager().getLaunchIntentForPackage(pkg);
        box.addView(button("Open the texting app", v -> {
            try {
                // Without a launch intent, the app's details page opens instead, using the known
                // package or a fixed default package name.
                if (open != null) startActivity(open);
                else startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + (pkg == null ? "com.google.android.apps.messaging" : pkg))));
            } catch (RuntimeException e) {
                message = "Open your texting app yourself and follow the two steps.";
                render();
            }
        }));
        box.addView(button("I turned them off", v -> {
            rt.settings.setRcsConfirmedOffAt(System.currentTimeMillis());
            rcsSeen = true;
            step = firstStep();
            render();
        }));
        // "Later" only marks this pass as seen, so a new screen instance asks again.
        if (asStep) box.addView(button("Later", v -> {
            rcsSeen = true;
            step = firstStep();
            render();
        }));
    }

    private void renderHistory() {
        box.addView(text("Bring in earlier work texts and calls?", 18, true));
        box.addView(text("Dracari can also file the work texts and calls already on this phone. "
                + "Personal ones are still left out. It runs in the background; you can close the "
                + "app, and it carries on after a restart.", 15, false));
        // When widening, the earlier span sets current and hides shorter choices; otherwise
        // current is 0 and every choice is offered.
        boolean widening = rt.history.canWiden();
        int current = widening ? rt.history.days() : 0;
        if (widening) {
            box.addView(text("The last " + current + " days are already brought in. Choose a longer "
                    + "stretch to bring in the older part too.", 15, false));
            // With 45 days already in and 45 selected, the selection moves to 90 so that a shown
            // button is checked.
            if (historyDays <= current) historyDays = 90;
        }
        RadioGroup g = new RadioGroup(this);
        for (int d : CaptureHistory.DAY_CHOICES) {
            // Spans that do not go beyond what is already brought in are left out.
            if (d <= current) continue;
            RadioButton rb = new RadioButton(this);
            rb.setId(3000 + d);
            String since = DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new Date(System.currentTimeMillis() - d * 24L * 3_600_000L));
            rb.setText("The last " + d + " days (since " + since + ")"
                    + (d == 45 ? ", recommended" : ""));
            rb.setPadding(0, dp(8), 0, dp(8));
            g.addView(rb);
        }
        g.check(3000 + historyDays);
        // Turns the checked id back into days, for example 3090 into 90.
        g.setOnCheckedChangeListener((grp, id) -> historyDays = id - 3000);
        box.addView(g);
        box.addView(button("Bring them in", v -> {
            // The span is copied at tap time, so the worker uses the value shown when the button
            // was pressed.
            int days = historyDays;
            new Thread(() -> {
                // A false result leads to the "not readable yet" sentence, and capture is started
                // only on true.
                boolean ok = widening ? rt.engine.widenHistory(days)
                        : rt.engine.startHistory(days);
                if (ok) CaptureService.start(this);
                main.post(() -> {
                    message = ok ? null
                            : "Texts and call history are not readable yet. Allow them above, then try again.";
                    step = firstStep();
                    render();
                });
            }).start();
        }));
        box.addView(button("Not now", v -> {
            // Declining is stored only for a first choice; when widening, the earlier run's choice
            // stands.
            if (!widening) rt.history.decline();
            step = firstStep();
            render();
        }));
    }

    private static String when(long ms) {
        // Zero or a negative time reads "nothing yet" rather than an epoch date.
        return ms <= 0 ? "nothing yet"
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                DateFormat.SHORT).format(new Date(ms));
    }

    private void renderStatus() {
        CaptureSettings s = rt.settings;
        // The switched-off sentence is shown bold.
        box.addView(text(s.keyOff()
                ? "This phone was switched off in Dracari. Ask your admin, or add the phone again."
                : "Dracari files this phone's work texts and calls in the background. You can close this.", 16, s.keyOff()));
        box.addView(text("Last work text or call filed: " + when(s.lastCaptureAt()), 15, false));
        CaptureQueue.Counts c = rt.queue.counts();
        int waiting = rt.queue.waiting();
        // With 3 waiting and 2 held, this reads "Waiting to go up: 3 (they go up when the phone
        // has a signal). Waiting for your answer: 2".
        box.addView(text("Waiting to go up: " + waiting
                + (waiting == 0 ? "" : " (they go up when the phone has a signal)")
                + (c.held > 0 ? ". Waiting for your answer: " + c.held : ""), 15, false));

        Map<String, Boolean> perms = new AndroidSources.Facts(this, rt.sims).permissions();
        StringBuilder off = new StringBuilder();
        // Each pair maps a permission key from the facts map to the words shown; a key missing
        // from the map counts as not allowed.
        for (String[] n : new String[][]{{"sms", "texts"}, {"call_log", "call history"},
                {"contacts", "contacts"}, {"phone_state", "SIM details"},
                {"notifications", "notifications"}}) {
            Boolean ok = perms.get(n[0]);
            // The first name goes in with no separator, and later ones after ", ".
            if (ok == null || !ok) off.append(off.length() == 0 ? "" : ", ").append(n[1]);
        }
        boolean batt = new AndroidSources.Facts(this, rt.sims).batteryUnrestricted();
        box.addView(text(off.length() == 0 ? "Permissions: all allowed."
                : "Not allowed: " + off + ". Filing needs them.", 15, off.length() > 0));
        box.addView(text(batt ? "Battery: unrestricted."
                : "Battery: restricted. The phone may put Dracari to sleep. On a Samsung phone, open Settings, then Apps, then Dracari, then Battery, and choose Unrestricted. Also open Battery and device care, then Battery, then Background usage limits, and make sure Dracari is not in the sleeping apps list.", 15, !batt));
        // Call reading summary, shown only when this mode captures calls.
        CallStats cs = rt.calls.stats();
        // Hidden when there are no stats or the current mode does not capture calls.
        if (cs != null && CaptureMode.callsIn(CaptureMode.current())) {
            boolean readable = rt.calls.readable();
            // Bold when calls cannot be read or reading has recorded errors.
            box.addView(text(cs.summary(readable) + ".", 14,
                    !readable || cs.errors() > 0));
        }
        box.addView(text("App build " + BuildConfig.VERSION_CODE + ".", 14, false));
        box.addView(text("With no signal, texts and calls wait on the phone and go up in order when it is back. After a restart, filing starts again by itself.", 14, false));
        CaptureHistory h = rt.history;
        box.addView(text("Earlier texts and calls", 18, true));
        // Branch order matters: a run waiting for the server is caught before the progress branch,
        // which would also match while running.
        if (h.running() && h.needsConfirm()) {
            // Waiting on the server to accept: nothing is read yet.
            box.addView(text("The last " + h.days() + " days: waiting for Dracari to accept the request. Nothing is read until it does; it is tried again by itself.", 15, false));
            box.addView(button("Stop", v -> { h.stop(System.currentTimeMillis()); render(); }));
        } else if (h.running()) {
            box.addView(text("Bringing in the last " + h.days() + " days: " + h.percent()
                    + "% read, " + h.queued() + " work items found so far. It carries on by itself.", 15, false));
            box.addView(button("Stop", v -> { h.stop(System.currentTimeMillis()); render(); }));
        } else if (h.refusedAt() > 0) {
            box.addView(text("Dracari did not accept bringing in earlier texts and calls (" + when(h.refusedAt())
                    + "). New texts and calls are still filed. Ask your admin.", 15, true));
        } else if (h.finished()) {
            box.addView(text("The last " + h.days() + " days were read on "
                    + when(h.finishedAt()) + " (" + h.queued() + " work items found).", 15, false));
            // Goes straight to the history step without changing the stored choice; the step then
            // offers only longer spans.
            if (h.canWiden()) box.addView(button("Bring in a longer stretch", v -> {
                step = Step.HISTORY;
                render();
            }));
        } else {
            box.addView(text("Not brought in.", 15, false));
            box.addView(button("Bring in earlier texts and calls", v -> {
                // The stored choice is forgotten before the history step is shown, and the step is
                // set directly rather than through firstStep.
                rt.history.forgetChoice();
                step = Step.HISTORY;
                render();
            }));
        }
        // The status view always ends with the chat-features check, without a "Later" button.
        renderRcs(false);
        Button close = button("Close", v -> finish());
        close.setGravity(Gravity.CENTER);
        box.addView(close);
    }
}
