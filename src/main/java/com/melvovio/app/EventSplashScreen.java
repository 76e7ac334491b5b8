/*
 * Shows a splash image, then logs in and syncs app and event data in the background, and finishes
 * with a result for the activity that started it. createIntent packs the app id, event id, login
 * and password hash into extras, and onCreate reads them back. onCreate then shows the splash
 * image, builds the request parameters and starts LoginTask. The task's doInBackground fetches the
 * app and, when there is a single event or a given event id, that event's data. onPostExecute then
 * calls exitWithSuccess or exitWithError, and both finish with RESULT_OK and put the real outcome
 * in the EXTRA_RESULT extra. LoginTask shares the outer login and passwordHash fields and adds to
 * the parameter list it was given.
 */
package com.melvovio.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import appsettings.AppPrefs;
import appsettings.AppearanceUpdater;
import appsettings.ControlAppearance;
import app.database.AppDatabase;
import inbox.LoginManager;
import app.messages.AppInitializer;
import app.notes.NoteSync;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import image.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.NorteTixApi;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.sisglobalforum20197935.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventSplashScreen extends TCActivity {
    /**
     * These keys are written by createIntent and read back in onCreate, so both sides must use the
     * same constants.
     */
    private static final String EXTRA_APPID = "appID";
    private static final String EXTRA_EVENTID = "eventId";
    private static final String EXTRA_LOGIN = "login";
    private static final String EXTRA_PASSWORD_HASH = "passwordHash";

    private String appId;
    private String eventId;
     private String splashName;


    private String login;
    private String passwordHash;

    /**
     * The caller starts the returned intent, and the outcome comes back through the extras set by
     * finishWithResultCode or finishWithResultMessage.
     */
    public static final Intent createIntent(Context context, String appId, String eventId, String login, String passwordHash){
        Intent intent = new Intent(context, EventSplashScreen.class);
        intent.putExtra(EXTRA_APPID, appId);
        intent.putExtra(EXTRA_EVENTID, eventId);
        intent.putExtra(EXTRA_LOGIN, login);
        intent.putExtra(EXTRA_PASSWORD_HASH, passwordHash);
        return intent;
    }
     /**
      * A blank link falls back to a bundled drawable: the tablet landscape or tablet portrait
      * image on tablets, chosen by the current orientation, and the plain splash image on other
      * devices. Any other link is handed to ImageUtil to load.
      */
     private void showSplash(ImageView view, String imageLink) {
        if (StringUtil.isBlankOrNull(imageLink)) {
            if (NetworkState.isTablet(this.getApplicationContext())) {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    view.setImageResource(R.drawable.splash_tablet_landscape);
                }
                else {
                    view.setImageResource(R.drawable.splash_tablet_portrait);
                }
            } else {
                view.setImageResource(R.drawable.splash);
            }
        } else {
            ImageUtil.showImage(view, imageLink);
        }
    }
    /**
     * The activity result is always RESULT_OK, so callers must read EXTRA_RESULT (1113 from the
     * task on failure) and EXTRA_MESSAGE to learn the outcome.
     */
    private void finishWithResultMessage(int errorCode, String errorMessage) {
        Intent output = new Intent();
        output.putExtra("EXTRA_RESULT", errorCode);
        output.putExtra("EXTRA_MESSAGE", errorMessage);
        this.setResult(RESULT_OK, output);
        this.finish();
    }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.splash);



            // Without an intent, all four fields stay null, so activationAllowed below becomes
            // false.
            if(getIntent() != null){
                appId = getIntent().getStringExtra(EXTRA_APPID);
                eventId = getIntent().getStringExtra(EXTRA_EVENTID);
                login = getIntent().getStringExtra(EXTRA_LOGIN);
                passwordHash = getIntent().getStringExtra(EXTRA_PASSWORD_HASH);
            }

            // The link may be blank for this app and event, and in that case showSplash uses the
            // bundled drawables.
            splashName = ControlAppearance.getImageLink(
                    "splashscreeniPhone5",
                    appId,
                    eventId
            );

            ImageView splash =(ImageView) this.findViewById(R.id.splash);
            showSplash(splash, splashName);

            // This list is handed to LoginTask, which adds more pairs to it before each server
            // call.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("appid", appId));


            // For manufacturer M, model X and release R, this value becomes "android__M X__R".
            params.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER+ " " + Build.MODEL + "__" +Build.VERSION.RELEASE));
            params.add(new BasicNameValuePair("lang", AppSettingsUtils.resolveLanguage(null)));
            params.add(new BasicNameValuePair("deviceid", AppSettingsUtils.getDeviceId(this)));
            params.add(new BasicNameValuePair("bundleid", this.getPackageName()));
            String os= "Android";
            params.add(new BasicNameValuePair("os", os));

            params.addAll(LoginManager.getLoginParams(this, login, passwordHash));

            // When a login is supplied, the task turns activation and password-recovery results
            // into LoginText, which counts as a failure with its own message.
            boolean activationAllowed = !StringUtil.isBlankOrNull(login);
            EventSplashScreen.LoginTask task =new EventSplashScreen.LoginTask(params, activationAllowed, eventId);
            task.execute();
    }

    /**
     * This is the same as finishWithResultMessage but without a message extra, and the task uses
     * it with code 1112 on success.
     */
    private void finishWithResultCode(int resultCode) {
        Intent output = new Intent();
        output.putExtra("EXTRA_RESULT", resultCode);
        this.setResult(RESULT_OK, output);
        this.finish();
    }

    /**
     * These static wrappers let the inner task's onPostExecute finish the outer activity.
     */
    static void exitWithError(EventSplashScreen splash, int resultCode, String errorMessage) {
        splash.finishWithResultMessage(resultCode, errorMessage);
    }

    static void exitWithSuccess(EventSplashScreen splash, int resultCode) {
        splash.finishWithResultCode(resultCode);
    }

    /**
     * Runs the network sync off the main thread. errorMessage is written in doInBackground and
     * read in onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        List<NameValuePair> params;
        String errorMessage;
        private String eventId;
        private boolean activationAllowed;

        /**
         * The boolean named login is stored as activationAllowed.
         */
        public LoginTask(List<NameValuePair> params, boolean login,  String eventId) {

            this.params = params;
            this.activationAllowed = login;
            this.eventId = eventId;
        }

        /**
         * Returns false and sets errorMessage when the event is listed in notaccessibleevents. For
         * example, a row whose status is "pre-event" in a package that is not a demo app gives the
         * unable-to-launch message, and any other listed status, or a demo package, gives the
         * permissions message.
         */
        private boolean validateEvent(String eventId) {
            boolean isDemoApp = EventSplashScreen.this.getPackageName() != null && EventSplashScreen.this.getPackageName().contains(".demoapp");
            // With a blank id, any row in notaccessibleevents is enough to refuse. An empty table
            // lets the blank id fall through to the lookup below.
            if (StringUtil.isBlankOrNull(eventId) && AppDatabase.countAll("notaccessibleevents") > 0) {
                errorMessage = AppPrefs.getRawString("splashscreen_error_user_permissions");
                return false;
            }
            boolean preEvent = false;
            boolean eventFound = false;
            DataRow eventRow = AppDatabase.getRowWhere("notaccessibleevents", "id", eventId);
            // A row missing either column is treated as not found, so the event is accepted.
            if (eventRow != null && eventRow.hasColumn("id") && eventRow.hasColumn("status")) {
                preEvent = eventRow.getString("status").equals("pre-event");
                eventFound = true;
            }
            if (eventFound) {
                if (preEvent && !isDemoApp) {
                    errorMessage = AppPrefs.getRawString("splashscreen_error_unable_to_launch_event");
                } else {
                    errorMessage = AppPrefs.getRawString("splashscreen_error_user_permissions");
                }
                return false;
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            // This default message stays in place if an exception is thrown before a login result
            // replaces it.
            errorMessage = ControlAppearance.getLabel("login_alert_message_incorrect_credentials");
            try {
                JsonSyncParser parser = new JsonSyncParser(EventSplashScreen.this);
                JsonSyncParser.LoginResult loginResult;
                // With no event id, the whole app is fetched through getApp first.
                if (StringUtil.isBlankOrNull(eventId)) {
                    String packageName = EventSplashScreen.this.getPackageName();
                    // Demo packages also request events with the "pre-event" status.
                    if (packageName != null && packageName.contains(".demoapp")) {
                        this.params.add(new BasicNameValuePair("status", "pre-event"));
                    }
                    InputStream stream = ServerApi.openGzipStream("getApp", this.params, true);
                    loginResult = parser.parseSyncStream(stream, true);

                    // LoginText is not Continue, so this rewrite makes the task fail with the
                    // LoginText message.
                    if (this.activationAllowed && (loginResult == JsonSyncParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY ||
                            loginResult == JsonSyncParser.LoginResult.ACTIVATION ||
                            loginResult == JsonSyncParser.LoginResult.PASSWORD_RECOVERY)) {
                        loginResult = JsonSyncParser.LoginResult.LoginText;
                    }
                    // Only a Continue result counts as success, and every other value leads to
                    // error code 1113.
                    success = loginResult == JsonSyncParser.LoginResult.Continue;

                    // The app is selected before the settings reload below, so the reload uses
                    // this app's preferences.
                    AppPrefs.selectApp(AppConstants.APP_KEY);
                    AppPrefs.setAppId(AppConstants.APP_KEY);


                    errorMessage = JsonSyncParser.loginMessage(loginResult);

                    AppSettingsUtils.resolveLanguage(null);
                    TCApplication.reloadSettings(EventSplashScreen.this.getBaseContext(), null);



                    // With exactly one event, that event is launched automatically. With none,
                    // success depends on validateEvent(""). With two or more, success stays true
                    // and no event is synced here.
                    if (success) {
                        int eventCount = AppDatabase.countAll("events");
                        if (eventCount == 1) { //Take the first event and try launching it
                            DataRow dataRow = AppDatabase.getFirstRow("events");
                            // This overwrites the task's eventId field, which the success steps
                            // below then use for splash images, saved login and sessions.
                            eventId = dataRow.getString("id");
                            if (!validateEvent(eventId)) {
                                return false;
                            }

                            this.params.add(new BasicNameValuePair("eventid", eventId));
                            this.params.add(new BasicNameValuePair("os", "Android"));
                            DataRow data = AppDatabase.getRowWhere("events", "id", eventId);
                            // The timestamp of the locally stored event is sent, along with the
                            // event id, to the getEvent call.
                            this.params.add(new BasicNameValuePair("timestamp", data.getString("timestamp")));
                            InputStream eventInputStream = ServerApi.openGzipStream("getEvent", this.params, true);
                            loginResult = parser.syncEvent(eventInputStream, eventId);
                            if (this.activationAllowed && (loginResult == JsonSyncParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY ||
                                    loginResult == JsonSyncParser.LoginResult.ACTIVATION ||
                                    loginResult == JsonSyncParser.LoginResult.PASSWORD_RECOVERY)) {
                                loginResult = JsonSyncParser.LoginResult.LoginText;
                            }
                            success = loginResult == JsonSyncParser.LoginResult.Continue;
                            errorMessage = JsonSyncParser.loginMessage(loginResult);

                            AppPrefs.trackEvent(AppConstants.APP_KEY, eventId);
                            AppPrefs.setAppEvent(AppConstants.APP_KEY, eventId);

                        } else if (eventCount == 0) {
                            // With no events, this is false whenever notaccessibleevents has any
                            // rows, and errorMessage is set to the permissions message.
                            success = validateEvent("");
                        }
                    }
                } else { //eventId present, use this as the start event
                    // A given event id skips getApp and syncs only that event. The
                    // "deleteAllEventData" extra, false by default, is passed to syncEventData.
                    this.params.add(new BasicNameValuePair("eventid", eventId));
                    // If no local row matches the given id, the exception is caught below and
                    // success stays false.
                    DataRow data = AppDatabase.getRowWhere("events", "id", eventId);
                    this.params.add(new BasicNameValuePair("timestamp", data.getString("timestamp")));
                    this.params.add(new BasicNameValuePair("os", "Android"));
                    InputStream stream = ServerApi.openGzipStream("getEvent", this.params, true);
                    loginResult = parser.syncEventData(stream, eventId, getIntent().getBooleanExtra("deleteAllEventData", false));
                    if (this.activationAllowed && (loginResult == JsonSyncParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY ||
                            loginResult == JsonSyncParser.LoginResult.ACTIVATION ||
                            loginResult == JsonSyncParser.LoginResult.PASSWORD_RECOVERY)) {
                        loginResult = JsonSyncParser.LoginResult.LoginText;
                    }
                    success = loginResult == JsonSyncParser.LoginResult.Continue;
                    errorMessage = JsonSyncParser.loginMessage(loginResult);

                    AppPrefs.trackEvent(AppConstants.APP_KEY, eventId);
                    AppPrefs.setAppEvent(AppConstants.APP_KEY, eventId);
                }
            } catch (Exception ex) {
                AppConstants.Logger.error("Login", "Error while login : " + ex.getMessage());
            }

            // These steps run only after a successful sync. An image download failure is logged
            // and does not change the result.
            if (success) {
                try {
                    new AppearanceUpdater().updateSplashImages(eventId);
                } catch (Exception ex){
                    AppConstants.Logger.error("Login", "Error while downloading the image resources : " +  ex.getMessage());
 				}
                configureNotifications(EventSplashScreen.this, AppConstants.APP_KEY, eventId);
                NoteSync.fetchNotes(EventSplashScreen.this, LoginManager.getUserId(EventSplashScreen.this));

                // A blank event id here falls back to the first stored event for refreshing
                // sessions.
                if (!StringUtil.isBlankOrNull(eventId)) {
                    NorteTixApi.refreshSessionsAsync(EventSplashScreen.this, eventId);
                } else {
                    NorteTixApi.refreshSessionsAsync(EventSplashScreen.this, AppDatabase.getFirstRow("events").getString("id"));
                }
                AppInitializer.initialize(EventSplashScreen.this);
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isFinishing();
        }

        /**
         * Saves the outer login and password hash. With "public" permissions the login is saved
         * per event, keyed by loginValue and eventIdentifier, and otherwise through the general
         * saveLogin call.
         */
        public void configureNotifications(Context context, String loginValue, String eventIdentifier) {
            String permissions = LoginManager.getPermissions(context);

            if (permissions != null && permissions.equals("public")) {
                LoginManager.saveLoginForEvent(context, login, passwordHash, loginValue, eventIdentifier);
            } else {
                LoginManager.saveLogin(context, login, passwordHash, true, true);
            }

         }

        /**
         * Runs on the main thread after doInBackground, mapping success to result code 1112 and
         * failure to 1113 with errorMessage.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if(success) {
                EventSplashScreen.exitWithSuccess(EventSplashScreen.this, 1112);
            } else {
                EventSplashScreen.exitWithError(EventSplashScreen.this, 1113, errorMessage);
            }
        }
    }
}
