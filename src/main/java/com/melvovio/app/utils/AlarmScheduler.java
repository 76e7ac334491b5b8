package com.melvovio.app.utils;

/**
 * Holds two of the pieces from which StringUtil.prefetchAll assembles the keys that
 * ViewUtils.verifySignatures checks. The pieces are hidden values of the original build that
 * were not supplied with these sources, so they are empty here and the check fails closed.
 * Scheduling itself goes through NotificationHelper.
 */
public class AlarmScheduler {

    public static String getBaseDir() {
        return "";
    }

    public static String getAltBaseDir() {
        return "";
    }
}
