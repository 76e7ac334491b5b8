package session;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.PrefsHelper;

import inbox.LoginManager;

/**
 * Inactivity logout of one event: the user's data for the event is cleared (clearEventData), the
 * event is marked as logged out, and the screen on top runs the same check it runs on resume,
 * which restarts the launcher to the splash screen or closes the screen with result 415.
 */
public class TimeoutLogout {

    public static void logout(TCActivity activity, String eventId) {
        if (activity == null) {
            return;
        }
        LoginManager.clearEventData(activity, eventId);
        PrefsHelper.TimeoutLogoutStore.setLoggedOut(activity, eventId, Boolean.TRUE);
        activity.runOnUiThread(activity::checkEventTimeout);
    }
}
