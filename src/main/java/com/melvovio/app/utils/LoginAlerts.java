package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import appsettings.AppPrefs;

/*
 * Tells the user that the stored login of an event was refused by the server.
 */
public class LoginAlerts {

    public static class NotificationHelper {
        private static final int LOGIN_ERROR_NOTIFICATION_ID = 9100;

        /** Shows a notification that opens the app again, so the user can log in anew. */
        public static void showLoginError(Context context, String appId, String eventId) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("appid", appId);
            intent.putExtra("eventid", eventId);
            com.melvovio.app.utils.NotificationHelper.showNotification(context, LOGIN_ERROR_NOTIFICATION_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                    AppPrefs.getRawString("login_alert_message_incorrect_credentials"),
                    intent, context.getApplicationInfo().icon);
        }
    }
}
