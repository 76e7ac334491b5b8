package cleanup;

import android.content.Context;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.PrefsHelper;

import java.util.List;

import app.database.AppDatabase;
import inbox.LoginManager;

/**
 * Run when the app is launched again or destroyed: the user data of every event whose login
 * settings have the inactivity timeout on is cleared and the event is marked as logged out, so a
 * timed session never outlives the process.
 */
public class DataCleaner {

    public static void clear(Context context) {
        List<DataRow> rows = AppDatabase.queryWhere("loginsettings", "timeoutenabled", "1");
        for (DataRow row : rows) {
            String eventId = row.getHtmlOrDefault("eventid", "");
            if (eventId == null || eventId.isEmpty() || !LoginManager.hasUserId(context, eventId)) {
                continue;
            }
            LoginManager.clearEventData(context, eventId);
            PrefsHelper.TimeoutLogoutStore.setLoggedOut(context, eventId, Boolean.TRUE);
        }
    }
}
