/*
 * Routes an activity out of the launcher according to the login permission mode, and ignores a
 * null activity. If the mode is neither "loginenabled" nor "private", a BaseLauncher logs out and
 * any other activity finishes with result 245. Otherwise the login is cleared first, then a
 * BaseLauncher restarts to splash and any other activity finishes with result 415.
 */
package app.launcher.util;

import android.app.Activity;

import com.melvovio.app.modules.launcher.BaseLauncher;

import inbox.LoginManager;

public class LauncherNavigator {
    public static void routeLauncher(Activity activity) {
        if (activity == null) return;
        if (!LoginManager.getPermissions(activity).equals("loginenabled") && !LoginManager.getPermissions(activity).equals("private")) {
            if (activity instanceof BaseLauncher) {
                ((BaseLauncher) activity).logout();
            } else {
                // The result code tells the calling activity which branch ran.
                activity.setResult(245);
                activity.finish();
            }
        }
        else {
            LoginManager.logout(activity);
            if (activity instanceof BaseLauncher) {
                ((BaseLauncher) activity).restartToSplash(null);
            } else {
                activity.setResult(415);
                activity.finish();
            }
        }
    }
}
