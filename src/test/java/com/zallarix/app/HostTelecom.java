package com.zallarix.app;

import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The device's Telecom, for the whole run (robolectric.properties): Robolectric leaves
 * isIncomingCallPermitted unshadowed (always false). Here a Telecom that refuses every incoming
 * call (DENY_ALL) does not permit one; otherwise (MANUAL, the default, or ALLOW_ALL) it does.
 */
@Implements(TelecomManager.class)
public class HostTelecom extends ShadowTelecomManager {
    @Implementation
    protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
        // A null handle is never permitted; only DENY_ALL refuses, so MANUAL and ALLOW_ALL both
        // permit.
        return handle != null && getCallRequestMode() != CallRequestMode.DENY_ALL;
    }
}
