package com.sytetix.android.util;

import android.os.Build;

/**
 * Checks for the device models that need their own handling.
 */
public class SystemUtil {

    private SystemUtil() {
    }

    /**
     * Motorola/Zebra MC40: its model names start with "MC40" (e.g. MC40N0).
     */
    public static boolean isMc40() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(java.util.Locale.ROOT).startsWith("MC40");
    }

    /**
     * Spectralink handsets: the manufacturer is Spectralink.
     */
    public static boolean isSpectralink() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Spectralink");
    }
}
