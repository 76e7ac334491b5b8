package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.sisglobalforum20197935.R;

import app.ads.AdFragment;
import appsettings.AppPrefs;
import inbox.LoginManager;

/**
 * Base of the launcher screens: reads the launcher's content (type/typeid), the notification
 * extras and the parent type from the intent, shows a content fragment in R.id.contentbox1, and
 * offers logout, restart to the splash screen and the app-update dialog.
 */
public class BaseLauncher extends BaseActivity {
    protected String contentIdType;
    protected String contentId;
    protected boolean notificationClicked;
    protected String conversationId;
    protected String parentType;
    private static final int NOTIFICATION_CENTER = 417;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        contentIdType = intent.hasExtra("type") ? intent.getStringExtra("type") : "eventid";
        contentId = intent.hasExtra("typeid") ? intent.getStringExtra("typeid") : intent.getStringExtra("eventid");
        parentType = contentIdType;
        notificationClicked = intent.getBooleanExtra("notificationClicked", false);
        conversationId = intent.getStringExtra("conversationId");
        // a link to a module (deep link, push or a module's result) opens that module over the launcher
        if (savedInstanceState == null && intent.hasExtra("linktomodule")) {
            NavigationUtils.NavigationRequest request = DeepLinkRouter.resolveLink(this, intent.getStringExtra("linktomodule"));
            if (request != null)
                NavigationUtils.openActivity(this, request.intent, request.fragmentName, request.title);
        }
    }

    /** The launcher bar: the event's notification centre. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, NOTIFICATION_CENTER, Menu.NONE, AppPrefs.getRawString("launcher_action_notification_center"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == NOTIFICATION_CENTER) {
            NavigationUtils.openActivity(this, new Intent(), NavigationUtils.notificationCenterFragment,
                    AppPrefs.getRawString("launcher_action_notification_center"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setContentFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentbox1, fragment);
        // the event's banner ads under the launcher, as NavigationUtils adds them beside a content fragment
        if (findViewById(R.id.ads) != null)
            transaction.replace(R.id.ads, AdFragment.newInstance());
        transaction.commitAllowingStateLoss();
    }

    /** Signs the user out and opens the login screen for the event. */
    public void logout() {
        String eventId = getIntent().getStringExtra("eventid");
        LoginManager.logout(this);
        Intent login = Login.createIntent(this);
        if (eventId != null)
            login.putExtra("eventid", eventId);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        finish();
    }

    /** Starts the app again from the splash screen, with the given extras. */
    public void restartToSplash(Bundle extras) {
        Intent splash = new Intent(this, SplashPicker.class);
        if (extras != null)
            splash.putExtras(extras);
        splash.putExtra(SplashPicker.fromRestartKey, true);
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(splash);
        finish();
    }

    /** Shows the store-update dialog once when the server reports a newer version. */
    public static void showUpdateDialog(final Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        if (!UpdateChecker.shouldNotify(activity) || !UpdateChecker.isUpdateAvailable(activity) || UpdateChecker.isUpdateDialogShown(activity))
            return;
        UpdateChecker.getPreferences(activity).edit().putBoolean("updateDialogShown", true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(AppPrefs.getRawString("update_app_label_update_available_android"))
                .setPositiveButton(AppPrefs.getRawString("update_app_action_update"), (d, w) -> {
                    String pkg = activity.getPackageName();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                    }
                })
                .setNegativeButton(AppPrefs.getRawString("general_alert_button_cancel"), null)
                .show();
    }
}
