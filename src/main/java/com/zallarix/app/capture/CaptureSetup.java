package com.zallarix.app.capture;

import java.util.ArrayList;
import java.util.List;

/** The set-up screen's choices and the settings they write. */
public final class CaptureSetup {

    /** {wire, label, description} */
    public static final String[][] USE_CHOICES = {
            {Use.WORK_ONLY.wire, "Work only",
                    "Every text and call on this phone is work and is filed."},
            {Use.WORK_AND_PERSONAL.wire, "Work and personal",
                    "Only numbers known as work are filed. You are asked about new numbers."},
    };

    /** {key, sentence}; the keys match AndroidSources.Facts.permissions(), index 5 is battery. */
    public static final String[][] PERMISSION_SENTENCES = {
            {"sms", "Texts: to file work texts and picture messages."},
            {"call_log", "Call history: to file who called and when, and for how long."},
            {"contacts", "Contacts: to know who a number is, and to keep the Dracari contact list."},
            {"phone_state", "Phone: to tell which SIM a text or call came through."},
            {"notifications", "Notifications: to ask about new numbers and show that filing runs."},
            {"battery", "Battery: set Dracari to Unrestricted, so the phone does not put filing to sleep."},
    };

    private final CaptureSettings settings;

    public CaptureSetup(CaptureSettings settings) { this.settings = settings; }

    /** The SIMs that still have no work or personal role. */
    public List<SimInfo> missing(List<SimInfo> sims) {
        List<SimInfo> out = new ArrayList<>();
        for (SimInfo s : sims) if (settings.simRole(s.subscriptionId) == null) out.add(s);
        return out;
    }

    public void phoneEnrolled(String phoneId, String key) { settings.setPhone(phoneId, key); }

    public void chooseUse(Use use) { settings.setUse(use); }

    public void nameSim(int subscriptionId, Role role) { settings.setSimRole(subscriptionId, role); }
}
