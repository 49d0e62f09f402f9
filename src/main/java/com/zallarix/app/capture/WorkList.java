package com.zallarix.app.capture;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Numbers known as work (the backend's people, and Work answers) and as personal (Personal
 * answers), plus the numbers already asked about. Kept in the {@link KeyValueStore}.
 */
public final class WorkList {
    private static final String PEOPLE = "work_list.people";
    private static final String WORK = "work_list.work";
    private static final String PERSONAL = "work_list.personal";
    private static final String ASKED = "work_list.asked";

    private final KeyValueStore store;

    public WorkList(KeyValueStore store) { this.store = store; }

    private Set<String> read(String key) {
        Set<String> out = new LinkedHashSet<>();
        String v = store.get(key);
        if (v == null) return out;
        try {
            JSONArray a = new JSONArray(v);
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException ignored) {}
        return out;
    }

    private void write(String key, Set<String> s) {
        store.put(key, s.isEmpty() ? null : new JSONArray(s).toString());
    }

    public synchronized boolean isWork(String e164) {
        return read(PEOPLE).contains(e164) || read(WORK).contains(e164);
    }

    public synchronized boolean isPersonal(String e164) { return read(PERSONAL).contains(e164); }

    /** Records a Work or Personal answer; the later answer wins. */
    public synchronized void mark(String e164, boolean work) {
        Set<String> w = read(WORK), p = read(PERSONAL);
        if (work) { w.add(e164); p.remove(e164); } else { p.add(e164); w.remove(e164); }
        write(WORK, w);
        write(PERSONAL, p);
    }

    /** Replaces the numbers of the backend's people. */
    public synchronized void setPeople(Collection<String> numbers) {
        write(PEOPLE, new LinkedHashSet<>(numbers));
    }

    public synchronized boolean asked(String e164) { return read(ASKED).contains(e164); }

    public synchronized void markAsked(String e164) {
        Set<String> a = read(ASKED);
        if (a.add(e164)) write(ASKED, a);
    }

    public synchronized void forgetAsked(String e164) {
        Set<String> a = read(ASKED);
        if (a.remove(e164)) write(ASKED, a);
    }

    public synchronized void clear() {
        for (String k : new String[]{PEOPLE, WORK, PERSONAL, ASKED}) store.put(k, null);
    }
}
