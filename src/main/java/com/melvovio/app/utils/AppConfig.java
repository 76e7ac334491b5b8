package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.sisglobalforum20197935.R;

public class AppConfig {
    public static boolean loggingEnabled = false;
	public static String appId = TCApplication.getInstance().getResources().getString(R.string.appId);

    public static String getKey() {
        return EncryptionUtils.EMPTY_VALUE + "lbnRy";
    }

    public static class Logger {
        public static boolean enabled = true;

        public static void log(String message) {
            Logger.logWithTag("LOG", message);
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
