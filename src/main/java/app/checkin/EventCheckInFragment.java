/*
 * Shows an event's check-in entry points as a list of up to two items, the event itself and its
 * sessions, built from local database rows. Tapping an item opens the matching screen with the
 * event id. onCreate also starts a SyncTask, reads settings, and sets up receivers that show a red
 * no-internet bar on disconnect and hide it on reconnect. onResume logs a page view and asks for
 * login if the user is logged out.
 */
package app.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.GridListFragment;
import appsettings.AppPrefs;
import app.checkin2.SyncTask;
import app.database.AppDatabase;
import inbox.LoginManager;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class EventCheckInFragment extends GridListFragment {
    /**
     * Taken from the "typeid" argument. It drives every database lookup and is passed to each
     * screen this list opens.
     */
    private String eventId;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        Analytics.trackScreen(this, Analytics.buildScreenName("93", "list", null));

        // A new SyncTask is started each time the fragment is created.
        SyncTask syncTask = new SyncTask(getContext());
        syncTask.execute();
        eventId = getArguments().getString("typeid");
        DataRow eventRow = AppDatabase.getRowWhere("events", "id", eventId);
        // The column string carries an extra condition, so the match is a launcher of module type
        // '10' for this event.
        DataRow sessionLauncherRow = AppDatabase.getRowWhere("launchers", "moduletypeid == '10' AND eventid", eventId);

        List<Attendee> attendees = new ArrayList<>();
        DataRow checkInSettings = AppDatabase.getRowWhere("checkinsettings", "eventid", eventId);
        // The event item is shown unless disableeventcheckin is set to something other than "0"; a
        // missing value shows it.
        if (checkInSettings.getStringOrDefault("disableeventcheckin", "0").equals("0")) {
            attendees.add(new Attendee("event", eventRow.getString("name"), null, null, eventRow.getStringOrDefault("imageurl", "")));
        }

        // The session item takes its title and icon from the type '10' launcher, or else the type
        // '107' one. If neither has a title, there is no session item.
        if (sessionLauncherRow.hasValue("title")) {
            attendees.add(new Attendee("session", sessionLauncherRow.getString("title"), null, null, sessionLauncherRow.getStringOrDefault("icon", "")));
        } else {
            sessionLauncherRow = AppDatabase.getRowWhere("launchers", "moduletypeid == '107' AND eventid", eventId);
            if (sessionLauncherRow.hasValue("title")) {
                attendees.add(new Attendee("session", sessionLauncherRow.getString("title"), null, null, sessionLauncherRow.getStringOrDefault("icon", "")));
            }
        }

        Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(getActivity(), attendees);
        adapter.setLayoutType(3);
        setListAdapter(adapter);

        // The inherited receiver fields are assigned here; each receiver only toggles the loading
        // bar.
        disconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showLoadingBar(getActivity(), AppPrefs.getString("checkin_label_no_internet"), Color.parseColor("#F44336"));
            }
        };

        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideLoadingBar(getActivity());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        // The root view is kept across view recreation. A kept view is detached from its old
        // parent, because adding a view that still has a parent throws IllegalStateException.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.listview, parent, false);
        else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launcher id may be absent, in which case null is tracked.
        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));

        // Login is checked again on every resume, not only on first display.
        if (!LoginManager.isLoggedInNow())
            ensureLoggedIn();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Attendee attendee = (Attendee) l.getItemAtPosition(position);
        Intent i = new Intent();
        i.putExtra("eventid", eventId);

        // Item types are the "event" and "session" strings set when the list was built.
        if (attendee.getType().equals("session")) {

            // if session checkin is available open the new checkin screen, if not open the old session screen
            if (LauncherModules.hasLauncher("107")) {
                // This path sends only eventid and this flag, with no parent type or id.
                i.putExtra("isPreviousCheckInScreen", true);
                NavigationUtils.openActivity(getActivity(), i, NavigationUtils.fragmentNameSession, AppPrefs.getString("session_title_detail"));
            } else {
                NavigationUtils.openActivity(getActivity(), i, NavigationUtils.fragmentNameSessionList, attendee.getTitle());
            }

        } else {
            // The event itself becomes the check-in parent, matching the parentType/parentId pair
            // that check-in works on.
            i.putExtra("parenttype", "event");
            i.putExtra("parentid", eventId);
            NavigationUtils.openActivity(getActivity(), i, NavigationUtils.fragmentNameCheckIn, attendee.getTitle());
        }
    }
}
