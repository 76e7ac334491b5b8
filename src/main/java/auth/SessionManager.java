/*
 * Static helpers that read and write per-app settings rows in the user_settings_app table,
 * building AppConfig objects from cursor rows.
 */
package auth;

import android.database.Cursor;

import app.database.AppDatabase;
import app.model.AppConfig;

public class SessionManager {

    public SessionManager() {

    }

    public static AppConfig findSettingsByAppId(int appId) {
        AppConfig loginSession = null;
        // The app id is passed as a bound query parameter rather than joined into the SQL.
        Cursor c = AppDatabase.getDatabase().rawQuery("SELECT * FROM user_settings_app WHERE appid = ?", new Object[]{appId});

        // When several rows match, each one is built but only the last is returned; with no match
        // the result is null.
        if (c.moveToFirst()) {
            do {
                loginSession = new AppConfig(c);
            } while (c.moveToNext());
        }
        c.close();
        return loginSession;
    }

    public static AppConfig findSettingsByAppIdString(String appIdString) {
        // A null id gives null, and a non-numeric id throws NumberFormatException.
        return appIdString != null ? findSettingsByAppId(Integer.parseInt(appIdString)) : null;
    }

    public static void saveSettings(AppConfig loginSession) {
        AppDatabase.replaceRow("user_settings_app", loginSession.toContentValues());
    }

    public static AppConfig findSettingsByAppIdValue(String appId) {
        return appId != null ? findSettingsByAppId(Integer.parseInt(appId)) : null;
    }
}
