package com.zallarix.app.capture;

import static com.zallarix.app.capture.CaptureHost.app;
import static org.junit.Assert.*;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zallarix.app.R;
import com.zallarix.app.stubs.Backend;
import com.zallarix.app.stubs.PhoneData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private static final String TYPE = "com.zallarix.app.contacts";
    /**
     * n is +1555 followed by 7 digits, from 1000000 to 9999999; tests append one digit per number,
     * e.g. +15552345678 plus "1".
     */
    private final String id = "p" + System.nanoTime(), n = "+1555" + (System.nanoTime() % 9000000 + 1000000);
    private Backend be;
    private ContentResolver cr;

    @Before public void setUp() throws Exception {
        be = Backend.shared();
        cr = PhoneData.install().getContext().getContentResolver();
    }

    private TreeSet<String> book() {
        TreeSet<String> out = new TreeSet<>();
        // LIKE id + "_" matches this test's id plus exactly one character, so only people a, b…
        // from this test count; stripping the id gives rows like "a:Ann".
        try (Cursor c = cr.query(Uri.parse("content://com.android.contacts/data"), new String[]{"sourceid", "data1"},
                "account_type=? AND account_name='Dracari' AND sourceid LIKE ?", new String[]{TYPE, id + "_"}, null)) {
            while (c.moveToNext()) out.add(c.getString(0).replace(id, "") + ":" + c.getString(1));
        }
        return out;
    }

    static TreeSet<String> set(String... s) { return new TreeSet<>(Arrays.asList(s)); }

    private ServiceController<CaptureService> serve() {
        CaptureService.start(app());
        return CaptureHost.runStartedService();
    }

    static boolean click(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private PhoneCaptureClient.Person p(String pid, String name, String company, String... numbers) {
        var p = new PhoneCaptureClient.Person();
        p.id = id + pid; p.name = name; p.company = company; p.numbers.addAll(Arrays.asList(numbers));
        return p;
    }

    @Test public void listFollowsPeopleUntilTakenOff() throws Exception {
        String a = "android.accounts.AccountAuthenticator";
        // 128 is PackageManager.GET_META_DATA, needed for the metaData read below.
        var auth = app().getPackageManager().queryIntentServices(new Intent(a).setPackage(app().getPackageName()),
            128).get(0).serviceInfo;
        assertEquals(DracariAuthenticatorService.class.getName(), auth.name);
        assertEquals(R.xml.dracari_authenticator, auth.metaData.getInt(a));
        var rt = CaptureHost.setUpPhone(Use.WORK_AND_PERSONAL);
        be.putPerson(id + "a", "Ann", "Acme", n + "1");
        be.putPerson(id + "b", "Bo Ray", null, n + "2", n + "3");
        var s = serve();
        // The SMS read mark is set once the first pass has run, and that pass has written the
        // contact list.
        CaptureHost.waitFor(() -> rt.settings.mark(CaptureItem.SMS) >= 0);
        assertEquals("Dracari", AccountManager.get(app()).getAccountsByType(TYPE)[0].name);
        assertEquals(set("a:Ann", "a:Acme", "a:" + n + "1", "b:Bo Ray", "b:" + n + "2", "b:" + n + "3"), book());
        ContentValues v = new ContentValues();
        v.put("address", n + "3");
        v.put("date", System.currentTimeMillis());
        // A text from Bo's second number counts as work because that number came from the list.
        cr.insert(Uri.parse("content://sms/inbox"), v);
        var ph = be.phone(rt.settings.phoneId());
        CaptureHost.waitFor(() -> ph.items.size() == 1);
        assertEquals(n + "3", ph.items.get(0).getString("number"));
        CaptureHost.destroy(s);
        // These changes are made while filing is stopped; the new process's first run has to pick
        // them up.
        be.putPerson(id + "a", "Ann Park", "Acme", n + "4");
        be.removePerson(id + "b");
        var rt2 = CaptureHost.newProcess();
        s = serve();
        // The book shrinks to 3 rows: Bo removed, and Ann's name and number replaced.
        CaptureHost.waitFor(() -> book().size() == 3);
        assertEquals(set("a:Ann Park", "a:Acme", "a:" + n + "4"), book());
        CaptureHost.destroy(s);
        be.removePerson(id + "a");
        // Taking the phone off empties both the contact list and the work numbers.
        assertTrue(click(Robolectric.buildActivity(CaptureSetupActivity.class).setup().get()
            .getWindow().getDecorView(), "Take this phone off Dracari"));
        CaptureHost.waitFor(() -> !rt2.workList.isWork(n + "4"));
        assertTrue(rt2.contacts.all().isEmpty());
    }

    @Test public void syncWritesChangesNumbersAreWork() throws Exception {
        var rt = CaptureHost.newProcess();
        var sync = new ContactSync(rt.contacts, rt.workList);
        // sync returns how many people it wrote or removed: both are new here, so 2.
        assertEquals(2, sync.sync(Arrays.asList(p("a", "Ann", "", n + "1", n + "2"), p("b", "Bo", "Co", n + "3"))));
        // An empty versus null company and a different number order are not changes, so 0.
        assertEquals(0, sync.sync(Arrays.asList(p("a", "Ann", null, n + "2", n + "1"), p("b", "Bo", "Co", n + "3"))));
        // e.g. +15552345675 becomes +1 (555) 2345675.
        String written = (n + "5").replace("+1555", "+1 (555) "); // the CRM's own way; filing compares E.164
        // 2 means Bo rewritten with his new number, plus Ann removed.
        assertEquals(2, sync.sync(Arrays.asList(p("b", "Bo", "Co", written))));
        assertEquals(set("b:Bo", "b:Co", "b:" + written), book());
        assertFalse(rt.workList.isWork(n + "3"));
        // The formatted number is still matched by its E.164 form, and Bo's old number is no
        // longer work.
        assertTrue(rt.workList.isWork(n + "5"));
    }

    @Test public void listIsTheAccountsLiveRows() {
        var c = new AndroidDracariContacts(app());
        c.ensureAccount();
        // A second call must not add a second account.
        c.ensureAccount();
        assertEquals(1, AccountManager.get(app()).getAccountsByType(TYPE).length);
        ContentValues v = new ContentValues();
        v.put("sourceid", id + "a");
        // This raw contact belongs to no account; deleteAll must leave it.
        Uri raw = Uri.parse("content://com.android.contacts/raw_contacts"), other = cr.insert(raw, v);
        c.upsert(p("a", "Ann", null, n + "1"));
        c.upsert(p("b", "Bo", null, n + "2"));
        // Removing Bo's row outside the class: all() reads the live rows, so he is gone.
        cr.delete(raw, "sourceid=?", new String[]{id + "b"});
        assertEquals(set(id + "a"), c.all().keySet());
        c.deleteAll();
        assertTrue(c.all().isEmpty());
        try (android.database.Cursor o = cr.query(other, null, null, null, null)) { assertEquals(1, o.getCount()); }
    }
}
