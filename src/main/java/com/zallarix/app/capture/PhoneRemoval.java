package com.zallarix.app.capture;

/** Takes the phone off Dracari: tells the backend if it can, then forgets everything here. */
public final class PhoneRemoval {
    private PhoneRemoval() {}

    /** True when the backend was told. The phone is forgotten either way. */
    public static boolean run(PhoneCaptureClient client, CaptureSettings settings,
            ContactSync.DracariContacts contacts, WorkList workList, CaptureQueue queue) {
        boolean told = client.remove();
        settings.forgetPhone();
        contacts.deleteAll();
        workList.clear();
        queue.clearAll();
        return told;
    }
}
