/*
 * Shows a splash screen while one event's data is synced from the server, then routes the user
 * according to the sync result. onCreateView inflates the root view or reuses it, and
 * onActivityCreated hides the toolbar, loads a splash bitmap sized to the display, reads the
 * optional forwardIntent argument and starts LoadEventTask. The task builds the request
 * parameters, syncs in the background, holds the splash for at least three seconds, and in
 * onPostExecute picks activation, password recovery, login, the launcher or a timestamp dialog.
 * Login screens are started with request code 0, and onActivityResult forwards their result and
 * finishes the host activity.
 */
package app.loadevent;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import image.ImageUtil;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.LauncherNavigator;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import appsettings.AppearanceUpdater;
import appsettings.ControlAppearance;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment{
    /**
     * Taken from the "forwardIntent" argument in onActivityCreated; when non-null, onEventLoaded
     * opens it after the launcher is shown and then sets it to null so it is opened only once.
     */
    private Intent forwardIntent;

    /**
     * Applies the loaded bitmap, or the given drawable when loading gave null; if no view or
     * splash ImageView exists at that moment, the call changes nothing.
     */
    private void setSplashImage(Bitmap bitmap, int defaultRes) {
        View root = getView();
        if (root != null) {
            ImageView splash = root.findViewById(R.id.splash);
            if (splash != null) {
                if (bitmap != null) {
                    splash.setImageBitmap(bitmap);
                } else {
                    splash.setImageResource(defaultRes);
                }
            }
        }
    }

    /**
     * Does nothing when detached; otherwise starts activation for the event with the password
     * recovery choice and finishes the host, so the splash screen does not stay beneath it.
     */
    private void activateAccount(String eventId, boolean showPasswordRecovery){
        if(getActivity() == null)
            return;
        Intent activate = ActivateAccountActivity.createIntent(getActivity(), eventId, false, showPasswordRecovery, false);
        startActivity(activate);
        getActivity().finish();
    }

    /**
     * Login in password recovery mode without the home button; request code 0 makes
     * onActivityResult finish the host when it returns.
     */
    private void openPasswordRecovery(String eventId) {
        Intent login = Login.createIntent(getActivity());
        login.putExtra("homebutton", false);
        login.putExtra("eventid", eventId);
        login.putExtra("passwordRecovery", true);
        startActivityForResult(login, 0);
    }

    /**
     * The status field is written in doInBackground and read in onPostExecute, which AsyncTask
     * runs after the background work on the UI thread.
     */
    public class LoadEventTask extends AsyncTask<Void, Void, Boolean> {
        String eventId;
        JsonSyncParser.LoginResult status;

        public LoadEventTask(String eventId) {
            this.eventId = eventId;
        }

        /**
         * Confirm handler for the timestamp dialog: dismisses it and finishes the activity with
         * result code 415 for the caller.
         */
        private void dismissDialogAndFinish(View view, InfoDialog dialog) {
            dialog.dismiss();

            getActivity().setResult(415);
            getActivity().finish();
        }

        /**
         * Runs for the Continue result: stores the event id and applies its language, then
         * finishes if the data capture form is shown, shows the launcher if launcher rows exist,
         * and finishes otherwise.
         */
        private void onEventLoaded(String eventId) {
            EventManager eventManager = EventManager.getInstance();
            eventManager.setEventId(getContext(), eventId);

            AppSettingsUtils.getLanguage(getActivity(), eventId);
            TCApplication.updateLanguage(getActivity(), eventId);

            Activity activity = getActivity();

            if (LauncherNavigator.hasSlideInLauncher(eventId)) {
            }

            if (LauncherNavigator.showDataCaptureForm(getActivity(), eventId)) {
                if (activity != null) {
                    activity.finish();
                }
                return;
            }

            // Counts rows of the launchers table whose eventid matches; zero means there is
            // nothing to show, so the activity is finished.
            long launchers = AppDatabase.countWhere("launchers", "eventid", eventId);
            if (launchers > 0) {
                // The last argument is true only when no forward intent is waiting to be opened.
                AppInfo.showLauncher(LoadEventFragment.this, eventId, (forwardIntent == null));

                //remove splash, no longer needed
                ImageView splash = getView().findViewById(R.id.splash);
                splash.setImageDrawable(null);

                if (forwardIntent != null) {
                    // The forward intent's "clazz" and "title" extras tell NavigationUtils what to
                    // open; clearing it afterwards keeps a later load from reopening it.
                    NavigationUtils.openActivity(getActivity(), forwardIntent, forwardIntent.getStringExtra("clazz"), forwardIntent.getStringExtra("title"));
                    forwardIntent = null;
                }
            } else {
                if (activity != null) {
                    activity.finish();
                }
            }
        }

        /**
         * Used for NoAccess and Suspended: opens Login with the home button and the
         * deleteAllEventData flag for this event.
         */
        private void openLoginAndDeleteData() {
            Intent login = Login.createIntent(getActivity());
            login.putExtra("homebutton", true);
            login.putExtra("deleteAllEventData", true);
            login.putExtra("eventid", eventId);
            startActivityForResult(login, 0);
        }

        /**
         * Plain login for the LoginText result, without the home button, using request code 0 like
         * the other login starts.
         */
        private void openLoginScreen() {
            Intent login = Login.createIntent(getActivity());
            login.putExtra("homebutton", false);
            login.putExtra("eventid", eventId);
            startActivityForResult(login, 0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The activity can be null if the fragment is detached; bundleid and deviceid are then
            // left out of the request.
            Activity activity = getActivity();

            long timestart = System.currentTimeMillis();
            String currentDate = DateFormatter.currentTimestamp();
            String lang = AppSettingsUtils.getLanguage(activity, eventId);
            // Replaces the Chinese locale tags with script subtags, e.g. "zh_CN" is sent as
            // "zh-Hans"; any other language is sent unchanged.
            if (lang.equals("zh_CN")) {
                lang = "zh-Hans";
            } else if (lang.equals("zh_TW")) {
                lang = "zh-Hant";
            }

            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("appid", AppConstants.APP_ID));
            data.add(new BasicNameValuePair("eventid", eventId));
            data.add(new BasicNameValuePair("lang", lang));
            data.add(new BasicNameValuePair("currenttimestamp", currentDate));
            data.add(new BasicNameValuePair("os", "Android"));

            // Sends the timestamp stored in the events row whose id is eventId, next to the
            // device's current timestamp added above.
            data.add(new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("events", "id", eventId).get("timestamp")));

            if (activity != null) {
                data.add(new BasicNameValuePair("bundleid", activity.getPackageName()));
                data.add(new BasicNameValuePair("deviceid", AppSettingsUtils.getDeviceId(activity)));
            }

            // Appends the login parameters LoginManager builds for this app and event.
            data.addAll(LoginManager.buildLoginParamsFor(getContext(), AppConstants.APP_ID, eventId));

            data.add(new BasicNameValuePair("os", "Android"));

            JsonSyncParser jsonSyncParser = new JsonSyncParser(activity);
            // The gzip response of "getEvent" is handed to syncEvent, which returns the
            // LoginResult that onPostExecute branches on.
            status = jsonSyncParser.syncEvent(ServerApi.openGzipStream("getEvent", data, true), eventId);

            AppPrefs.trackEvent(AppConstants.APP_ID, eventId);

            // NoAccess and Suspended return at once, skipping setAppEvent, the splash image update
            // and the minimum delay, so the login screen opens without waiting.
            if (status == JsonSyncParser.LoginResult.NoAccess || status == JsonSyncParser.LoginResult.Suspended) {
                return true;
            }

            AppPrefs.setAppEvent(AppConstants.APP_ID, eventId);

            new AppearanceUpdater().updateSplashImages(eventId);

            // keep the splash screen visible for at least three seconds
            long current = System.currentTimeMillis();
            // Example: if the sync took 1200 ms the thread sleeps 1800 ms; past 3000 ms it returns
            // with no sleep.
            long elapsed = current - timestart;
            if (elapsed > 3000) {
                return true;
            }

            try {
                Thread.sleep(3000 - elapsed);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (getActivity() == null) {
                //fragment has been destroyed/detached
                return;
            }

            // A status not matched by any branch starts nothing and leaves the splash screen
            // showing.
            if (status == JsonSyncParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY) {
                activateAccount(eventId, true);
            } else if (status == JsonSyncParser.LoginResult.ACTIVATION) {
                activateAccount(eventId, false);
            } else if (status == JsonSyncParser.LoginResult.PASSWORD_RECOVERY) {
                openPasswordRecovery(eventId);
            } else if (status == JsonSyncParser.LoginResult.Continue) {
                onEventLoaded(eventId);
            } else if (status == JsonSyncParser.LoginResult.LoginText) {
                openLoginScreen();
            } else if (status == JsonSyncParser.LoginResult.NoAccess || status == JsonSyncParser.LoginResult.Suspended) {
                openLoginAndDeleteData();
            } else if (status == JsonSyncParser.LoginResult.TIMESTAMP_INVALID) {
                // Texts come from AppPrefs raw strings; the confirm button finishes the activity
                // through dismissDialogAndFinish.
                DialogFactory.showDialogWithConfirm(getActivity(), false,
                        AppPrefs.getRawString("empty_label_oops"),
                        AppPrefs.getRawString("general_alert_time_mismatch"),
                        AppPrefs.getRawString("facebook_alert_button_try_again"),
                        (view, dialog) -> dismissDialogAndFinish(view, dialog));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // viewReused is set by onCreateView when the old root view was kept, so a recreated view
        // starts no second load.
        if (viewReused) {
            return;
        }

        Activity activity = getActivity();
        Bundle arguments = getArguments();
        // The arguments must hold "eventid"; with no arguments bundle this line throws a
        // NullPointerException.
        String eventId = arguments.getString("eventid");

        if (activity != null) {
            WindowManager wm = activity.getWindowManager();
            if (wm != null) {
                View toolbar = activity.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }

                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    // Tablets choose the landscape or portrait splash key from the current
                    // orientation; phones use a key looked up for this app and event. Each load
                    // gets the display height and width.
                    if (NetworkState.isTablet(getContext())) {
                        int currentOrientation = getResources().getConfiguration().orientation;
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ImageUtil.loadBitmap(ControlAppearance.getControlValue("splashscreenipadlandscape"), display.getHeight(), display.getWidth(), new ImageUtil.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    setSplashImage(bitmap, R.drawable.splash_tablet_landscape);
                                }
                            });
                        } else {
                            ImageUtil.loadBitmap(ControlAppearance.getControlValue("splashscreenipadportrait"), display.getHeight(), display.getWidth(), new ImageUtil.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    setSplashImage(bitmap, R.drawable.splash_tablet_portrait);
                                }
                            });
                        }
                    } else {
                        String splash = ControlAppearance.getControlValueForApp("splashscreeniPhone5", AppConstants.APP_ID, eventId);
                        // A blank value means no custom splash is set, so the bundled drawable is
                        // used without loading anything.
                        if (StringUtil.isBlankOrNull(splash)) {
                            ImageView imageView = rootView.findViewById(R.id.splash);
                            imageView.setImageResource(R.drawable.splash);
                        } else {
                            ImageUtil.loadBitmap(splash, display.getHeight(), display.getWidth(), new ImageUtil.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    setSplashImage(bitmap, R.drawable.splash);
                                }
                            });
                        }
                    }
                }
            }

            // The forward intent is read and the task started only while attached to an activity.
            forwardIntent = getArguments().getParcelable("forwardIntent");

            new LoadEventTask(eventId).execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded before the host is finished.
        forwardResult(resultCode, data);

        Activity activity = getActivity();
        // Every startActivityForResult call in this class uses request code 0, so each returning
        // login screen ends the host activity.
        if (activity != null && requestCode == 0) {
            //activity result for login
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation; a reused view is first removed from its old
        // parent, since a view with a parent cannot be added to another container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_load_event, container, false);
        } else {
            // Reuse the existing view: detach it from its old parent first
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clear the splash image
        ImageView splash = getView().findViewById(R.id.splash);
        // Resource id 0 clears the splash image while paused; onResume does not put it back.
        splash.setImageResource(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the activity's loading bar through ViewUtils each time the fragment resumes.
        ViewUtils.resetLoadingBar(getActivity());
    }
}
