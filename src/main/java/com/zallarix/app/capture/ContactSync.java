package com.zallarix.app.capture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the phone's Dracari contact list the same as the backend's people, and their numbers on
 * the work list.
 */
public final class ContactSync {

    /** The phone's Dracari contact list, by person id. */
    public interface DracariContacts {
        Map<String, PhoneCaptureClient.Person> all();
        void upsert(PhoneCaptureClient.Person p);
        void delete(String personId);
        void deleteAll();
    }

    private final DracariContacts contacts;
    private final WorkList workList;

    public ContactSync(DracariContacts contacts, WorkList workList) {
        this.contacts = contacts;
        this.workList = workList;
    }

    /** Writes new and changed people, removes the ones gone. Returns how many rows changed. */
    public int sync(List<PhoneCaptureClient.Person> people) {
        List<String> numbers = new ArrayList<>();
        // In the form filing compares: digits with the leading +, as the phone's numbers are filed.
        for (PhoneCaptureClient.Person p : people)
            for (String n : p.numbers) numbers.add("+" + n.replaceAll("[^0-9]", ""));
        workList.setPeople(numbers);

        if (contacts instanceof AndroidDracariContacts) ((AndroidDracariContacts) contacts).ensureAccount();
        Map<String, PhoneCaptureClient.Person> have = contacts.all();
        int changed = 0;
        HashSet<String> keep = new HashSet<>();
        for (PhoneCaptureClient.Person p : people) {
            keep.add(p.id);
            if (!same(have.get(p.id), p)) { contacts.upsert(p); changed++; }
        }
        for (String id : have.keySet()) if (!keep.contains(id)) { contacts.delete(id); changed++; }
        return changed;
    }

    private static boolean same(PhoneCaptureClient.Person a, PhoneCaptureClient.Person b) {
        if (a == null) return false;
        return Objects.equals(a.name, b.name)
                && Objects.equals(blankToNull(a.company), blankToNull(b.company))
                && new HashSet<>(a.numbers).equals(new HashSet<>(b.numbers));
    }

    private static String blankToNull(String s) { return s == null || s.isEmpty() ? null : s; }
}
