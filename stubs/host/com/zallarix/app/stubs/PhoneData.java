/*
 * Stand-in for the phone's own data providers (Telephony SMS / MMS, CallLog, ContactsContract),
 * which the host (Robolectric) does not have. One SQLite-backed provider answers under the
 * authorities "sms", "mms", "call_log" and "com.android.contacts" with the real URIs and column
 * names, so the app's readers and AndroidDracariContacts run unchanged in tests and runs.
 */
package com.zallarix.app.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

public class PhoneData extends ContentProvider {

    public static final String AUTHORITIES = "sms;mms;call_log;com.android.contacts";
    private static final List<String> BOXES =
        Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    /** PhoneLookup columns, in the order phoneLookup reads them. */
    private static final List<String> LOOKUP =
        Arrays.asList("_id", "display_name", "number", "type", "label", "normalized_number");
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    private static final String[] SCHEMA = {
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
            + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
            + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT, sub_id INTEGER DEFAULT -1)",
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
            + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
            + " text_only INTEGER DEFAULT 0, m_id TEXT, sub TEXT, ct_t TEXT, m_type INTEGER, sub_id INTEGER DEFAULT -1)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
            + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
            + " address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1,"
            + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, name TEXT,"
            + " is_read INTEGER DEFAULT 0, subscription_component_name TEXT, subscription_id TEXT)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0,"
            + " dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
            + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0,"
            + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
            + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
        "CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT,"
            + " ungrouped_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1,"
            + " UNIQUE (account_name, account_type))",
        "CREATE VIEW view_raw_contacts AS SELECT r.*, (SELECT n.data1 FROM data n WHERE"
            + " n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "') AS display_name FROM raw_contacts r",
        "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
            + " r.account_type AS account_type, r.sourceid AS sourceid, r.deleted AS deleted,"
            + " r.display_name AS display_name FROM data d JOIN view_raw_contacts r ON d.raw_contact_id = r._id",
        "CREATE VIEW view_contacts AS SELECT contact_id AS _id, display_name FROM view_raw_contacts"
            + " WHERE deleted = 0",
        "CREATE TRIGGER pdu_gone AFTER DELETE ON pdu BEGIN DELETE FROM part WHERE mid = old._id;"
            + " DELETE FROM addr WHERE msg_id = old._id; END",
        "CREATE TRIGGER raw_gone AFTER DELETE ON raw_contacts BEGIN"
            + " DELETE FROM data WHERE raw_contact_id = old._id; END",
    };

    /** The last installed provider; its database is closed when the next test installs one. */
    private static PhoneData last;
    private SQLiteDatabase db;

    /** Creates the provider and registers it under all four authorities of the Robolectric host. */
    public static PhoneData install() {
        if (last != null) last.db.close();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITIES;
        PhoneData p = Robolectric.buildContentProvider(PhoneData.class).create(info).get();
        // The controller registers the joined string only; each authority needs its own entry.
        for (String a : AUTHORITIES.split(";")) {
            ShadowContentResolver.registerProviderInternal(a, p);
        }
        return last = p;
    }

    @Override public boolean onCreate() {
        // Name null: an in-memory database, one per provider instance.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                for (String s : SCHEMA) d.execSQL(s);
            }
            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        }.getWritableDatabase();
        return true;
    }

    /** What a Uri addresses: a table, the view queries read, a row filter and insert defaults. */
    private static final class Target {
        final String table, view, base;
        String where;
        final List<String> args = new ArrayList<>();
        final ContentValues defaults = new ContentValues();
        Target(String table, String view, String base) {
            this.table = table;
            this.view = view == null ? table : view;
            this.base = base;
        }
        void filter(String column, String value) {
            where = DatabaseUtils.concatenateWhere(where, column + "=?");
            args.add(value);
            defaults.put(column, value);
        }
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        String first = n > 0 ? s.get(0) : "", last = n > 0 ? s.get(n - 1) : "";
        String box = String.valueOf(BOXES.indexOf(first.equals("drafts") ? "draft" : first));
        Target t;
        switch (uri.getAuthority()) {
            case "sms":
                t = new Target("sms", null, "content://sms");
                if (!box.matches("-1|0")) t.filter("type", box);
                break;
            case "mms":
                if (first.equals("part") || n >= 2 && s.get(1).matches("part|addr")) {
                    boolean addr = n >= 2 && s.get(1).equals("addr");
                    t = new Target(addr ? "addr" : "part", null,
                        addr ? "content://mms/" + first + "/addr" : "content://mms/part");
                    if (!first.equals("part")) t.filter(addr ? "msg_id" : "mid", first);
                } else {
                    t = new Target("pdu", null, "content://mms");
                    if (!box.matches("-1|0")) t.filter("msg_box", box);
                }
                break;
            case "call_log":
                t = new Target("calls", null, "content://call_log/calls");
                break;
            case ContactsContract.AUTHORITY: {
                String base = "content://" + ContactsContract.AUTHORITY + "/" + first;
                if (first.equals("raw_contacts")) t = new Target(first, "view_raw_contacts", base);
                else if (first.equals("data")) t = new Target(first, "view_data", base);
                else if (first.equals("contacts")) t = new Target("view_contacts", null, base);
                else if (first.equals("settings")) t = new Target(first, null, base);
                else throw new IllegalArgumentException("Unknown uri " + uri);
                if (n >= 2 && s.get(1).equals("phones")) t.filter("mimetype", PHONE);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (last.matches("\\d+")) t.filter("_id", last);
        return t;
    }

    private static String[] args(Target t, String[] selectionArgs) {
        String[] own = t.args.toArray(new String[0]);
        if (selectionArgs == null) return own.length == 0 ? null : own;
        return DatabaseUtils.appendSelectionArgs(own, selectionArgs);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        List<String> s = uri.getPathSegments();
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority()) && s.size() == 2
                && s.get(0).equals("phone_lookup")) {
            return phoneLookup(s.get(1), projection);
        }
        Target t = target(uri);
        Cursor c = db.query(t.view, projection, DatabaseUtils.concatenateWhere(t.where, selection),
            args(t, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** PhoneLookup: the live contacts with a phone row matching the number (loose compare). */
    private Cursor phoneLookup(String number, String[] projection) {
        if (projection == null) projection = LOOKUP.toArray(new String[0]);
        MatrixCursor out = new MatrixCursor(projection);
        Set<Long> seen = new LinkedHashSet<>();
        try (Cursor c = db.query("view_data", new String[]{"contact_id", "display_name", "data1", "data2", "data3",
                "data4"}, "mimetype=? AND deleted=0", new String[]{PHONE}, null, null, "_id")) {
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, c.getString(2)) || !seen.add(c.getLong(0))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int k = LOOKUP.indexOf(projection[i]);
                    if (projection[i].equals("contact_id")) k = 0;
                    row[i] = k < 0 ? null : c.getString(k);
                }
                out.addRow(row);
            }
        }
        return out;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues v = new ContentValues(t.defaults);
        v.remove("_id");
        if (values != null) v.putAll(values);
        long id;
        if (t.table.equals("settings")) {
            id = db.insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // An SMS inserted without thread_id keeps it empty in this stub, unlike the phone's
            // provider, which picks or creates the thread from the address.
            id = db.insertOrThrow(t.table, null, v);
        }
        if (id < 0) return null;
        if (t.table.equals("raw_contacts")) {
            // One aggregate contact per raw contact.
            ContentValues c = new ContentValues();
            // The phone's provider may instead join raw contacts with matching names or numbers
            // into one contact.
            c.put("contact_id", id);
            db.update("raw_contacts", c, "_id=?", new String[]{String.valueOf(id)});
        }
        Uri row = t.table.equals("settings") ? Uri.parse(t.base) : ContentUris.withAppendedId(Uri.parse(t.base), id);
        if (t.table.equals("part")) {
            File f = v.containsKey("_data") ? new File(v.getAsString("_data")) : partFile(id);
            ContentValues c = new ContentValues();
            c.put("_data", f.getPath());
            db.update("part", c, "_id=?", new String[]{String.valueOf(id)});
            // Robolectric closes a ParcelFileDescriptor only with --add-opens java.base/java.io; a
            // registered stream lets openInputStream read the part without one.
            Shadows.shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://mms/part/" + id), () -> {
                    try {
                        return new FileInputStream(f);
                    } catch (FileNotFoundException e) {
                        return null; // falls through to openFile, which reports it
                    }
                });
        }
        changed(uri, row);
        return row;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // Updates leave dirty and version as they are in this stub. The phone's contacts provider
        // raises version on each raw contact change and sets dirty unless a sync adapter calls.
        int n = db.update(t.table, values, DatabaseUtils.concatenateWhere(t.where, selection),
            args(t, selectionArgs));
        if (n > 0) changed(uri, null);
        return n;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        String where = DatabaseUtils.concatenateWhere(t.where, selection);
        int n;
        if (t.table.equals("raw_contacts")
                && !"true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
            // As on a phone: only a sync adapter removes raw contacts; others mark them deleted.
            ContentValues v = new ContentValues();
            // Only deleted is set here. The phone's provider also marks such a row dirty for sync.
            v.put("deleted", 1);
            n = db.update("raw_contacts", v, where, args(t, selectionArgs));
        } else {
            n = db.delete(t.table, where, args(t, selectionArgs));
        }
        if (n > 0) changed(uri, null);
        return n;
    }

    /** One transaction per batch, so a failing operation leaves nothing half written. */
    @Override public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] r = super.applyBatch(ops);
            db.setTransactionSuccessful();
            return r;
        } finally {
            db.endTransaction();
        }
    }

    /** Notifies the written uri (or the new row), its authority root, and mms-sms for texts. */
    private void changed(Uri uri, Uri row) {
        Set<Uri> uris = new LinkedHashSet<>();
        uris.add(row != null ? row : uri.buildUpon().clearQuery().build());
        uris.add(Uri.parse("content://" + uri.getAuthority()));
        if (uri.getAuthority().matches("sms|mms")) uris.add(Uri.parse("content://mms-sms/"));
        for (Uri u : uris) getContext().getContentResolver().notifyChange(u, null);
    }

    private File partFile(long id) {
        File dir = new File(getContext().getFilesDir(), "phone-data-parts");
        dir.mkdirs();
        return new File(dir, "part-" + id);
    }

    /** Part bytes for content://mms/part/<id>: read ("r") or written ("w") as on a phone. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (!t.table.equals("part")) throw new FileNotFoundException(uri.toString());
        try (Cursor c = db.query("part", new String[]{"_data"}, t.where, args(t, null), null, null, null)) {
            if (c.getCount() != 1 || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Adds an MMS part with the given bytes (as the messaging app stores one) and returns its uri. */
    public Uri addMmsPart(long mmsId, String ct, String name, String text, byte[] bytes) throws IOException {
        ContentValues v = new ContentValues();
        v.put("ct", ct);
        v.put("name", name);
        v.put("cl", name);
        v.put("text", text);
        Uri row = insert(Uri.parse("content://mms/" + mmsId + "/part"), v);
        if (bytes != null) {
            try (FileOutputStream out = new FileOutputStream(partFile(ContentUris.parseId(row)))) {
                out.write(bytes);
            }
        }
        return row;
    }

    /**
     * getType returns null for every uri in this stub, unlike the phone's providers, which return
     * a MIME type for their tables and rows.
     */
    @Override public String getType(Uri uri) {
        return null;
    }
}
