/*
 * Startup screen that shows a splash image and, 2000 ms after creation, picks where to go: a
 * resolved deep link, the access-code screen in the Loopd build, a notification's target, or a
 * connect-and-update flow. In the update flow it registers a receiver for the package's ".update"
 * broadcast and either starts UpdateService when online or, offline with stored events, waits and
 * then runs the UI handler, which shows the splash and hands off to deep-link routing. The
 * broadcast's extras choose the next step: show splash, account activation, password recovery,
 * OIDC login or plain login. initAuthSession builds the OIDC state (session, oidcLogin), which the
 * lifecycle callbacks then resume, pause and release.
 */
package com.melvovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.BuildFlags;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherNavigator;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;
import appsettings.AppPrefs;
import appsettings.ControlAppearance;
import app.database.AppDatabase;
import app.model.AppConfig;
import oidc.OidcLogin;
import auth.SessionManager;
import oidc.SignInHelper;

/** Startscreen
 * Starts service when connected.
 */
public class Splash extends AventriEventsActivity implements OidcLogin.Callback, SignInHelper.Callback {

    /**
     * Created only by initAuthSession when the settings enable OIDC, so it stays null otherwise;
     * the lifecycle callbacks check it before use.
     */
    private OidcLogin oidcLogin = null;
    private SignInHelper signInHelper = null;
    /**
     * Consecutive OIDC errors: at 0 the next error retries silently, at 1 the next error shows the
     * retry dialog and resets to 0.
     */
    private int errorCount = 0;
    /**
     * Set by the broadcast's updatingEvent extra or by showSplash once it starts a remote image
     * load; while true showSplash returns at once, so routing is scheduled at most once from
     * there.
     */
    private boolean updatingEvent = false;
    /**
     * Taken from the broadcast's "eventid" extra; when non-blank, showSplash reads the
     * event-specific splash image instead of the app-level one.
     */
    private String eventId = null;

    /**
     * OIDC settings looked up by app id; null when none are found.
     */
    private AppConfig session;

    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                // Code 111 comes from the offline delay in checkUpdatesAndContinue and shows the
                // splash; code 0 comes from showSplash and routes onward.
                if (msg.what == 111) {

                    showSplash();

                } else {
                    // Routing only happens when the app row has an apptypeid; without it the
                    // "unable" view is shown and the screen stays.
                    DataRow appsettings = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
                    if (appsettings.hasColumnValue("apptypeid")) {
                        LauncherNavigator.handleDeepLink(Splash.this, getIntent());
                    } else {
                        findViewById(R.id.unable).setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including in the database lookup, is only printed and leaves the
                // screen as it is.
                ex.printStackTrace();
            }
        }

        ;
    };


    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, final Intent intent) {

            // Reloaded on every broadcast so the OIDC branch below sees the current settings.
            initAuthSession();

            if (intent.hasExtra("eventid"))
                eventId = intent.getStringExtra("eventid");

            boolean update = intent.getBooleanExtra("updatingEvent", false);

            // The branches are tried in order and the first match wins; a broadcast carrying
            // updatingEvent only stores the flag and navigates nowhere, even if it also has
            // startnext or activate.
            if (intent.hasExtra("updatingEvent")) {
                updatingEvent = update;
            } else if (intent.getBooleanExtra("startnext", false)) {
                showSplash();
            } else if (intent.getBooleanExtra("activate", false)) {

                boolean passwordRecovery = intent.getBooleanExtra("passwordRecovery", false);

                // Reads "eventId" with a capital I, a different key from the "eventid" read above.
                String id = intent.getStringExtra("eventId");

                Intent activateIntent = ActivateAccountActivity.createIntent(Splash.this, id, false, passwordRecovery, false);

                startActivity(activateIntent);
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            } else if (intent.getBooleanExtra("passwordRecovery", false)) {
                Intent loginIntent = Login.createIntent(Splash.this);

                // The login screen's homebutton extra is taken from the broadcast's loginintent
                // extra.
                loginIntent.putExtra("homebutton", intent.getBooleanExtra("loginintent", false));
                loginIntent.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));

                // The event id is forwarded only when present and non-blank.
                if (intent.hasExtra("eventid")) {
                    if (!StringUtil.isBlankOrNull(intent.getStringExtra("eventid")))
                        loginIntent.putExtra("eventid", intent.getStringExtra("eventid"));
                }

                loginIntent.putExtra("passwordRecovery", true);
                startActivity(loginIntent);
                finish();
            } else if (session != null && session.isOidcEnabled()) {
                startOidcLogin();
            } else {
                Intent loginIntent = Login.createIntent(Splash.this);

                loginIntent.putExtra("homebutton", intent.getBooleanExtra("loginintent", false));
                loginIntent.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));

                if (intent.hasExtra("eventid")) {
                    if (!StringUtil.isBlankOrNull(intent.getStringExtra("eventid")))
                        loginIntent.putExtra("eventid", intent.getStringExtra("eventid"));
                }

                startActivity(loginIntent);
                finish();
            }
        }
    };


    /**
     * Runs 2000 ms after onCreate, via the delayed post there.
     */
    private void onDelayedStart() {
        showLoadingAndRoute();
    }

    private void routeFromIntent(Intent intent) {

        // In the Loopd build all extras go to the access-code screen and the notification and
        // update handling below is skipped.
        if (BuildFlags.isLoopd()) {
            Intent loopdIntent = new Intent(this, LoopdAccessCodeActivity.class);
            if (intent != null) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    loopdIntent.putExtras(data);
                }
            }
            startActivity(loopdIntent);
            finish();
        } else {
            // A null intent gives a null bundle, which handleNotificationOrConnect treats as no
            // notification click.
            Bundle data = intent == null ? null : intent.getExtras();
            handleNotificationOrConnect(data);
        }
    }

    private void startOidcLogin() {
        oidcLogin.start(this);
    }

    private void showLoadingAndRoute() {
        findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        ViewUtils.resetLoadingBar(this);

        // When the lookup returns the key itself, no text is stored, so the label is blanked
        // rather than showing the key.
        String label = ControlAppearance.getValueFromDb("general_alert_message_loading");
        if ("general_alert_message_loading".equals(label))
            label = "";

        ((TextView) findViewById(R.id.loading_bar).findViewById(R.id.splashloading)).setText(label);

        NavigationUtils.NavigationRequest request = null;
        Intent intent = getIntent();
        if (intent != null) {
            // String.valueOf turns missing data into "null", so uri is never null and the link
            // then fails the scheme check below.
            Uri uri = Uri.parse(String.valueOf(intent.getData()));
            if (uri != null) {
                String link = uri.toString();
                if (link.startsWith("loopdevents://")) {
                    request = DeepLinkRouter.resolveLink(this, link);
                    // a link to a module opens over the event's launcher once the event is loaded
                    if (request == null || request.intent.getComponent() == null) {
                        intent.putExtra("linktomodule", link);
                        request = null;
                    }
                }
            }
            // relaunched from history: the old notification click is not handled again
            if (intent.getFlags() == 269484032 && intent.hasExtra("notificationClicked")) {
                // The flags value is compared exactly; on a match the flag is rewritten to false
                // so the update path runs instead of reopening the notification.
                Bundle bundle = getIntent().getExtras();
                bundle.putBoolean("notificationClicked", false);
                intent.putExtras(bundle);
            }
        }

        // request is non-null only when the deep link resolved to an intent with a concrete
        // component.
        if (request == null) {
            routeFromIntent(intent);
        } else {
            startActivity(request.intent);
            finish();
        }
    }

    private void handleNotificationOrConnect(Bundle data) {
        // A notification click skips the receiver and the update check entirely.
        if (data != null && data.getBoolean("notificationClicked", false)) {
            String eid = data.getString("eventid");
            String mid = data.getString("messageid");

            // Opens when there is no message id, or when an event id is present; for example eid
            // null and mid "5" opens nothing, and the method still returns.
            if (StringUtil.isBlankOrNull(mid) || (!StringUtil.isBlankOrNull(eid))) {
                // The conversation id is read from the activity's intent, not from the passed
                // bundle.
                String messageId = getIntent().getStringExtra("conversationId");
                EventManager.getInstance().setEventId(this, eid);
                LauncherNavigator.openFromNotification(this, getIntent(), eid, messageId);
            }
            return;
        }

        ((TextView) findViewById(R.id.unable_to_connect_label)).setText(ControlAppearance.getValueFromDb("splash_label_unable_to_connect"));
        // Registered only on this path; the unregister in onDestroy catches the exception raised
        // when the notification or Loopd path left it unregistered.
        registerReceiver(updateReceiver, new IntentFilter(getPackageName() + ".update"));

        checkUpdatesAndContinue();
    }

    private void checkUpdatesAndContinue() {
        DataRow appsettings = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
        // Stored events plus an apptypeid let the app run offline from cached data; otherwise
        // being offline just shows the "unable" view.
        if (AppDatabase.countAll("events") != 0 && appsettings.hasColumnValue("apptypeid")) {
            if (NetworkState.isNetworkConnected()) {
                startService(new Intent(this, UpdateService.class));
            } else {
                initAuthSession();

                if (session != null && session.isOidcEnabled()) {
                    startOidcLogin();
                } else {
                    Message msg = new Message();
                    msg.what = 111;
                    // After 3000 ms the handler calls showSplash, which then posts message 0 to
                    // route.
                    uiHandler.sendMessageDelayed(msg, 3000);
                }
            }
        } else {
            if (NetworkState.isNetworkConnected()) {
                startService(new Intent(this, UpdateService.class));
            } else {
                findViewById(R.id.unable).setVisibility(View.VISIBLE);
            }
        }
    }

    private void initAuthSession() {
        session = SessionManager.findSettingsByAppIdString(AppConstants.appId);
        if (session != null && session.isOidcEnabled()) {
            oidcLogin = new OidcLogin(this, session, this);
        }
    }

    /**
     * after user clicks cancel, dismiss the dialog and restart the OIDC login
     */
    private void onCancelRetryClicked(View view, InfoDialog dialog) {
        dialog.dismiss();
        startOidcLogin();
    }

    /**
     * after user clicks retry, dismiss the dialog and restart the OIDC login
     */
    private void onErrorRetryClicked(View view, InfoDialog dialog) {
        dialog.dismiss();
        startOidcLogin();
    }

    /**
     * Chooses an app-level image URL and a bundled placeholder by device type and orientation;
     * called from onCreate and onConfigurationChanged.
     */
    public void loadSplashImage() {
        String url;
        int id;
        if (NetworkState.isTablet(getApplicationContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                url = ControlAppearance.getControlValue("splashscreenipadlandscape");
                id = R.drawable.splash_tablet_landscape;
            } else {
                url = ControlAppearance.getControlValue("splashscreenipadportrait");
                id = R.drawable.splash_tablet_portrait;
            }
        } else {
            url = ControlAppearance.getControlValue("splashscreeniPhone5");
            id = R.drawable.splash;
        }

        Glide.with(this).load(url).placeholder(id).into((ImageView) findViewById(R.id.splash));
    }

    public void showSplash() {

        if (updatingEvent) return;

        String url = "";

        if (NetworkState.isTablet(getApplicationContext())) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // With an event id the same key is read for that event of this app.
                if (StringUtil.isBlankOrNull(eventId))
                    url = ControlAppearance.getControlValue("splashscreenipadlandscape");
                else
                    url = ControlAppearance.getControlValueForApp("splashscreenipadlandscape", AppConstants.appId, eventId);
            } else {
                if (StringUtil.isBlankOrNull(eventId))
                    url = ControlAppearance.getControlValue("splashscreenipadportrait");
                else
                    url = ControlAppearance.getControlValueForApp("splashscreenipadportrait", AppConstants.appId, eventId);
            }
        } else {

            if (StringUtil.isBlankOrNull(eventId))
                url = ControlAppearance.getControlValue("splashscreeniPhone5");
            else
                url = ControlAppearance.getControlValueForApp("splashscreeniPhone5", AppConstants.appId, eventId);

        }

        // A non-blank URL delays routing until 3000 ms after the image loads or fails; a blank URL
        // routes at once.
        if (!StringUtil.isBlankOrNull(url)) {
            updatingEvent = true;

            ImageUtil.showImageWithCallback((ImageView) findViewById(R.id.splash), url, new ImageUtil.ImageCallback() {
                @Override
                public void onSuccess() {
                    uiHandler.sendEmptyMessageDelayed(0, 3000);
                }

                @Override
                public void onError() {
                    uiHandler.sendEmptyMessageDelayed(0, 3000);
                }
            });

            return;
        }

        // Message 0 is posted from a background thread; the handler was created on the main
        // thread, so handleMessage still runs there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void onLoginError(String errmsg) {

        // First error: errorCount goes 0 to 1 and login restarts; second error: it goes back to 0
        // and the dialog offers a retry.
        if (errorCount == 0) {
            errorCount++;

            startOidcLogin();
        } else {
            errorCount = 0;
            DialogFactory.showDialogWithConfirm(this, false, "", errmsg, AppPrefs.getRawString("splashscreen_error_try_again"), this::onErrorRetryClicked);
        }
    }

    @Override
    public void onLoginCancelled() {
        DialogFactory.showDialogWithConfirm(this, false, "", AppPrefs.getRawString("splashscreen_error_oidc_cancelled"),
                AppPrefs.getRawString("splashscreen_error_try_again"), this::onCancelRetryClicked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled; cancel shows the same dialog as onLoginCancelled, and
        // OK passes the returned data to SignInHelper, which reports back through goToSplashPicker
        // or onSignInRejected.
        if (requestCode == 100) {
            if (resultCode == RESULT_CANCELED) {
                onLoginCancelled();
            } else if (resultCode == RESULT_OK) {
                signInHelper = new SignInHelper(data, this, this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads so the image and placeholder match the new orientation.
        loadSplashImage();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConstants.Logger.log("FRD_FROMURL", "Splash ON Create");
        // The layout is set and the image load started before super.onCreate.
        setContentView(R.layout.splash);

        loadSplashImage();

        super.onCreate(savedInstanceState);

        new Handler().postDelayed(() -> {
            onDelayedStart();
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        if (updateReceiver != null) {
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
                AppConstants.Logger.log("Splash", "Error while unregister");
            }
        }

        // Drops pending delayed messages so the handler cannot route after the activity is gone.
        uiHandler.removeCallbacksAndMessages(null);

        super.onDestroy();

        // Released only when OIDC is enabled and a login object was created.
        if (session != null && session.isOidcEnabled() && oidcLogin != null) {
            oidcLogin.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppConstants.Logger.log("FRD_FROMURL", "Splash ON NEW INtent");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (session != null && session.isOidcEnabled() && oidcLogin != null) {
            oidcLogin.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (session != null && session.isOidcEnabled() && oidcLogin != null) {
            oidcLogin.pause();
        }
    }

    /**
     * Starts the app session, then relaunches through SplashPicker, which starts Splash again.
     */
    @Override public void goToSplashPicker() {
        TCApplication.getInstance().startSession();
        startActivity(new Intent(this, SplashPicker.class));
        finish();
    }


    @Override
    public void onSignInRejected() {
        // Relies on signInHelper having been created in onActivityResult before this callback
        // fires.
        signInHelper.close();

        app.launcher.util.LauncherNavigator.routeLauncher(this);

        Intent intent = new Intent(this, SplashPicker.class);
        // CLEAR_TOP brings an existing SplashPicker to the top, ending activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }
}
