/*
 * Reads app-update flags from the preferences given by LoginManager.getAppUpdatePrefs. The
 * "shouldupdate" and "notifyuser" flags are true only when they hold the string "1", and
 * "updateDialogShown" is a boolean. It compares the installed versionName with the version cached
 * by saveVersion. The update dialog is due when an update is wanted, the user is flagged for
 * notice and the dialog has not been shown yet.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import inbox.LoginManager;

public class UpdateChecker {
    private static String KEY_VERSION = "version";
    private static String KEY_SHOULD_UPDATE = "shouldupdate";
    private static String KEY_NOTIFY_USER = "notifyuser";
    private static String KEY_UPDATE_DIALOG_SHOWN = "updateDialogShown";

    public static boolean shouldUpdate(Context context) {
        boolean result = false;

        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            result = "1".equalsIgnoreCase(prefs.getString(KEY_SHOULD_UPDATE, ""));
        }

        return result;
    }

    public static SharedPreferences getPreferences(Context context) {
        return LoginManager.getAppUpdatePrefs(context);
    }

    public static boolean isVersionChanged(Context context) {
        boolean result = false;

        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            String cachedVersion = prefs.getString(KEY_VERSION, "");

            // An empty cache differs from any non-empty installed version, so before saveVersion
            // has run the version counts as changed and isUpdateAvailable is false.
            result = ! getAppVersion(context).equalsIgnoreCase(cachedVersion);
        }

        return result;
    }

    public static boolean shouldNotify(Context context) {
        boolean result = false;

        // Both flags must be "1"; either missing gives false.
        if (shouldUpdate(context)) {
            if (isUserNotified(context)) {
                result = true;
            }
        }

        return result;
    }

    public static boolean isUpdateDialogShown(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean(KEY_UPDATE_DIALOG_SHOWN, false);
        }

        return false;
    }

    public static boolean shouldShowUpdateDialog(Context context) {
        boolean result = false;
        if (UpdateChecker.shouldUpdate(context)) {
            if (UpdateChecker.isUserNotified(context)) {
                result = !UpdateChecker.isUpdateDialogShown(context);
            }
        }


        return result;
    }

    // An update is available when the server asked for one for the version that is still installed
    public static boolean isUpdateAvailable(Context context) {
        // Once a newer build is installed, its versionName no longer matches the cached one, so
        // the server's request stops counting until saveVersion stores the new version.
        return shouldUpdate(context) && !isVersionChanged(context);
    }

    public static boolean isUserNotified(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            return "1".equalsIgnoreCase(prefs.getString(KEY_NOTIFY_USER, ""));
        }

        return false;
    }

    public static String getAppVersion(Context context) {
        // "0" is returned when the package lookup fails.
        String appVersion = "0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    public static void saveVersion(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(KEY_VERSION, getAppVersion(context));
        // commit writes synchronously, so a following isVersionChanged call sees the new version.
        editor.commit();
    }

}
