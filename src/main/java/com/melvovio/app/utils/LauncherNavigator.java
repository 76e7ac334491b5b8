/*
 * Chooses and starts the launcher screen for an event, routing through a data-capture form first
 * when the event has one that is not yet completed. getLauncherIntent maps the event's
 * launcherview value to a launcher activity, and startEvent, openFromNotification and
 * handleDeepLink each build on it, adding extras and task flags. The entry points read the
 * database through AppDatabase and also update shared state such as EventManager's current event
 * and AppConstants.appId. startEvent, and handleDeepLink when it navigates, finish the calling
 * activity; openFromNotification leaves it running.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.LauncherListLeft;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;

import java.util.List;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;
import app.launcher.util.AppRestarter;

/**
 * Centralizes launcher-screen detection and navigation.
 */
public class LauncherNavigator {

    /**
     * moduletypeid is placed into the condition text as given, while hasSlideInLauncher below uses
     * a quoted literal.
     */
    public static boolean hasLauncherOfType(String eventid, String moduletypeid) {
        return AppDatabase.countWhere("launchers", "moduletypeid = " + moduletypeid + " AND eventid", eventid) > 0;
    }

    /**
     * True when the event has a launcher row with module type "101".
     */
    public static boolean hasSlideInLauncher(String eventid) {
        return AppDatabase.countWhere("launchers", "moduletypeid = \"101\" AND eventid", eventid) > 0;
    }

    /**
     * "web" and "tile" take precedence over AppConstants.useDrawerLauncher, and the drawer flag
     * overrides "list". Example: "list" with the flag set gives LauncherDrawer; an unknown value
     * gives Launcher.
     */
    public static Intent getLauncherIntent(Activity activity, String launcherView, String eventid) {
        TCApplication.ensurePubNub(eventid);
        Class<?> nextLauncher = Launcher.class;
        if (launcherView.equals("web"))
            nextLauncher = WebLauncher.class;
        else if (launcherView.equals("tile"))
            nextLauncher = TileLauncher.class;
        else if (launcherView.equals("slidein") || AppConstants.useDrawerLauncher)
            nextLauncher = LauncherDrawer.class;
        else if (launcherView.equals("list"))
            nextLauncher = NetworkState.isTablet(activity) ? LauncherListLeft.class : LauncherList.class;
        Intent view = new Intent(activity, nextLauncher);
        view.putExtra("eventid", eventid);
        return view;
    }


    /**
     * Either hands off to the data-capture form or opens the event's launcher, and finishes the
     * calling activity in both cases.
     */
    public static void startEvent(final Activity activity, final Intent me, String eventid, boolean showHome) {
        if (showDataCaptureForm(activity, eventid)) {
            activity.finish();
        } else {
            // The current event is set before the launcher is built, so the launcher reads this
            // event.
            EventManager.getInstance().setEventId(activity, eventid);

            final DataRow event = AppDatabase.getRowWhere("events", "id", eventid);
            // A missing launcherview becomes "", which selects Launcher unless the drawer flag is
            // set.
            String launcherView = event.getValueOrDefault("launcherview", "");

            Intent view = getLauncherIntent(activity, launcherView, eventid);

            view.putExtra(BaseFragment.showHomeAsUpKey, showHome);
            // Outside brand apps, the launcher replaces the whole task, so Back does not return to
            // earlier screens.
            if (!FeatureFlags.isBrandApp())
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            hasSlideInLauncher(eventid);
            AppRestarter.restartApp(eventid);

            // linktomodule and notification are passed on only when the incoming intent has them.
            view.putExtra("eventid", eventid);
            if (me.hasExtra("linktomodule"))
                view.putExtra("linktomodule", me.getStringExtra("linktomodule"));
            if (me.hasExtra("notification"))
                view.putExtra("notification", me.getStringExtra("notification"));

            activity.startActivity(view);
            activity.finish();
        }
    }

    /**
     * Returns true only when the event has a type "99" launcher, its completion pref is still "0",
     * and the form's first screen has at least one field; it then opens the form. Otherwise it
     * returns false, and startEvent goes on to the launcher.
     */
    public static boolean showDataCaptureForm(final Activity activity, final String eventid) {

        if (AppDatabase.countWhere("launchers", "moduletypeid = \"99\" AND eventid", eventid) > 0) {
            SharedPreferences sp = LoginManager.getEventPrefs(activity, eventid);
            String completed;
            // Missing event prefs count as not completed, so the form is still checked.
            if (sp != null)
                completed = sp.getString("datacapturemodulecompleted", "0");
            else
                completed = "0";
            if (completed.equals("0")) {
                DataRow dataModule = AppDatabase.getRowWhere("launchers", "moduletypeid = \"99\" AND eventid", eventid);
                DataRow formRow = AppDatabase.getRowWhere("forms", "launcherid", dataModule.getValue("id"));

                Intent intent = new Intent();
                // The module URL gets the device id appended as udid.
                String url = AppInfo.buildModuleUrl(activity, dataModule, true);
                url += "&udid=" + AppSettingsUtils.getDeviceId(activity);
                String title = formRow.getValue("title");
                String id = formRow.getValue("id");
                intent.putExtra("launcherid", dataModule.getValue("id"));
                intent.putExtra("formid", id);
                intent.putExtra("url", url);
                // With exactly one event there is nowhere to go back to, so the home-up button is
                // turned off.
                if (AppDatabase.countAll("events") == 1)
                    intent.putExtra(BaseFragment.showHomeAsUpKey, false);
                DataRow formscreen = AppDatabase.getRowWhere("formscreens", "formscreens.formid", formRow.getValue("id"));
                if (formscreen != null && formscreen.hasValue("id")) {
                    // Only whether the screen has any fields is checked here, so their order does
                    // not matter.
                    final List<DataRow> ffs = AppDatabase.queryList("formfields", "formscreenid", formscreen.getValue("id"), "order_value +0 DESC");
                    if (ffs != null && !ffs.isEmpty()) {
                        if (!StringUtil.isBlankOrNull(eventid))
                            EventManager.getInstance().setEventId(activity.getApplicationContext(), eventid);

                        NavigationUtils.openActivity((FragmentActivity) activity, intent, NavigationUtils.fragmentNameM, title);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void openFromNotification(final Activity activity, final Intent me, String eventid, String conversationId) {
        // In brand apps home-up shows unless the app's initialbrandscreen is "eventdetail";
        // otherwise it shows only when there is more than one event.
        boolean showHome = FeatureFlags.isBrandApp() ? !AppDatabase.getRowWhere("app", "id", AppConstants.appId).getValueOrDefault("initialbrandscreen", "").equals("eventdetail") : AppDatabase.countAll("events") > 1;
        EventManager.getInstance().setEventId(activity.getApplicationContext(), eventid);
        final DataRow event = AppDatabase.getRowWhere("events", "id", eventid);
        final DataRow app = AppDatabase.getRowWhere("app", "id", event.getValue("appid"));
        // The global app id is switched to the app that owns this event.
        AppConstants.appId = app.getValue("id");
        // Without a login, a BaseLauncher logs out itself; any other activity returns result code
        // 245 and closes.
        if (LoginManager.getLogin(activity) == null) {
            if (activity instanceof BaseLauncher) {
                ((BaseLauncher) activity).logout();
            } else {
                activity.setResult(245);
                activity.finish();
            }
        } else {
            if (activity.getApplicationContext() != null && app.getValue("id") != null) {
                AppPrefs.setAppEvent(app.getValue("id"), eventid);
            }
            String launcherView = event.getValueOrDefault("launcherview", "");

            Intent view = getLauncherIntent(activity, launcherView, eventid);
            view.putExtra(BaseFragment.showHomeAsUpKey, showHome);
            if (!FeatureFlags.isBrandApp())
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            view.putExtra("isNotification", me.getBooleanExtra("isNotification", false));
            view.putExtra("eventid", eventid);
            view.putExtra("notificationClicked", true);
            view.putExtra("conversationId", conversationId);
            // The clear flags are added even in brand apps, unlike in startEvent.
            view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(view);
        }
    }

    /**
     * Computes showHome the same way as openFromNotification, then hands off to startEvent.
     */
    public static void openEvent(final Activity activity, final Intent me, String eventid) {
        boolean showHome = FeatureFlags.isBrandApp() ? !AppDatabase.getRowWhere("app", "id", AppConstants.appId).getValueOrDefault("initialbrandscreen", "").equals("eventdetail") : AppDatabase.countAll("events") > 1;
        startEvent(activity, me, eventid, showHome);
    }

    public static void handleDeepLink(final Activity activity, final Intent me) {
        // With zero or one event, the first event row is opened directly.
        if (AppDatabase.countAll("events") == 1 || AppDatabase.countAll("events") == 0) {
            DataRow event = AppDatabase.getFirstRow("events");
            openEvent(activity, me, event.getValue("id"));
        } else {
            DataRow temp = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
            // Without an apptypeid on the app row, the method returns without navigating or
            // finishing.
            if (!temp.hasValue("apptypeid"))
                return;


            Intent view;
            // An event id opens that event's launcher, tagged with type "eventid"; without one,
            // the events list opens.
            if (me.hasExtra("eventid")) {
                String launcherView = AppDatabase.getRowWhere("events", "id", me.getStringExtra("eventid")).getValueOrDefault("launcherview", "");

                view = getLauncherIntent(activity, launcherView, me.getStringExtra("eventid"));

                view.putExtra("type", "eventid");
                view.putExtra("typeid", me.getStringExtra("eventid"));
            } else {
                view = new Intent(activity, EventsLauncher.class);
            }

            if (me.hasExtra("eventid"))
                view.putExtra("eventid", me.getStringExtra("eventid"));

            if (me.hasExtra("linktomodule"))
                view.putExtra("linktomodule", me.getStringExtra("linktomodule"));

            if (me.hasExtra("notification")) {
                view.putExtra("notification", me.getStringExtra("notification"));

                // messageid is copied only along with a notification.
                if (me.hasExtra("messageid"))
                    view.putExtra("messageid", me.getStringExtra("messageid"));
            }

            // With several events, home-up is turned on, and the event's name is passed as the
            // title when an event id was given.
            if (AppDatabase.countAll("events") > 1) {
                view.putExtra(BaseFragment.showHomeAsUpKey, true);
                if (me.hasExtra("eventid"))
                    view.putExtra("title", AppDatabase.getRowWhere("events", "id", me.getStringExtra("eventid")).getValue("name"));
            }
            activity.startActivity(view);
            activity.finish();
        }
    }
}
