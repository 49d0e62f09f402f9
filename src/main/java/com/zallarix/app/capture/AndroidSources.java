package com.zallarix.app.capture;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The phone's own sources: its SIMs, what is allowed, and the SMS, MMS and call-log stores,
 * read through their real content addresses and columns.
 */
public final class AndroidSources implements CaptureEngine.Source {

    static final Uri SMS = Uri.parse("content://sms");
    static final Uri MMS = Uri.parse("content://mms");
    static final Uri MMS_PART = Uri.parse("content://mms/part");
    /** PduHeaders.FROM and PduHeaders.TO, the address types of content://mms/<id>/addr. */
    static final int ADDR_FROM = 137, ADDR_TO = 151;

    private final Context app;
    private final ContentResolver cr;
    private final Sims sims;
    private final Calls calls;

    public AndroidSources(Context ctx, Sims sims, Calls calls) {
        this.app = ctx.getApplicationContext();
        this.cr = app.getContentResolver();
        this.sims = sims;
        this.calls = calls;
    }

    static boolean granted(Context ctx, String perm) {
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** E.164 for a number as the phone stored it; digits with + when it cannot be formatted. */
    static String e164(String raw, String country) {
        if (raw == null) return null;
        String t = raw.trim();
        try {
            String f = PhoneNumberUtils.formatNumberToE164(t, country);
            if (f != null) return f;
        } catch (RuntimeException ignored) {}
        String digits = t.replaceAll("[^0-9]", "");
        // Sender names ("BANK") and hidden numbers have no digits to file under.
        return digits.isEmpty() || !t.matches("[+0-9()\\-. ]+") ? null : "+" + digits;
    }

    /** The active SIMs, through SubscriptionManager. */
    public static final class Sims {
        private final Context app;

        public Sims(Context ctx) { this.app = ctx.getApplicationContext(); }

        public List<SimInfo> active() {
            List<SimInfo> out = new ArrayList<>();
            try {
                SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
                List<SubscriptionInfo> list = sm == null ? null : sm.getActiveSubscriptionInfoList();
                if (list != null) for (SubscriptionInfo i : list) {
                    String number = null;
                    try {
                        number = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ? sm.getPhoneNumber(i.getSubscriptionId()) : i.getNumber();
                    } catch (RuntimeException ignored) {}
                    if (number != null && number.isEmpty()) number = null;
                    CharSequence carrier = i.getCarrierName();
                    out.add(new SimInfo(i.getSimSlotIndex(),
                            carrier == null || carrier.length() == 0 ? null : carrier.toString(),
                            number, i.getSubscriptionId()));
                }
            } catch (RuntimeException ignored) {
                // No phone-state permission yet: no SIMs to name.
            }
            return out;
        }

        /** Upper-case country code for formatting numbers: SIM, then network, then locale. */
        String country() {
            try {
                TelephonyManager tm = app.getSystemService(TelephonyManager.class);
                if (tm != null) {
                    String c = tm.getSimCountryIso();
                    if (c == null || c.isEmpty()) c = tm.getNetworkCountryIso();
                    if (c != null && !c.isEmpty()) return c.toUpperCase(Locale.ROOT);
                }
            } catch (RuntimeException ignored) {}
            return Locale.getDefault().getCountry();
        }
    }

    /** What is allowed and set on this phone, for the status screen. */
    public static final class Facts {
        private final Context ctx;

        public Facts(Context ctx, Sims sims) { this.ctx = ctx; }

        /** Keys sms, call_log, contacts, phone_state, notifications. */
        public Map<String, Boolean> permissions() {
            Map<String, Boolean> m = new LinkedHashMap<>();
            m.put("sms", granted(ctx, Manifest.permission.READ_SMS));
            m.put("call_log", granted(ctx, Manifest.permission.READ_CALL_LOG));
            m.put("contacts", granted(ctx, Manifest.permission.READ_CONTACTS)
                    && granted(ctx, Manifest.permission.WRITE_CONTACTS));
            m.put("phone_state", granted(ctx, Manifest.permission.READ_PHONE_STATE));
            m.put("notifications", (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || granted(ctx, Manifest.permission.POST_NOTIFICATIONS))
                    && NotificationManagerCompat.from(ctx).areNotificationsEnabled());
            return m;
        }

        public boolean batteryUnrestricted() {
            PowerManager pm = ctx.getSystemService(PowerManager.class);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        }
    }

    /** The call-log reader behind the status screen's call line. */
    public static final class Calls {
        private final Context app;
        private final CallStats stats = new CallStats();

        public Calls(Context ctx) { this.app = ctx.getApplicationContext(); }

        public CallStats stats() { return stats; }

        public boolean readable() {
            return CaptureMode.callsIn(CaptureMode.current())
                    && granted(app, Manifest.permission.READ_CALL_LOG);
        }
    }

    @Override public boolean readable(String kind) {
        if (CaptureItem.CALL.equals(kind)) return calls.readable();
        return CaptureMode.textsIn(CaptureMode.current()) && granted(app, Manifest.permission.READ_SMS);
    }

    private static Uri uri(String kind) {
        return CaptureItem.SMS.equals(kind) ? SMS : CaptureItem.MMS.equals(kind) ? MMS : CallLog.Calls.CONTENT_URI;
    }

    /** MMS dates are stored in seconds, the others in milliseconds. */
    private static long dateUnit(String kind) { return CaptureItem.MMS.equals(kind) ? 1000L : 1L; }

    @Override public long maxId(String kind) {
        try (Cursor c = cr.query(uri(kind), new String[]{"_id"}, null, null, "_id DESC")) {
            if (c == null) return -1;
            return c.moveToFirst() ? c.getLong(0) : 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String where(String kind, long afterId, long idCap, long fromMs, long toMs, List<String> args) {
        long unit = dateUnit(kind);
        StringBuilder w = new StringBuilder("_id>? AND _id<=? AND date>=?");
        args.add(String.valueOf(afterId));
        args.add(String.valueOf(idCap));
        args.add(String.valueOf(fromMs / unit));
        if (toMs > 0) { w.append(" AND date<?"); args.add(String.valueOf(toMs / unit)); }
        return w.toString();
    }

    @Override public int count(String kind, long idCap, long fromMs, long toMs) {
        List<String> args = new ArrayList<>();
        String w = where(kind, 0, idCap, fromMs, toMs, args);
        try (Cursor c = cr.query(uri(kind), new String[]{"_id"}, w, args.toArray(new String[0]), null)) {
            return c == null ? 0 : c.getCount();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override public List<CaptureItem> read(String kind, long afterId, long idCap, long fromMs, long toMs, int limit) {
        List<CaptureItem> out = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String w = where(kind, afterId, idCap, fromMs, toMs, args);
        String country = sims.country();
        // All columns, so a store without an optional column (sub_id) still reads.
        try (Cursor c = cr.query(uri(kind), null, w, args.toArray(new String[0]), "_id ASC")) {
            while (c != null && out.size() < limit && c.moveToNext()) {
                CaptureItem it = CaptureItem.CALL.equals(kind) ? call(c, country)
                        : CaptureItem.SMS.equals(kind) ? sms(c, country) : mms(c, country);
                out.add(it);
            }
            if (CaptureItem.CALL.equals(kind)) calls.stats().read(out.size(), System.currentTimeMillis());
        } catch (RuntimeException e) {
            if (CaptureItem.CALL.equals(kind)) calls.stats().error();
            return new ArrayList<>();
        }
        return out;
    }

    private static String str(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static long num(Cursor c, String col, long def) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? def : c.getLong(i);
    }

    private static CaptureItem item(String kind, long id, long at, int sub) {
        CaptureItem it = new CaptureItem();
        it.kind = kind;
        it.ref = kind + ":" + id;
        it.atMillis = at;
        it.subscriptionId = sub;
        return it;
    }

    private CaptureItem sms(Cursor c, String country) {
        CaptureItem it = item(CaptureItem.SMS, num(c, "_id", 0), num(c, Telephony.Sms.DATE, 0),
                (int) num(c, Telephony.Sms.SUBSCRIPTION_ID, -1));
        it.e164 = e164(str(c, Telephony.Sms.ADDRESS), country);
        it.body = str(c, Telephony.Sms.BODY);
        int type = (int) num(c, Telephony.Sms.TYPE, 0);
        it.direction = type == Telephony.Sms.MESSAGE_TYPE_INBOX ? "in"
                : type == Telephony.Sms.MESSAGE_TYPE_SENT ? "out"
                : type == Telephony.Sms.MESSAGE_TYPE_OUTBOX || type == Telephony.Sms.MESSAGE_TYPE_QUEUED
                        ? "pending" : null;
        if (it.direction == null) it.e164 = null; // drafts and failed sends are not filed
        return it;
    }

    private CaptureItem mms(Cursor c, String country) {
        long id = num(c, "_id", 0);
        CaptureItem it = item(CaptureItem.MMS, id, num(c, Telephony.Mms.DATE, 0) * 1000L,
                (int) num(c, Telephony.Mms.SUBSCRIPTION_ID, -1));
        int box = (int) num(c, Telephony.Mms.MESSAGE_BOX, 0);
        it.direction = box == Telephony.Mms.MESSAGE_BOX_INBOX ? "in"
                : box == Telephony.Mms.MESSAGE_BOX_SENT ? "out"
                : box == Telephony.Mms.MESSAGE_BOX_OUTBOX ? "pending" : null;
        // A download notice (m_type 130) is not the message: the downloaded one is a row of its own.
        if (num(c, Telephony.Mms.MESSAGE_TYPE, 0) == 130) it.direction = null;
        if (it.direction == null) return it;
        int want = box == Telephony.Mms.MESSAGE_BOX_INBOX ? ADDR_FROM : ADDR_TO;
        boolean addressed = false;
        try (Cursor a = cr.query(Uri.parse("content://mms/" + id + "/addr"), null, null, null, null)) {
            while (a != null && a.moveToNext()) {
                addressed = true;
                String addr = str(a, Telephony.Mms.Addr.ADDRESS);
                if (addr == null || "insert-address-token".equals(addr)) continue;
                if ((int) num(a, Telephony.Mms.Addr.TYPE, 0) == want) { it.e164 = e164(addr, country); break; }
            }
        } catch (RuntimeException ignored) {}
        // Its addresses are written after the row: until they are there, it is read again later.
        if (!addressed) it.direction = "pending";
        StringBuilder text = new StringBuilder();
        Set<String> names = new HashSet<>();
        try (Cursor p = cr.query(MMS_PART, null, Telephony.Mms.Part.MSG_ID + "=?",
                new String[]{String.valueOf(id)}, "_id ASC")) {
            while (p != null && p.moveToNext()) {
                long pid = num(p, "_id", 0);
                String ct = str(p, Telephony.Mms.Part.CONTENT_TYPE);
                if (ct == null || "application/smil".equals(ct)) continue;
                if ("text/plain".equals(ct)) {
                    String t = str(p, Telephony.Mms.Part.TEXT);
                    if (t != null) text.append(text.length() == 0 ? "" : "\n").append(t);
                    continue;
                }
                CaptureItem.Part part = new CaptureItem.Part();
                String name = str(p, Telephony.Mms.Part.NAME);
                if (name == null) name = str(p, Telephony.Mms.Part.CONTENT_LOCATION);
                if (name == null) name = str(p, Telephony.Mms.Part.FILENAME);
                if (name == null) name = "part" + pid;
                if (!names.add(name)) { name = pid + "-" + name; names.add(name); }
                part.name = name;
                part.mime = ct;
                part.source = "content://mms/part/" + pid;
                it.parts.add(part);
            }
        } catch (RuntimeException ignored) {}
        it.body = text.length() == 0 ? null : text.toString();
        return it;
    }

    private CaptureItem call(Cursor c, String country) {
        CaptureItem it = item(CaptureItem.CALL, num(c, CallLog.Calls._ID, 0), num(c, CallLog.Calls.DATE, 0), -1);
        String acct = str(c, CallLog.Calls.PHONE_ACCOUNT_ID);
        // On most phones the call's account id is the SIM's subscription id.
        if (acct != null && acct.matches("\\d{1,9}")) it.subscriptionId = Integer.parseInt(acct);
        it.e164 = e164(str(c, CallLog.Calls.NUMBER), country);
        it.durationS = (int) num(c, CallLog.Calls.DURATION, 0);
        int type = (int) num(c, CallLog.Calls.TYPE, 0);
        it.direction = type == CallLog.Calls.INCOMING_TYPE ? "in"
                : type == CallLog.Calls.OUTGOING_TYPE ? "out"
                : type == CallLog.Calls.MISSED_TYPE ? "missed"
                : type == CallLog.Calls.REJECTED_TYPE ? "rejected" : null;
        if (it.direction == null) it.e164 = null; // voicemail and blocked calls are not filed
        return it;
    }

    @Override public byte[] bytes(String uri) {
        try (InputStream in = cr.openInputStream(Uri.parse(uri))) {
            return in == null ? null : PhoneCaptureClient.readAll(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override public String nameOf(String e164) {
        try (Cursor c = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(e164)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
