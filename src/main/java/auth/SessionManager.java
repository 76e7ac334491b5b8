package auth;

import android.database.Cursor;

import database.AppDatabase;
import model.AuthSettings;

public class SessionManager {

    public SessionManager() {

    }

    public static AuthSettings findSettingsByAppId(int appId) {
        AuthSettings loginSession = null;
        Cursor c = AppDatabase.getDatabase().rawQuery("SELECT * FROM user_settings_app WHERE appid = ?", new Object[]{appId});

        if (c.moveToFirst()) {
            do {
                loginSession = new AuthSettings(c);
            } while (c.moveToNext());
        }
        c.close();
        return loginSession;
    }

    public static AuthSettings findSettingsByAppIdString(String appIdString) {
        return appIdString != null ? findSettingsByAppId(Integer.parseInt(appIdString)) : null;
    }

    public static void saveSettings(AuthSettings loginSession) {
        AppDatabase.replaceRow("user_settings_app", loginSession.toContentValues());
    }

    public static AuthSettings findSettingsByAppIdValue(String appId) {
        return appId != null ? findSettingsByAppId(Integer.parseInt(appId)) : null;
    }
}
