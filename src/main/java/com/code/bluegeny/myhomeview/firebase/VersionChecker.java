package com.code.bluegeny.myhomeview.firebase;

import android.content.Context;

/**
 * Compares this app's version code with one a device reported (its "AppCode", a number as text).
 */
public class VersionChecker {

    /** True when this app's version code is at least the given one; false for a code that is no number. */
    public static boolean isVersionAtLeast(Context context, String appCode) {
        try {
            return DeviceUtils.getVersionCode(context) >= Integer.parseInt(appCode.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
