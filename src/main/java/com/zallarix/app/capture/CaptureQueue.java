package com.zallarix.app.capture;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What capture is holding, and in what state.
 *
 * The queue lives in one small file and is rewritten whole on every
 * change, so there is no second copy of the state that could disagree
 * with the first.
 */
public final class CaptureQueue {

    /**
     * A queued conversation moving through delivery.
     *
     * HELD    — waiting for its number to be decided.
     * READY   — not yet sent.
     * MEDIA   — the row was sent and is waiting on its attachments.
     *           It must not be sent again; only what is missing is.
     */
    public enum State { READY, HELD, MEDIA }

    /** An attachment still owed to an already-accepted row. */
    public static final class MediaTask {
        public String part;      // as named in the row, so it can be matched home
        public String url;       // where to send the bytes
        public Map<String, String> headers = new LinkedHashMap<>();
        public String source;    // where the bytes come from, or null
        public String mime;
        public long size;
        public boolean uploaded;
        /** Will not be sent. */
        public boolean gaveUp;
    }

    public static final class Entry {
        public CaptureItem item;
        public State state;
        public String holdKey;   // for HELD
        public long queuedAt;
        public int attempts;
        /** Failures moving its attachments. Separate from {@link #attempts}, which counts the row reaching the server. */
        public int mediaFailures;
        public List<MediaTask> media = new ArrayList<>(); // for MEDIA

        public String ref() { return item.ref; }
    }

    public static final class Counts {
        public final int ready;
        public final int held;
        public final int media;
        Counts(int r, int h, int m) { this.ready = r; this.held = h; this.media = m; }
    }

    private final File file;
    private final List<Entry> entries = new ArrayList<>();
    private int skippedOnLoad;

    public CaptureQueue(File file) {
        this.file = file;
        load();
    }

    private void load() {
        if (!file.exists()) return;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // An empty or blank file is an empty queue, not damage.
            if (text.trim().isEmpty()) return;

            // One damaged record must not cost what was queued beside it.
            // Only a file that is not a list at all is moved aside whole.
            JSONArray arr = new JSONArray(text);
            for (int i = 0; i < arr.length(); i++) {
                try { entries.add(parse(arr.getJSONObject(i))); }
                catch (RuntimeException | JSONException skip) { skippedOnLoad++; }
            }
            if (skippedOnLoad > 0) {
                // Rewriting drops the skipped records from disk, so they are not counted again on
                // the next load. A failed save is ignored so the records that did load are kept.
                try { save(); } catch (RuntimeException ignored) {}
            }
        } catch (IOException | RuntimeException | JSONException broken) {
            // Unreadable as a whole. Move it aside and start empty.
            File aside = new File(file.getPath() + ".damaged");
            // Entries are cleared only when the rename worked. If the file could not be moved,
            // what parsed before the failure stays in memory and the bad file stays in place.
            if (file.renameTo(aside)) entries.clear();
            // Reports the whole-file failure as at least one skip, so callers can tell something
            // was lost.
            skippedOnLoad++;
        }
    }

    /** How many stored entries failed to parse and were skipped, this load. */
    public int skippedOnLoad() { return skippedOnLoad; }

    private static Entry parse(JSONObject o) throws JSONException {
        Entry e = new Entry();
        e.item = com.zallarix.app.capture.CaptureItem.fromStored(o.getJSONObject("item"));
        e.state = State.valueOf(o.getString("state"));
        e.holdKey = o.isNull("hold_key") ? null : o.getString("hold_key");
        e.queuedAt = o.optLong("queued_at", 0);
        e.attempts = o.optInt("attempts", 0);
        e.mediaFailures = o.optInt("media_failures", 0);
        // A row stored without a media list has no attachments owed.
        JSONArray ms = o.optJSONArray("media");
        if (ms != null) for (int k = 0; k < ms.length(); k++) {
            JSONObject mo = ms.getJSONObject(k);
            MediaTask t = new MediaTask();
            t.part = mo.getString("part");
            t.url = mo.getString("url");
            JSONObject h = mo.optJSONObject("headers");
            if (h != null) {
                Iterator<String> keys = h.keys();
                while (keys.hasNext()) {
                    String hk = keys.next();
                    t.headers.put(hk, h.getString(hk));
                }
            }
            // A stored JSON null reads back as null, matching what save writes for a missing
            // source.
            t.source = mo.isNull("source") ? null : mo.getString("source");
            t.mime = mo.optString("mime", "application/octet-stream");
            // -1 stands for a size that was never stored.
            t.size = mo.optLong("size", -1);
            t.uploaded = mo.optBoolean("uploaded", false);
            t.gaveUp = mo.optBoolean("gave_up", false);
            e.media.add(t);
        }
        return e;
    }

    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : entries) {
                JSONObject o = new JSONObject();
                o.put("item", e.item.toStored());
                o.put("state", e.state.name());
                o.put("hold_key", e.holdKey == null ? JSONObject.NULL : e.holdKey);
                o.put("queued_at", e.queuedAt);
                o.put("attempts", e.attempts);
                o.put("media_failures", e.mediaFailures);
                JSONArray ms = new JSONArray();
                for (MediaTask t : e.media) {
                    JSONObject mo = new JSONObject();
                    mo.put("part", t.part);
                    mo.put("url", t.url);
                    mo.put("headers", new JSONObject(t.headers));
                    mo.put("source", t.source == null ? JSONObject.NULL : t.source);
                    mo.put("mime", t.mime);
                    mo.put("size", t.size);
                    mo.put("uploaded", t.uploaded);
                    mo.put("gave_up", t.gaveUp);
                    ms.put(mo);
                }
                o.put("media", ms);
                arr.put(o);
            }
            // Write then rename, so an interrupted save cannot leave half a file.
            File tmp = new File(file.getPath() + ".tmp");
            // If writing the temp file or moving it fails, the old file stays whole and the
            // in-memory list is ahead of disk; the exception says so.
            Files.write(tmp.toPath(), arr.toString().getBytes(StandardCharsets.UTF_8));
            try {
                // Some file systems cannot move atomically; the plain replace keeps the save
                // working there, without the all-or-nothing guarantee.
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | JSONException e) {
            // Not swallowed: silently losing writes would look like success.
            throw new IllegalStateException("could not save the queue", e);
        }
    }

    private Entry find(String ref) {
        for (Entry e : entries) if (e.item.ref.equals(ref)) return e;
        return null;
    }

    public synchronized boolean contains(String ref) { return find(ref) != null; }

    /** Queue an item that is already ready to send. False if it was already here. */
    public synchronized boolean addReady(CaptureItem item, long nowMs) {
        // The ref is the identity; a second add with the same ref changes nothing and writes
        // nothing.
        if (find(item.ref) != null) return false; // at-most-once
        Entry e = new Entry();
        e.item = item;
        e.state = State.READY;
        e.queuedAt = nowMs;
        entries.add(e);
        save();
        return true;
    }

    /** Queue an item behind the number it belongs to. It waits until that number is decided. */
    public synchronized boolean addHeld(CaptureItem item, String holdKey, long nowMs) {
        if (find(item.ref) != null) return false;
        Entry e = new Entry();
        e.item = item;
        e.state = State.HELD;
        e.holdKey = holdKey;
        e.queuedAt = nowMs;
        entries.add(e);
        save();
        return true;
    }

    /** READY rows, oldest first, up to the cap. */
    public synchronized List<Entry> peekReady(int cap) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) if (e.state == State.READY) out.add(e);
        // Sorted by the item's own time, not queuedAt, so conversations go out in the order they
        // happened.
        out.sort((a, b) -> Long.compare(a.item.atMillis, b.item.atMillis));
        // A copy, so callers keep a stable list while the queue changes. A cap of 0 or less gives
        // an empty list only when cap is 0; a negative cap throws.
        return new ArrayList<>(out.subList(0, Math.min(cap, out.size())));
    }

    /** Their rows were accepted; attachments still to send. */
    public synchronized List<Entry> mediaPending() {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) if (e.state == State.MEDIA) out.add(e);
        return out;
    }

    public synchronized void noteAttempt(String ref) {
        Entry e = find(ref);
        if (e != null) { e.attempts++; save(); }
    }

    /** The server took this row; drop it. */
    public synchronized void acknowledge(String ref) { remove(ref); }

    /** The server refused this row outright; drop it. */
    public synchronized void refuse(String ref) { remove(ref); }

    private void remove(String ref) {
        boolean changed = false;
        for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
            if (it.next().item.ref.equals(ref)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) save(); // a no-op never touches the file
    }

    /** The row has landed; what follows it is its attachments, no longer the row. */
    public synchronized void toMedia(String ref, List<MediaTask> media) {
        Entry e = find(ref);
        if (e == null) return;
        e.state = State.MEDIA;
        // Copied so that later changes to the caller's list do not reach the queue.
        e.media = new ArrayList<>(media);
        save();
    }

    /** Send the row again; its attachment tasks are dropped. */
    public synchronized void backToReady(String ref) {
        Entry e = find(ref);
        if (e == null) return;
        e.state = State.READY;
        e.media = new ArrayList<>();
        save();
    }

    public synchronized void markUploaded(String ref, String part) {
        Entry e = find(ref);
        if (e == null) return;
        for (MediaTask t : e.media) if (t.part.equals(part)) t.uploaded = true;
        save();
    }

    public synchronized void partDone(String ref, String part) {
        Entry e = find(ref);
        if (e == null) return;
        // Every task with that part name goes. If the row has no tasks left, the whole entry goes
        // too, including one whose media list was already empty.
        e.media.removeIf(t -> t.part.equals(part));
        // When there is nothing owed, the conversation is complete.
        if (e.media.isEmpty()) entries.remove(e);
        // Saves even when the ref had no such part, unlike remove.
        save();
    }

    /** Drop an attachment without sending it. */
    public synchronized void dropPart(String ref, String part) { partDone(ref, part); }

    /** Let a number's waiting conversations go. Returns how many were released. */
    public synchronized int releaseHeld(String e164) {
        int n = 0;
        for (Entry e : entries) {
            if (e.state == State.HELD && e164.equals(e.holdKey)) {
                e.state = State.READY;
                e.holdKey = null;
                n++;
            }
        }
        if (n > 0) save(); // a no-op never touches the file
        return n;
    }

    /** Throw a number's waiting conversations away unread. Returns how many went. */
    public synchronized int deleteHeld(String e164) {
        int before = entries.size();
        for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
            Entry e = it.next();
            if (e.state == State.HELD && e164.equals(e.holdKey)) it.remove();
        }
        int n = before - entries.size();
        if (n > 0) save();
        return n;
    }

    /** Throw away waiting rows older than the keep-for window. */
    public synchronized int purgeHeldOlderThan(long cutoffMs) {
        int before = entries.size();
        for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
            Entry e = it.next();
            if (e.state == State.HELD && e.queuedAt < cutoffMs) it.remove();
        }
        int n = before - entries.size();
        if (n > 0) save();
        return n;
    }

    /**
     * Like {@link #purgeHeldOlderThan}, but returns which of the numbers that
     * lost rows now have none left.
     */
    public synchronized Set<String> purgeHeldKeysOlderThan(long cutoffMs) {
        Set<String> touched = new LinkedHashSet<>();
        for (Entry e : entries) {
            // A null holdKey can be collected here; k.equals below would then throw.
            if (e.state == State.HELD && e.queuedAt < cutoffMs) touched.add(e.holdKey);
        }
        if (touched.isEmpty()) return touched;

        // Keys are collected before removal so the check below can see which of them still have
        // newer held rows.
        entries.removeIf(e -> e.state == State.HELD && e.queuedAt < cutoffMs);
        // A number still present has newer rows waiting.
        Set<String> freed = new LinkedHashSet<>();
        for (String k : touched) {
            boolean left = false;
            for (Entry e : entries) if (e.state == State.HELD && k.equals(e.holdKey)) { left = true; break; }
            if (!left) freed.add(k);
        }
        save();
        return freed;
    }

    /** Give up on one attachment of a row. */
    public synchronized void markPartGaveUp(String ref, String part) {
        Entry e = find(ref);
        if (e == null) return;
        for (MediaTask t : e.media) if (t.part.equals(part)) t.gaveUp = true;
        save();
    }

    /** Give up on every attachment of a row. Returns how many were newly given up. */
    public synchronized int markGaveUp(String ref) {
        Entry e = find(ref);
        if (e == null) return 0;
        int n = 0;
        for (MediaTask t : e.media) {
            if (!t.gaveUp) {
                // Already given-up tasks are not counted again. The file is rewritten even when n
                // is 0.
                t.gaveUp = true;
                n++;
            }
        }
        save();
        return n;
    }

    public synchronized List<String> heldKeys() {
        List<String> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.state == State.HELD && !out.contains(e.holdKey)) out.add(e.holdKey);
        }
        return out;
    }

    public synchronized Counts counts() {
        int r = 0, h = 0, m = 0;
        for (Entry e : entries) {
            if (e.state == State.READY) r++;
            else if (e.state == State.HELD) h++;
            else m++;
        }
        return new Counts(r, h, m);
    }

    /** Everything that has not yet reached the server, rows and their attachments. */
    public synchronized int waiting() {
        Counts c = counts();
        // HELD rows are not counted as waiting, since they may never be sent.
        return c.ready + c.media;
    }

    /** Count one more failure on a row's attachments. Returns the new count. */
    public synchronized int noteMediaFailure(String ref) {
        Entry e = find(ref);
        if (e == null) return 0;
        e.mediaFailures++;
        save();
        return e.mediaFailures;
    }

    /** Mark a row's attachment as not yet uploaded. */
    public synchronized void markNotUploaded(String ref, String part) {
        Entry e = find(ref);
        if (e == null) return;
        for (MediaTask t : e.media) if (t.part.equals(part)) t.uploaded = false;
        save();
    }

    /** Count the conversations waiting on each decision. */
    public synchronized Map<String, Integer> heldSummary() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Entry e : entries) {
            if (e.state != State.HELD) continue;
            // Keys keep the order they first appear in the queue.
            out.merge(e.holdKey, 1, Integer::sum);
        }
        return out;
    }

    /** Put the queue back to empty and forget it was ever damaged. */
    public synchronized void clearAll() {
        entries.clear();
        save();
        File aside = new File(file.getPath() + ".damaged");
        // Clearing also removes the moved-aside damaged file, so no record of the damage is left.
        if (aside.exists()) aside.delete();
    }
}
