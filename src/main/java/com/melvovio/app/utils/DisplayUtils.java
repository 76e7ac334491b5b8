package com.melvovio.app.utils;

import android.app.Activity;

/** Display helpers of the activity on screen. */
public class DisplayUtils {

    public static class Units {

        /** Refreshes the activity's action bar items (badges, counts) once the given delay has passed. */
        public static void runAfterDelay(final Activity activity, long delayMillis) {
            if (activity == null) {
                return;
            }
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.invalidateOptionsMenu();
                }
            }, delayMillis);
        }
    }
}
