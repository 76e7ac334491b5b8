/*
 * Lists every event of the app as a switch showing whether push notifications are on, and sends
 * each toggle to the server. onActivityCreated builds the switches from the events table and each
 * event's pushtoken row. A toggle shows a loading state on that row and hands an EventItem to
 * doTask through BackgroundTaskUtil. doTask registers a push token first if none is stored, calls
 * the enable or disable route synchronously, and writes the state the server reports back to
 * pushtoken. onTaskComplete and onTaskCancelled then restore the row's content.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.switchlist.SwitchListAdapter;
import app.database.AppDatabase;

public class PushNotificationFragment extends GridListFragment implements BackgroundTaskUtil.TaskCallback {

    private class EventListAdapter extends SwitchListAdapter {

        public EventListAdapter(Context context, List<SwitchListAdapter.SwitchItem> checkboxlist) {
            super(context, checkboxlist);
        }

        @Override
        protected void onItemToggled(View view, String itemId, boolean checked) {

            // The row stays in its loading state until onTaskComplete or onTaskCancelled calls
            // showContent for the same view.
            showLoading(view);

            // The task name "checked_changed" has to match the checks in doTask and in both
            // completion callbacks, or the toggle is ignored.
            BackgroundTaskUtil.executeWithLifecycle(
                    PushNotificationFragment.this,
                    PushNotificationFragment.this,
                    "checked_changed",
                    new EventItem(view, itemId, checked));
        }
    }

    /**
     * Carries one toggle from the UI to the task and back; view identifies which row to restore
     * afterwards.
     */
    private class EventItem {
        private String eventId;
        private boolean enabled;
        private View view;

        public EventItem(View view, String eventId, boolean enabled) {
            this.eventId = eventId;
            this.enabled = enabled;
            this.view = view;
        }
    }

    private EventListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Events are listed in name order, ignoring case.
        final List<DataRow> events = AppDatabase.queryList("events", "appid", AppConstants.appId, "name COLLATE NOCASE");

        final List<SwitchListAdapter.SwitchItem> items = new ArrayList<>();

        for (final DataRow event : events) {

            DataRow pushtoken = AppDatabase.getRowWhere("pushtoken", "eventid", event.getString("id"));

            // With no stored enabled value the switch shows as on, because the default is "1".
            items.add(new SwitchListAdapter.SwitchItem(event.getString("id"), event.getString("name"), pushtoken.getStringOrDefault("enabled", "1").equals("1")));
        }

        setListAdapter(adapter = new EventListAdapter(getContext(), items));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    /**
     * Blocks on executeSync, so it is run through the background task rather than on the UI
     * thread. It returns args unchanged, which hands the same EventItem to the completion
     * callbacks.
     */
    @Override
    public Object doTask(String name, Object args) {

        if ("checked_changed".equals(name) && args instanceof EventItem) {

            final EventItem event = (EventItem) args;
            // The route follows the switch's new state: on calls push/enable, off calls
            // push/disable.
            final String route = event.enabled ? "push/enable" : "push/disable";

            final DataRow app = AppDatabase.getRowWhere("events", "id", event.eventId);
            DataRow pushTokenRow = AppDatabase.getRowWhere("pushtoken", "eventid", event.eventId);
            final String appId = app.getString("appid");

            // Register a push token for the event first when none is stored yet
            if (!pushTokenRow.hasValue("token")) {
                PushUtil.registerEventIfNeeded(getContext(), appId, event.eventId);
                // Re-reads the row after registration so the request below can send the token
                // row's id.
                pushTokenRow = AppDatabase.getRowWhere("pushtoken", "eventid", event.eventId);
            }

            final RequestBuilder request = new RequestBuilder(getContext(), route)
                    .addParam("id", pushTokenRow.getString("id"))
                    .addParam("appid", appId)
                    .addParam("eventid", event.eventId)
                    .addParam("deviceid", AppSettingsUtils.getDeviceId(getContext()))
                    .addParam("os", "android")
                    .setCallback(new RequestBuilder.RequestCallback() {

                                     @Override
                                     protected void onReceivedJsonObject(JSONObject json) throws JSONException {
                                         super.onReceivedJsonObject(json);

                                         // Local state changes only when the reply has both id and
                                         // isdisabled. isdisabled 1 stores enabled false; any
                                         // other integer, such as 0, stores true. The id is
                                         // escaped before it goes into the where clause.
                                         if (json.has("id")) {
                                             final String id = json.getString("id");
                                             if (json.has("isdisabled")) {
                                                 final int disabled = json.getInt("isdisabled");

                                                 final ContentValues values = new ContentValues();
                                                 values.put("enabled", disabled != 1);
                                                 AppDatabase.updateWhere("pushtoken", values, "id = " + DatabaseUtils.sqlEscapeString(id));
                                             }
                                         }
                                     }
                                 }
                    );
            request.executeSync();

        }

        return args;
    }

    @Override
    public void onTaskPreExecute(String name) {

    }

    @Override
    public void onTaskComplete(String name, Object args) {
        // Restores the row after the request, whatever the server replied.
        if ("checked_changed".equals(name) && args instanceof EventItem) {
            final EventItem event = (EventItem) args;
            adapter.showContent(event.view);
        }
    }

    @Override
    public void onTaskCancelled(String name, Object args) {
        // A cancelled task also restores the row, so it is not left showing the loading state.
        if ("checked_changed".equals(name) && args instanceof EventItem) {
            final EventItem event = (EventItem) args;
            adapter.showContent(event.view);
        }
    }
}
