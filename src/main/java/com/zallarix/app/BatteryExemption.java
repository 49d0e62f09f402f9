package com.zallarix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Whether the app declares REQUEST_IGNORE_BATTERY_OPTIMIZATIONS and so may
 * ask for the exemption directly.
 */
final class BatteryExemption {

    static final String PERMISSION = "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS";

    private BatteryExemption() {}

    static boolean mayAskDirectly(String[] requestedPermissions) {
        // A null list counts as not declared.
        if (requestedPermissions == null) return false;
        for (String p : requestedPermissions) {
            if (PERMISSION.equals(p)) return true;
        }
        return false;
    }

    /** Reads the app's own requested permissions. */
    static boolean mayAskDirectly(Context ctx) {
        // Any failure in the package lookup reads as "may not ask directly".
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            return mayAskDirectly(info.requestedPermissions);
        } catch (Exception e) {
            return false;
        }
    }
}
