package com.melvovio.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.ServerApi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import inbox.LoginManager;

/**
 * Start-up sync that Splash starts when the device is online: the app data (getApp) and, for an
 * app with a single event, that event's data (getEvent) are synced, and the outcome is broadcast
 * to Splash on packageName + ".update":
 * <ul>
 * <li>updatingEvent (true before, false after the event sync) with eventid;</li>
 * <li>startnext: data is ready, Splash shows the splash image and routes on;</li>
 * <li>activate (+ passwordRecovery, eventId): the account must be activated first;</li>
 * <li>passwordRecovery: the password must be reset on the login screen;</li>
 * <li>none of these (eventid only): the user must sign in.</li>
 * </ul>
 */
public class UpdateService extends IntentService {

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent work) {
        JsonSyncParser.LoginResult result = null;
        String eventId = null;
        try {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("appid", AppConstants.appId));
            pairs.add(new BasicNameValuePair("bundleid", getPackageName()));
            pairs.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(this, null)));
            pairs.add(new BasicNameValuePair("deviceid", AppSettingsUtils.getDeviceId(this)));
            pairs.add(new BasicNameValuePair("os", "Android"));
            pairs.add(new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("app", "id", AppConstants.appId).getHtmlOrDefault("timestamp", "")));
            pairs.addAll(LoginManager.buildSessionParams(this));
            String bundleId = getPackageName();
            if (bundleId != null && bundleId.contains(".demoapp")) {
                pairs.add(new BasicNameValuePair("status", "pre-event"));
            }

            JsonSyncParser parser = new JsonSyncParser(this);
            result = parser.parseSyncStream(ServerApi.openGzipStream("getApp", pairs, true), true);
            // as EventSplashScreen does after the app sync: the app's labels and appearance load
            AppPrefs.selectApp(AppConstants.APP_KEY);
            AppPrefs.setAppId(AppConstants.APP_KEY);

            if (result == JsonSyncParser.LoginResult.Continue && AppDatabase.countAll("events") == 1) {
                DataRow event = AppDatabase.getFirstRow("events");
                eventId = event.getHtmlOrDefault("id", "");

                Intent updating = updateIntent();
                updating.putExtra("eventid", eventId);
                updating.putExtra("updatingEvent", true);
                sendBroadcast(updating);

                pairs.add(new BasicNameValuePair("eventid", eventId));
                pairs.add(new BasicNameValuePair("timestamp", event.getHtmlOrDefault("timestamp", "")));
                result = parser.syncEventData(ServerApi.openGzipStream("getEvent", pairs, true), eventId, false);
                // as LoadEventFragment does after the event sync: the event's own labels and appearance load
                AppPrefs.trackEvent(AppConstants.appId, eventId);
                AppPrefs.setAppEvent(AppConstants.appId, eventId);

                Intent done = updateIntent();
                done.putExtra("eventid", eventId);
                done.putExtra("updatingEvent", false);
                sendBroadcast(done);
            }
        } catch (Exception e) {
            AppConstants.Logger.log("UpdateService", "Sync failed: " + e.getMessage());
        }

        Intent outcome = updateIntent();
        if (eventId != null) {
            outcome.putExtra("eventid", eventId);
        }
        if (result == null || result == JsonSyncParser.LoginResult.Continue) {
            // Also offline or on a failed sync: Splash goes on with the data already stored
            outcome.putExtra("startnext", true);
        } else if (result == JsonSyncParser.LoginResult.ACTIVATION
                || result == JsonSyncParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY) {
            outcome.putExtra("activate", true);
            outcome.putExtra("passwordRecovery", result == JsonSyncParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY);
            outcome.putExtra("eventId", eventId);
        } else if (result == JsonSyncParser.LoginResult.PASSWORD_RECOVERY) {
            outcome.putExtra("passwordRecovery", true);
        }
        sendBroadcast(outcome);
    }

    private Intent updateIntent() {
        return new Intent(getPackageName() + ".update");
    }
}
