/*
 * Mirrors PhoneCaptureClient.Person records into the device contacts provider under one local
 * account, keying each person by its id stored as the raw contact's SOURCE_ID. The private rawIds
 * lookup from person id to raw contact row is rebuilt by a fresh provider query at the start of
 * all, upsert and delete, so no state is cached between calls. ensureAccount creates the account
 * these rows are filed under. Provider errors are caught and dropped, so callers get empty or
 * partial results rather than exceptions.
 */
package com.zallarix.app.capture;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link ContactSync.DracariContacts} backend over a dedicated, explicitly-added
 * account ({@code com.zallarix.app.contacts}).
 *
 * Writes go through {@code asSyncAdapter(uri)}, so they are made as the account's sync adapter.
 * Only display name, company and phone numbers are written.
 */
public final class AndroidDracariContacts implements ContactSync.DracariContacts {

    private final ContentResolver cr;
    private final Account account;
    private final Context app;

    public AndroidDracariContacts(Context ctx) {
        // Keeps the application context, so this instance never holds on to a shorter-lived
        // context passed in.
        this.app = ctx.getApplicationContext();
        this.cr = app.getContentResolver();
        this.account = new Account("Dracari", "com.zallarix.app.contacts");
    }

    /**
     * Tags a URI with the sync-adapter flag plus this account's name and type, so the provider
     * applies the operation on behalf of that account.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .build();
    }

    /** Adds the account if none of its type exists yet, and stores its contacts settings
     * (ungrouped contacts visible, sync off). */
    public void ensureAccount() {
        AccountManager am = AccountManager.get(app);
        Account[] existing = am.getAccountsByType(account.type);
        // Only the type is checked, so an existing account of this type under a different name
        // also stops the add.
        if (existing.length == 0) am.addAccountExplicitly(account, null, null);

        ContentValues v = new ContentValues();
        v.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        v.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
        v.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
        v.put(ContactsContract.Settings.SHOULD_SYNC, 0);
        try {
            // Runs on every call; a failed or rejected settings insert is swallowed.
            cr.insert(asSyncAdapter(ContactsContract.Settings.CONTENT_URI), v);
        } catch (RuntimeException ignore) {}
    }

    /**
     * Builds a map from SOURCE_ID to raw contact _ID for this account's rows that are not flagged
     * deleted; returns an empty or partial map if the query fails.
     */
    private Map<String, Long> rawIds() {
        Map<String, Long> out = new LinkedHashMap<>();
        try (Cursor c = cr.query(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI),
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND "
                    + ContactsContract.RawContacts.DELETED + "=0",
                new String[]{account.type, account.name}, null)) {
            while (c != null && c.moveToNext()) {
                String sid = c.getString(1);
                // Rows without a source id cannot be matched to a person and are skipped; if two
                // rows share a source id, the later row overwrites the earlier one.
                if (sid != null) out.put(sid, c.getLong(0));
            }
        } catch (RuntimeException ignore) {}
        return out;
    }

    /**
     * Rebuilds each person from the data rows of its raw contact, keeping the order in which
     * rawIds returned them.
     */
    @Override public Map<String, PhoneCaptureClient.Person> all() {
        Map<String, PhoneCaptureClient.Person> out = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : rawIds().entrySet()) {
            PhoneCaptureClient.Person p = new PhoneCaptureClient.Person();
            p.id = e.getKey();
            try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2},
                    ContactsContract.Data.RAW_CONTACT_ID + "=?",
                    new String[]{String.valueOf(e.getValue())}, null)) {
                while (c != null && c.moveToNext()) {
                    String mime = c.getString(0);
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        // If several name or company rows exist, the last one read wins, while
                        // every phone row is appended.
                        p.name = c.getString(1);
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                        p.company = c.getString(1);
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                        p.numbers.add(c.getString(1));
                    }
                }
            } catch (RuntimeException ignore) {}
            // The person is added even when its data query fails, leaving only the id set.
            out.put(p.id, p);
        }
        return out;
    }

    /**
     * Replaces a person's stored data in one batch: it creates the raw contact if it is new, or
     * otherwise deletes all its data rows, then writes the name, company and phone rows again.
     */
    @Override public void upsert(PhoneCaptureClient.Person p) {
        Long raw = rawIds().get(p.id);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        int backRef = -1;
        if (raw == null) {
            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI))
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, p.id).build());
            // Index 0 is the raw contact insert, so the data inserts that follow reference its new
            // id; backRef stays -1 only when raw is set, where it is never read.
            backRef = 0;
        } else {
            ops.add(ContentProviderOperation.newDelete(asSyncAdapter(ContactsContract.Data.CONTENT_URI))
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(raw)})
                .build());
        }
        // The name row is always written, so p.name is stored whatever its value.
        ops.add(data(raw, backRef)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, p.name).build());
        if (p.company != null && !p.company.isEmpty()) {
            ops.add(data(raw, backRef)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, p.company).build());
        }
        for (String n : p.numbers) {
            // Each number is stored with the work type, so any other type on the device is lost on
            // the next upsert.
            ops.add(data(raw, backRef)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, n)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .build());
        }
        try {
            // A failed batch is dropped silently and nothing reports it to the caller.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException | RuntimeException ignore) {}
    }

    /**
     * Starts a data insert bound either to a known raw contact id or, for a contact created in the
     * same batch, to the result at position backRef.
     */
    private ContentProviderOperation.Builder data(Long raw, int backRef) {
        ContentProviderOperation.Builder b = ContentProviderOperation
            .newInsert(asSyncAdapter(ContactsContract.Data.CONTENT_URI));
        if (raw != null) b.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw);
        else b.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRef);
        return b;
    }

    @Override public void delete(String personId) {
        Long raw = rawIds().get(personId);
        // An unknown id is a no-op.
        if (raw == null) return;
        try {
            // As a sync-adapter delete, the provider removes the row outright instead of only
            // flagging it deleted.
            cr.delete(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI),
                ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(raw)});
        } catch (RuntimeException ignore) {}
    }

    @Override public void deleteAll() {
        try {
            // Unlike rawIds, this has no DELETED filter, so every raw contact of the account is
            // removed.
            cr.delete(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI),
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[]{account.type, account.name});
        } catch (RuntimeException ignore) {}
    }
}
