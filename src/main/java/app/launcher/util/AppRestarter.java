/*
 * restartApp runs a check-in sync on the application-wide context, passing false as the second
 * argument.
 */
package app.launcher.util;

import app.checkin2.CheckInSync;

import com.melvovio.app.TCApplication;

public class AppRestarter {
    public static void restartApp(String reason) {
        CheckInSync.
                syncCheckIns(
                        TCApplication.getInstance().
                                getApplicationContext(), false);
    }
}
