package com.zallarix.app.capture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Filing: reads new texts and calls, sorts them work / personal / unknown, queues them, sends
 * them, uploads their attachments, and runs the earlier-history read. Personal items are
 * dropped on the phone and never queued.
 *
 * Sorting: an item on a SIM named PERSONAL is personal; with use "work only" every other item
 * is work; else a number on the work list is work, one answered Personal is personal, and any
 * other number is held and asked about once (again only when the Asker could not ask).
 */
public final class CaptureEngine {

    /** Asks the person whether a number is work. False when no question could be put. */
    public interface Asker {
        boolean ask(String e164, String displayName);
    }

    /** The phone's own texts and calls, by kind (sms, mms, call), read in row-id order. */
    public interface Source {
        boolean readable(String kind);
        /** Highest row id of the kind, 0 when empty, -1 when it could not be read. */
        long maxId(String kind);
        /** Rows with afterId &lt; id &lt;= idCap and fromMs &lt;= date &lt; toMs (0: no bound), id ascending. */
        List<CaptureItem> read(String kind, long afterId, long idCap, long fromMs, long toMs, int limit);
        int count(String kind, long idCap, long fromMs, long toMs);
        /** An attachment's bytes, or null when they cannot be read. */
        byte[] bytes(String uri);
        /** The name the phone's contacts give the number, or null. */
        String nameOf(String e164);
    }

    /** A number waiting for an answer, and how many items wait with it. */
    public static final class Waiting {
        public final String e164;
        public final int items;
        Waiting(String e164, int items) { this.e164 = e164; this.items = items; }
    }

    static final int CHUNK = 100;
    static final int BATCH = 20;
    static final int MEDIA_TRIES = 5;
    static final long KEEP_HELD_MS = 30L * CaptureHistory.DAY_MS;
    /** An outgoing text still being sent is waited for this long before it is skipped. */
    static final long PENDING_WAIT_MS = 3_600_000L;

    private final CaptureSettings settings;
    private final Source source;
    private final CaptureQueue queue;
    private final PhoneCaptureClient client;
    private final WorkList workList;
    private final CaptureHistory history;
    private final Asker asker;

    public CaptureEngine(CaptureSettings settings, Source source, CaptureQueue queue,
            PhoneCaptureClient client, WorkList workList, CaptureHistory history, Asker asker) {
        this.settings = settings;
        this.source = source;
        this.queue = queue;
        this.client = client;
        this.workList = workList;
        this.history = history;
        this.asker = asker;
    }

    static List<String> kinds() {
        List<String> k = new ArrayList<>();
        String mode = CaptureMode.current();
        if (CaptureMode.textsIn(mode)) { k.add(CaptureItem.SMS); k.add(CaptureItem.MMS); }
        if (CaptureMode.callsIn(mode)) k.add(CaptureItem.CALL);
        return k;
    }

    public List<Waiting> waitingNumbers() {
        List<Waiting> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : queue.heldSummary().entrySet())
            if (e.getKey() != null) out.add(new Waiting(e.getKey(), e.getValue()));
        return out;
    }

    /** The person's answer: Work lets the number's items go, Personal throws them away. */
    public synchronized void decide(String e164, boolean work) {
        workList.mark(e164, work);
        workList.forgetAsked(e164);
        if (work) queue.releaseHeld(e164);
        else queue.deleteHeld(e164);
    }

    private boolean allReadable() {
        for (String k : kinds()) if (!source.readable(k)) return false;
        return true;
    }

    /** Per kind, the newest row that was on the phone before filing began; later ones are read as new. */
    private Map<String, Long> caps() {
        Map<String, Long> caps = new LinkedHashMap<>();
        for (String k : kinds()) {
            long base = settings.baseMark(k);
            if (base < 0) {
                base = settings.mark(k) >= 0 ? settings.mark(k) : Math.max(0, source.maxId(k));
                settings.setBaseMark(k, base);
            }
            caps.put(k, base);
        }
        return caps;
    }

    /** Asks for the last {@code days}. False while texts or call history are unreadable. */
    public boolean startHistory(int days) {
        if (!allReadable()) return false;
        history.start(days, System.currentTimeMillis(), caps());
        return true;
    }

    /** Asks for a longer stretch; only the older part is read. */
    public boolean widenHistory(int days) {
        if (!allReadable()) return false;
        history.widen(days, System.currentTimeMillis(), caps());
        return true;
    }

    /**
     * One filing pass, as the service runs it. A transport failure in one step leaves its work
     * for the next pass. Returns true while the history read has more to do at once.
     */
    public synchronized boolean pass(long now) throws PhoneCaptureClient.SwitchedOff {
        readNew(now);
        boolean more = false;
        try { more = historyStep(now); }
        catch (PhoneCaptureClient.SwitchedOff off) { throw off; }
        catch (IOException later) { /* tried again next pass */ }
        try {
            send(now);
            uploads();
        } catch (PhoneCaptureClient.SwitchedOff off) { throw off; }
        catch (IOException later) { /* tried again next pass */ }
        purge(now);
        askWaiting();
        return more;
    }

    /** Work (TRUE), personal (FALSE), or unknown (null). */
    Boolean sort(CaptureItem it) {
        if (settings.simRole(it.subscriptionId) == Role.PERSONAL) return false;
        if (settings.use() == Use.WORK_ONLY) return true;
        if (workList.isWork(it.e164)) return true;
        if (workList.isPersonal(it.e164)) return false;
        return null;
    }

    /** Reads what arrived since the read marks. The first run only sets the marks. */
    void readNew(long now) {
        for (String k : kinds()) {
            if (!source.readable(k)) continue;
            long mark = settings.mark(k);
            if (mark < 0) {
                // First run: what is already on the phone is history, not new.
                long max = source.maxId(k);
                if (max >= 0) settings.setBaseMark(k, max);
                continue;
            }
            boolean more = true;
            while (more) {
                List<CaptureItem> items = source.read(k, mark, Long.MAX_VALUE, 0, 0, CHUNK);
                more = items.size() == CHUNK;
                for (CaptureItem it : items) {
                    if ("pending".equals(it.direction) && now - it.atMillis < PENDING_WAIT_MS) {
                        more = false; // still being sent: read it again next pass
                        break;
                    }
                    file(it, now);
                    mark = Math.max(mark, it.sourceId());
                }
                settings.setMark(k, mark);
            }
        }
    }

    private void file(CaptureItem it, long now) {
        if (it.e164 == null || "pending".equals(it.direction)) return;
        Boolean work = sort(it);
        if (work == null) {
            if (queue.addHeld(it, it.e164, now) && !workList.asked(it.e164)) ask(it.e164);
        } else if (work) {
            queue.addReady(it, now);
        }
        // personal: dropped here, never queued
    }

    private void ask(String e164) {
        if (asker.ask(e164, source.nameOf(e164))) workList.markAsked(e164);
    }

    /** Numbers still waiting that were never asked (the Asker could not ask then). */
    void askWaiting() {
        for (String k : queue.heldKeys()) if (k != null && !workList.asked(k)) ask(k);
    }

    /** Sends ready rows in batches, oldest first. */
    void send(long now) throws IOException {
        for (int round = 0; round < 50; round++) {
            List<CaptureQueue.Entry> batch = queue.peekReady(BATCH);
            if (batch.isEmpty()) return;
            List<CaptureItem> items = new ArrayList<>();
            for (CaptureQueue.Entry e : batch) {
                queue.noteAttempt(e.ref());
                items.add(e.item);
            }
            Map<String, PhoneCaptureClient.Result> res = client.send(items);
            int handled = 0;
            for (CaptureQueue.Entry e : batch) {
                PhoneCaptureClient.Result r = res.get(e.ref());
                if (r == null) continue;
                handled++;
                if ("refused".equals(r.status)) {
                    queue.refuse(e.ref());
                    continue;
                }
                settings.setLastCaptureAt(now);
                List<CaptureQueue.MediaTask> tasks = "accepted".equals(r.status)
                        ? tasks(e.item, r) : Collections.<CaptureQueue.MediaTask>emptyList();
                if (tasks.isEmpty()) queue.acknowledge(e.ref());
                else queue.toMedia(e.ref(), tasks);
            }
            if (handled < batch.size()) return; // the rest go next pass
        }
    }

    private static List<CaptureQueue.MediaTask> tasks(CaptureItem item, PhoneCaptureClient.Result r) {
        List<CaptureQueue.MediaTask> out = new ArrayList<>();
        for (PhoneCaptureClient.Upload u : r.uploads) {
            CaptureItem.Part p = item.part(u.part);
            CaptureQueue.MediaTask t = new CaptureQueue.MediaTask();
            t.part = u.part;
            t.url = u.url;
            t.headers.putAll(u.headers);
            t.source = p == null ? null : p.source;
            t.mime = p == null ? "application/octet-stream" : p.mime;
            t.size = p == null ? -1 : p.size;
            out.add(t);
        }
        return out;
    }

    /** Uploads the attachments owed to accepted rows; gives a part up after a few failures. */
    void uploads() throws IOException {
        for (CaptureQueue.Entry e : queue.mediaPending()) {
            String ref = e.ref();
            for (CaptureQueue.MediaTask t : new ArrayList<>(e.media)) {
                if (t.gaveUp) continue;
                if (!t.uploaded) {
                    byte[] bytes = t.source == null ? null : source.bytes(t.source);
                    if (bytes == null) { queue.markPartGaveUp(ref, t.part); continue; }
                    try {
                        client.upload(t.url, t.headers, t.mime, bytes);
                    } catch (PhoneCaptureClient.SwitchedOff off) {
                        throw off;
                    } catch (PhoneCaptureClient.HttpError h) {
                        if (h.status == 404 || queue.noteMediaFailure(ref) >= MEDIA_TRIES) queue.markPartGaveUp(ref, t.part);
                        continue;
                    } catch (IOException io) {
                        if (queue.noteMediaFailure(ref) >= MEDIA_TRIES) queue.markGaveUp(ref);
                        throw io; // no connection: the rest wait too
                    }
                    queue.markUploaded(ref, t.part);
                }
                queue.partDone(ref, t.part);
            }
            // Only given-up parts left: the row is as done as it will be.
            boolean allGaveUp = !e.media.isEmpty();
            for (CaptureQueue.MediaTask t : e.media) allGaveUp &= t.gaveUp;
            if (allGaveUp) for (CaptureQueue.MediaTask t : new ArrayList<>(e.media)) queue.dropPart(ref, t.part);
        }
    }

    /**
     * One step of the earlier-history read: wait for the backend to accept, then read the chosen
     * days in chunks (work items only, none already queued). True while there is more to read.
     */
    boolean historyStep(long now) throws IOException {
        if (!history.running()) return false;
        List<String> kinds = kinds();
        if (history.needsConfirm()) {
            String st = client.history(history.days());
            if ("refused".equals(st)) { history.refused(now); return false; }
            if (!"accepted".equals(st)) return false;
            int total = 0;
            for (String k : kinds)
                if (source.readable(k)) total += source.count(k, history.cap(k), history.from(), history.to());
            history.accepted(total);
        }
        for (int chunk = 0; chunk < 5 && history.running(); chunk++) {
            int i = history.kindIndex();
            if (i >= kinds.size()) { history.finish(now); return false; }
            String k = kinds.get(i);
            List<CaptureItem> items = source.readable(k)
                    ? source.read(k, history.cursor(), history.cap(k), history.from(), history.to(), CHUNK)
                    : Collections.<CaptureItem>emptyList();
            long last = history.cursor();
            int found = 0;
            for (CaptureItem it : items) {
                last = Math.max(last, it.sourceId());
                it.history = true;
                if (it.e164 == null || "pending".equals(it.direction) || queue.contains(it.ref)) continue;
                if (Boolean.TRUE.equals(sort(it)) && queue.addReady(it, now)) found++;
            }
            boolean kindDone = items.size() < CHUNK;
            history.advance(kindDone ? i + 1 : i, kindDone ? 0 : last, items.size(), found);
        }
        if (history.running() && history.kindIndex() >= kinds.size()) history.finish(now);
        return history.running();
    }

    /** Throws away held rows past the keep-for window; their numbers may be asked again. */
    void purge(long now) {
        for (String k : queue.purgeHeldKeysOlderThan(now - KEEP_HELD_MS))
            if (k != null) workList.forgetAsked(k);
    }
}
