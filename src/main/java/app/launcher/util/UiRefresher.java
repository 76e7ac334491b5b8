/*
 * Runs the activity's refreshUi on its UI thread, so any thread can call it.
 */
package app.launcher.util;

import com.melvovio.app.TCActivity;

public class UiRefresher {
    public static void refreshOnUiThread(TCActivity activity) {
        activity.runOnUiThread(activity::refreshUi);
    }
}
