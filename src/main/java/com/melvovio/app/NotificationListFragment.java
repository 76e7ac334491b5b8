/*
 * Notification handling for a list-style screen. It runs the same steps as NotificationFragment
 * but inherits the list and grid wiring of GridListFragment. On activity creation it starts app
 * initialization in the background, logs the "typeid" argument as the "eventid" analytics property
 * and may open device settings. openNotificationFromIntent sends a tapped notification to the
 * inbox or the notification center when its conversation is in the current event's messaging
 * settings, and otherwise to the event's first type 101 launcher module.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.messages.AppInitializer;
import app.database.AppDatabase;
import app.settings.DeviceSettingsFragment;
import appsettings.AppPrefs;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import inbox.LoginManager;

public class NotificationListFragment extends GridListFragment {

    public void openNotificationFromIntent(){
        // Only arguments with notificationClicked true lead anywhere; otherwise the method returns
        // with no effect.
        boolean newIntent = getArguments().getBoolean("notificationClicked", false);
        if (newIntent) {
            String curEventId = EventManager.getInstance().getEventId();
            String conversationId = null;
            if (getArguments().containsKey("conversationId"))
                conversationId = getArguments().getString("conversationId");

            // If the conversation is known in the messaging settings, open the inbox or notification center.
            if (curEventId != null && conversationId != null && AppDatabase.count("messagingsettings", "conversationid = ? AND eventid = ?", new String[]{conversationId, curEventId}) > 0){

                // The intent carries false for showHomeAsUpKey, which BaseFragment reads as the
                // up-arrow setting.
                Intent intent = new Intent();
                intent.putExtra(BaseFragment.showHomeAsUpKey, false);
                intent.putExtra("fromNotification", true);
                intent.putExtra("isNotification", getArguments().getBoolean("isNotification", false));
                // Single-top plus reorder-to-front brings a running target activity forward rather
                // than adding another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // With no stored login the event inbox opens, marked by iseventinbox; with a login
                // the notification center opens.
                if(StringUtil.isBlankOrNull(LoginManager.getLogin(getContext()))) {
                    intent.putExtra("iseventinbox", true);
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.inboxFragment, AppPrefs.getRawString("notifications_title_inbox"));
                } else {
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.notificationCenterFragment, AppPrefs.getRawString("launcher_action_notification_center"));
                }
            }

            else{
                // Fallback when either id is null or no messagingsettings row matches; if the
                // event has no type 101 launcher, nothing is opened.
                DataRow module = AppDatabase.findFirst("launchers", "eventid == '" + curEventId + "' AND moduletypeid", "101");
                if (module != null) {
                    Intent intent = new Intent();
                    intent.putExtra("fromNotification", true);
                    intent.putExtra("isNotification", getArguments().getBoolean("isNotification", false));
                    intent.putExtra("conversationId", getArguments().getString("conversationId"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.launcherModuleFragment, module.get("title"));
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getActivity() is read inside the thread when it runs, and initialization is not awaited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppInitializer.initialize(getActivity());
            }
        }).start();


        String id = getArguments().getString("typeid");
        // Recorded even when the id is null, before the early return.
        Analytics.setProperty("eventid", id);

        if (id == null) {
            return;
        }

        DeviceSettingsFragment.openSettingsIfRequired(getActivity(), id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects the host activity to be a TCActivity.
        ViewUtils.configureDefaultActionBar((TCActivity)getActivity());
    }
}
