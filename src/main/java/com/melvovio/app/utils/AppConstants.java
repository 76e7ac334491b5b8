package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.sisglobalforum20197935.R;

public class AppConstants {
    public static boolean loggingEnabled = false;
    /** The app id of this build, as configured in the resources. */
    public static final String APP_ID = TCApplication.getInstance().getResources().getString(R.string.appId);
    /** The key under which the app's labels and appearance are selected; it is the app id. */
    public static final String APP_KEY = APP_ID;
	public static String appId = APP_ID;
    /** The app picked by a container build (Loopd) or by a push; the build's own app by default. */
    public static String currentAppId = APP_ID;
    /** Name under which the login and fingerprint settings of this app are stored. */
    public static String prefsName = APP_ID;
    /** Prefix of the per-event preference files. */
    public static String prefsPrefix = "melvovio" + APP_ID;
    public static boolean isTablet = TCApplication.getInstance().getResources().getBoolean(R.bool.tablet);
    /** Phones show gallery images at half size to save memory. */
    public static boolean useHalfSizeImages = !isTablet;
    public static boolean useFragmentBackStack = false;
    public static boolean useDrawerLauncher = false;

    public static String getKey() {
        return EncryptionUtils.EMPTY_VALUE + "lbnRy";
    }

    public static class Logger {
        public static boolean enabled = true;

        public static void log(String message) {
            Logger.logWithTag("LOG", message);
        }

        public static void log(String tag, String message) {
            logWithTag(tag, message);
        }

        public static void debug(String tag, String message) {
            logWithTag(tag, message);
        }

        public static void info(String tag, String message) {
            logWithTag(tag, message);
        }

        @SuppressLint("AndroidLogDetector")
        public static void error(String tag, String message) {
            if (1 == TCApplication.getInstance().getResources().getInteger(R.integer.log)) {
                Log.e("FRD_" + tag, String.valueOf(message));
            }
        }

        public static void logError(String tag, String message) {
            error(tag, message);
        }

        @SuppressLint("AndroidLogDetector")
        public static void logWithTag(String tag, String message) {
            if (1 == TCApplication.getInstance().getResources().getInteger(R.integer.log)) {
                Log.v("FRD_" + tag, message);
            }
        }
		@SuppressLint("AndroidLogDetector")
		public static void logException(String TAG, String message, Exception e) {
			if (1 == TCApplication.getInstance().getResources().getInteger(R.integer.log)) {
				Log.v("FRD_" + TAG, message);
				if (e != null) {
					e.printStackTrace();
				}
			}
		}
    }

}
