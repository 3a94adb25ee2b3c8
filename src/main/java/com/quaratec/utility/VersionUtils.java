/*
 * Named checks of the running Android API level against Build.VERSION.SDK_INT.
 */
package com.quaratec.utility;

import android.os.Build;

public class VersionUtils {

    public static final boolean DEBUG_CLASS = false;
    public static final String CLASS_NAME = VersionUtils.class.getSimpleName();

    public static final boolean DEBUG_METHOD_CALLS = false;

    /**
     * Comparisons are strict, so greaterThanApi15 is true from API 16 up.
     */
    public static boolean greaterThanApi15() {
        return (Build.VERSION.SDK_INT > 15);
    }

    public static boolean greaterThanApi16() {
        return (Build.VERSION.SDK_INT > 16);
    }

    public static boolean greaterThanApi17() {
        return (Build.VERSION.SDK_INT > 17);
    }

    public static boolean greaterThanApi18() {
        return (Build.VERSION.SDK_INT > 18);
    }

    public static boolean greaterThanApi19() {
        return (Build.VERSION.SDK_INT > 19);
    }

    public static boolean greaterThanApi20() {
        return (Build.VERSION.SDK_INT > 20);
    }

    public static boolean greaterThanApi21() {
        return (Build.VERSION.SDK_INT > 21);
    }

    /**
     * This is not the negation of greaterThanApi21, since both return false on API 21 exactly.
     */
    public static boolean lessThanApi21() {
        return (Build.VERSION.SDK_INT < 21);
    }

}
