/*
 * Wraps SharedPreferences in static helpers, grouped by feature: generic plain-value reads and
 * writes, stored login credentials, fingerprint prompt flags, a timeout logout flag, offline sync
 * timestamps and the last used camera. Every file is opened with mode 0 (Context.MODE_PRIVATE),
 * and every write uses commit, so it completes before the method returns. Login and passhash
 * values go through EncryptionUtils on both write and read, in files named from a base and an
 * optional project. The "fingerprint" file is shared: FingerprintSettings keeps its flags there
 * and CameraPreference keeps the camera choice there.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.melvovio.app.TCApplication;

import java.util.Date;

public class PrefsHelper {
    /**
     * Returns null for a null context instead of throwing, and callers must check for that.
     */
    public static SharedPreferences getPreferences(Context context, String sharedPreferencesName) {
        return context == null ? null : context.getSharedPreferences(sharedPreferencesName, 0);
    }

    /**
     * Keeps the same null contract as getPreferences; the returned editor changes nothing until
     * commit or apply is called on it.
     */
    public static SharedPreferences.Editor getEditor(Context context, String sharedPreferencesName) {
        if(context == null) {
            return null;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, 0);
        if(sharedPreferences == null) {
            return null;
        }

        return sharedPreferences.edit();
    }

    /**
     * With encrypt set, the stored string is the EncryptionUtils output, not the value itself.
     */
    private static final void writeValue(Context context, String fileName, String key, String value,
                                         boolean encrypt) {
        SharedPreferences sp = context.getSharedPreferences(fileName, 0);
        String saveContent = value;
        if (encrypt) {
            saveContent = EncryptionUtils.encrypt(context, value, value);
        }
        sp.edit().putString(key, saveContent).commit();
    }

    public static final void putPlainValue(Context context, String fileName, String key, String value) {
        writeValue(context, fileName, key, value, false);
    }

    /**
     * In encrypted mode a missing or blank entry returns def without decrypting; in plain mode def
     * is returned only when the key is absent, so a stored empty string comes back unchanged.
     */
    private static final String readValue(Context context, String fileName, String key,
                                          String def, boolean encrypt) {
        SharedPreferences sp = context.getSharedPreferences(fileName, 0);
        if (encrypt) {
            String value = sp.getString(key, "");
            if (StringUtil.isBlankOrNull(value))
                return def;
            return EncryptionUtils.decrypt(context, value, value);
        } else {
            return sp.getString(key, def);
        }
    }

    public static final String getPlainValue(Context context, String fileName, String key, String def) {
        return readValue(context, fileName, key, def, false);
    }

    public static class LoginStore {

        /**
         * On API 24 and later the whole file is deleted; older versions empty it instead, leaving
         * an empty file behind.
         */
        public static void clearLogin(Context context, String base, String project) {
            String prefName = prefsName(context, base, project);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences(prefName);
            } else {
                SharedPreferences sp = context.getSharedPreferences(prefName, 0);
                SharedPreferences.Editor e = sp.edit();
                e.clear();
                e.commit();
            }
        }

        /**
         * Returns "" when no preferences object is obtained, null when no login is stored, and
         * otherwise the decrypted login; a null project is treated as "".
         */
        public static String getLogin(Context context, String base, String project) {
            SharedPreferences sp = context.getSharedPreferences(prefsName(context, base, project == null ? "" : project), 0);
            if (sp == null)
                return "";
            String value = sp.getString("login", "");
            if (StringUtil.isBlankOrNull(value))
                return null;
            return EncryptionUtils.decrypt(context, value, value);
        }

        @Deprecated
        public static void setSkipNextLogout(Context context, Boolean activate) {
            SharedPreferences sp = context.getSharedPreferences("fingerprint_skip_logout", 0);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("skipNextLogout", activate);
            e.commit();
        }

        /**
         * Reads the same "fingerprint_skip_logout" file and key that both setters write; the flag
         * defaults to false.
         */
        public static boolean isSkipNextLogout(Context context) {
            SharedPreferences sp = context.getSharedPreferences("fingerprint_skip_logout", 0);
            return sp.getBoolean("skipNextLogout", false);
        }


        /**
         * Both values are encrypted and written in a single commit, to the file that getLogin and
         * getPasshash read.
         */
        public static void saveLogin(Context context, String base, String project, String login, String passhash) {
            SharedPreferences sp = context.getSharedPreferences(prefsName(context, base, project == null ? "" : project), 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("login", EncryptionUtils.encrypt(context, login, login));
            editor.putString("passhash", EncryptionUtils.encrypt(context, passhash, passhash));
            editor.commit();
        }

        /**
         * Does the same as setSkipNextLogout but takes its context from TCApplication, so the
         * caller needs none.
         */
        public static void setSkipNextLogoutDefault(Boolean activate) {
            SharedPreferences sp = TCApplication.getInstance().getApplicationContext().getSharedPreferences("fingerprint_skip_logout", 0);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("skipNextLogout", activate);
            e.commit();
        }

        /**
         * Base "eu" and project "p1" give "fingerprint_login_eu_p1" when BuildFlags.isUserScoped()
         * is true and "fingerprint_login_eu" otherwise; a blank project always gives the unscoped
         * name.
         */
        private static String prefsName(Context context, String base, String project) {
            String prefsName = "fingerprint_login_" + base;
            if (BuildFlags.isUserScoped() && !StringUtil.isBlankOrNull(project)) {
                prefsName += "_" + project;
            }
            return prefsName;
        }

        /**
         * Works like getLogin, but has no branch for a null preferences object: it returns null
         * when nothing is stored and otherwise the decrypted passhash.
         */
        public static String getPasshash(Context context, String base, String project) {
            SharedPreferences sp = context.getSharedPreferences(prefsName(context, base, project == null ? "" : project), 0);
            String value = sp.getString("passhash", "");
            if (StringUtil.isBlankOrNull(value))
                return null;
            return EncryptionUtils.decrypt(context, value, value);
        }
    }

    public static class FingerprintSettings {

        /**
         * Returns true only on API 23 and later, with fingerprint hardware present and at least
         * one fingerprint enrolled, and only while the prompt-shown flag is unset.
         */
        public static boolean shouldShowPrompt(Context context) {
            FingerprintManager fingerprintManager = null;
            boolean isFingerprintAvailable = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected() &&
                        fingerprintManager.hasEnrolledFingerprints()) {
                    isFingerprintAvailable = true;
                }
            }

            if (!isFingerprintAvailable) {
                return false;
            }

            SharedPreferences storage = context.getSharedPreferences("fingerprint", 0);
            return !storage.getBoolean("fingerprint_prompt_shown", false);
        }

        public static boolean isEnabled(Context context) {
            SharedPreferences storage = context.getSharedPreferences("fingerprint", 0);
            return storage.getBoolean("fingerprint_enabled", false);
        }

        public static void setEnabled(Context context, boolean enabled) {
            SharedPreferences storage = context.getSharedPreferences("fingerprint", 0);
            SharedPreferences.Editor editor = storage.edit();
            editor.putBoolean("fingerprint_enabled", enabled);
            editor.commit();
        }

        public static void setPromptShown(Context context, boolean shown) {
            SharedPreferences storage = context.getSharedPreferences("fingerprint", 0);
            SharedPreferences.Editor editor = storage.edit();
            editor.putBoolean("fingerprint_prompt_shown", shown);
            editor.commit();
        }

        /**
         * Requires the enabled flag and a non-null stored login; getLogin's "" result for a
         * missing preferences object also counts as available.
         */
        public static boolean isLoginAvailable(Context context, String base, String project) {
            boolean isEnabled = FingerprintSettings.isEnabled(context);
            if (!isEnabled)
                return false;
            return LoginStore.getLogin(context, base, project) != null;
        }

    }

    public static class TimeoutLogoutStore {
        /**
         * Each base has its own "timeout_logout_" file; isLoggedOut defaults to false when nothing
         * was written.
         */
        public static void setLoggedOut(Context context, String base, Boolean activate) {
            SharedPreferences sp = context.getSharedPreferences("timeout_logout_" + base, 0);

            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("logout", activate);
            e.commit();
        }

        public static boolean isLoggedOut(Context context, String base) {
            SharedPreferences sp = context.getSharedPreferences("timeout_logout_" + base, 0);

            return sp.getBoolean("logout", false);
        }
    }

    public static class OfflineCheckinSync
    {
        /**
         * Returns "" both for a null context and when no sync has been recorded.
         */
        public static String getLastSyncTimestamp(Context context, String base) {
            SharedPreferences sp = getPrefs(context, base);
            if (sp == null)
                return "";
            String value = sp.getString("sync_timestamp", "");
            return value;
        }

        private static SharedPreferences getPrefs(Context context, String base) {
            return getPreferences(context, "checkin_offline_" + base);
        }

        /**
         * Stores the current time as text from DateFormatter.formatDateLocalized, so readers get
         * back that display string, not milliseconds.
         */
        public static void updateSyncTimestamp(Context context, String base) {
            long now = System.currentTimeMillis();
            String currentTimestamp = DateFormatter.formatDateLocalized(context, new Date(now));
            SharedPreferences sp = getPrefs(context, base);
            if (sp == null)
                return;
            SharedPreferences.Editor e = sp.edit();
            if (e == null)
                return;
            e.putString("sync_timestamp", currentTimestamp);
            e.commit();
        }


        /**
         * Stores "1" or "0" as strings; turning offline use off also removes the sync timestamp in
         * the same commit, so getLastSyncTimestamp then returns "".
         */
        public static void setOfflineUsage(Context context, String base, boolean activate) {
            SharedPreferences sp = getPrefs(context, base);
            if (sp == null)
                return;
            SharedPreferences.Editor e = sp.edit();
            if (e == null)
                return;
            e.putString("offline_usage", activate ? "1" : "0");
            if (!activate)
                e.remove("sync_timestamp");
            e.commit();
        }

        public static boolean isOfflineUsage(Context context, String base) {
            SharedPreferences sp = getPrefs(context, base);
            if (sp == null)
                return false;
            // Any value other than exactly "1", including a missing one, means offline use is off.
            String ret = sp.getString("offline_usage", "0");
            return ret.equals("1");
        }
    }

    public static class RegistrantsSync
    {
        /**
         * Uses date-and-time formatting and one "registrants_offline" file with no base, and does
         * nothing when no editor can be obtained.
         */
        public static void markSynced(Context context) {
            long now = System.currentTimeMillis();
            String currentTimestamp = DateFormatter.formatDateTimeLocalized(context, new Date(now));
            SharedPreferences.Editor e = getEditor(context, "registrants_offline");
            if (e == null)
                return;
            e.putString("sync_timestamp", currentTimestamp);
            e.commit();
        }
    }

    public static class CameraPreference {
        /**
         * Falls back to "back" both for a null context and for an unset value.
         */
        public static String getLastUsedCamera(Context context) {
            SharedPreferences sp = getPreferences(context, "fingerprint");
            if (sp == null)
                return "back";
            return sp.getString("last_used_camera", "back");
        }

        public static void setLastUsedCamera(Context context, String camera) {
            SharedPreferences.Editor e = getEditor(context, "fingerprint");
            if (e == null)
                return;
            e.putString("last_used_camera", camera);
            e.commit();
        }

        /**
         * Any value other than "front" switches to "front": "back" gives "front", "front" gives
         * "back", and an unknown "x" gives "front".
         */
        public static void toggleLastUsedCamera(Context context) {
            String camera = getLastUsedCamera(context);
            if (camera.equals("front"))
                setLastUsedCamera(context, "back");
            else
                setLastUsedCamera(context, "front");
        }
    }
}
