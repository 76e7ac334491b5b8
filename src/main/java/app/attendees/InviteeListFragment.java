/*
 * Lets the user tick invitees from an event's attendees. It works in one of two modes: it filters
 * the local attendees table with LIKE queries, or, when the event uses remote attendee search, it
 * posts each query to the server, stores the returned attendees and then queries the table again.
 * The comma-separated ids from the arguments seed selectedIds; list clicks toggle that list, and
 * the adapter reads it to draw each checkbox. On leaving, canGoBack returns the joined selection
 * as RESULT_OK only if the done item set confirmed. In every case it reports the invitee string to
 * the callback passed under "interface".
 */
package app.attendees;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import appsettings.AppPrefs;

import app.database.AppDatabase;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import inbox.LoginManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InviteeListFragment extends GridListFragment {

    /**
     * Travels inside the argument bundle under "interface", which is why it extends Serializable.
     * It is called on every canGoBack, whether the user confirmed or cancelled.
     */
    interface InviteeCallback extends Serializable {
        void onInviteesChanged(String invitees);
    }

    private String eventId;
    /**
     * Comma-separated attendee ids as received. It is rewritten from selectedIds only on a
     * confirmed exit, so a cancelled pick reports the original string unchanged.
     */
    private String invitees;
    /**
     * Set only by the done item (id 584). It decides whether canGoBack forwards RESULT_OK with the
     * selection or RESULT_CANCELED with no data.
     */
    private boolean confirmed;
    private SearchMenuHelper searchBar;
    private InviteeCallback listener;
    /**
     * Ids that are currently ticked, compared by string equality. getView reads this list, so
     * recycled rows always show the right check state.
     */
    private  ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * Starts true, so the first searchAttendees call in remote mode yields an empty list instead
     * of whatever the local table holds. It becomes false once a remote query has been sent, and
     * from then on searchAttendees reads the table the server results were written into.
     */
    private boolean localSearch = true;
    /**
     * The query of the most recent remote search request.
     */
    private String latestQuery;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * fragment. Messages from the search thread are therefore handled there, where touching the
     * list views is allowed.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only message 1, sent after a remote search, is handled while the view exists. It
            // reruns the local query with the query string stored under "KEY" when that is still
            // the latest query, which also dismisses the progress dialog inside showAttendees.
            if(message.what == 1 && getView() != null) {
                Bundle dataBundle = message.getData();
                String key = dataBundle.getString("KEY");

                if (key != null && key.equals(latestQuery)) {
                    searchAttendees(key);
                }

            }
        }
    };
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a reused view the list and the user's toggles are still in place. Re-reading the
        // arguments would reset selectedIds to the original invitees.
        if (viewReused) return;

        eventId = getArguments().getString("eventid");
        invitees = getArguments().getString("invitees");
        listener = (InviteeCallback) getArguments().get("interface");
        // Copied into a new ArrayList because Arrays.asList returns a fixed-size list, and clicks
        // add and remove ids. For example, "12,40" gives ["12","40"], and an empty string gives an
        // empty list.
        selectedIds = new ArrayList<String>(Arrays.asList(TextUtils.split(invitees, ",")));
        // In remote mode nothing is loaded up front. The empty container shows a large "start
        // typing" prompt with its image hidden until the first query.
        if(LauncherModules.isOfflineAttendeesEnabled(eventId)) {

            getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.empty)).setText(AppPrefs.getRawString("attendees_label_start_typing"));
            ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
        }else{
            searchAttendees("");
        }

    }

    /**
     * Turns the rows into Attendee objects, leaving out the logged-in attendee. It then installs a
     * new adapter, which replaces the previous list rather than merging with it, and switches
     * between the list and the empty state.
     */
    private void showAttendees(List<DataRow> rows) {
        List<Attendee> attendess = new ArrayList<Attendee>();
        String ownerId = LoginManager.getAttendeeId(getContext());
        for (DataRow row : rows) {
            // When no owner id is known, equals(null) is false, so every row is kept.
            if(!row.getHtml("id").equals(ownerId)) {
                String id = row.getHtml("id");
                String name = row.getHtml("name");
                attendess.add(new Attendee(id, name,null,null,null));
            }
        }
        AttendeeAdapter adapter = new AttendeeAdapter(getActivity(), attendess);

        setListAdapter(adapter);

        // An empty result shows the "start typing" prompt in remote mode and the "no items" label
        // in local mode. The empty image is always hidden.
        if (adapter.getCount() == 0) {
            if(LauncherModules.isOfflineAttendeesEnabled(eventId)){
                ((TextView) getView().findViewById(R.id.empty)).setText(AppPrefs.getRawString("attendees_label_start_typing"));
                ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
            }else{
                ((TextView) getView().findViewById(R.id.empty)).setText(AppPrefs.getRawString("attendee_label_no_items"));
            }
            getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);

            if(LauncherModules.isOfflineAttendeesEnabled(eventId)){
                ((TextView) getView().findViewById(R.id.empty)).setText(AppPrefs.getRawString("attendees_label_start_typing"));
                ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
            }else{
                ((TextView) getView().findViewById(R.id.empty)).setText(AppPrefs.getRawString("attendee_label_no_items"));
            }
        } else {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
        }
        // Only remote searches show the dialog, so in local mode it is usually not showing and is
        // left alone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * In remote mode, before any server query, this returns no rows. Otherwise it matches the
     * query anywhere in firstname or name: "an" becomes "%an%", which matches "Anna" and
     * "Johansen", while "" becomes "%%" and lists every attendee of the event whose name fields
     * are set. The owner is excluded in SQL whenever their id is known, and results are ordered by
     * name ignoring case.
     */
    private void searchAttendees(String query) {

        List<DataRow> results;
        if (LauncherModules.isOfflineAttendeesEnabled(eventId) && localSearch) {
            results = new ArrayList<>();
        } else {
            String ownerId = LoginManager.getAttendeeId(getContext());
            String pattern = "%" + query + "%";
            if (ownerId !=null) {
                results = AppDatabase.rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND id !=?  AND  (firstname  LIKE ? OR name  LIKE ? )" + "ORDER BY name COLLATE NOCASE", new String[]{eventId,ownerId,pattern,pattern} );

            } else {
                results = AppDatabase.rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND  (firstname  LIKE ? OR name  LIKE ? )" + "ORDER BY name COLLATE NOCASE", new String[]{eventId,pattern,pattern} );

            }
        }
        showAttendees(results);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item id 584 is what onOptionsItemSelected checks to confirm the selection.
        MenuItem done = menu.add(0, 584, 0,  AppPrefs.getRawString("meetingrequest_action_done"));

        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // SearchMenuHelper inflates the search item. The query listener set below then decides how
        // each query is run.
        searchBar = new SearchMenuHelper(this);
        searchBar.inflateMenu(menu, inflater);

        searchBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Every submit or change makes all menu items visible again, including done.
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }
                final List<DataRow> rows;
                // Local mode: a non-blank query filters the table directly, and a blank one
                // reloads the full list through searchAttendees("").
                if(!LauncherModules.isOfflineAttendeesEnabled(eventId)) {
                    String ownerId = LoginManager.getAttendeeId(getContext());
                    if(!StringUtil.isBlankOrNull(query)) {
                        String pattern = "%" + query + "%";
                        if (ownerId != null) {
                            rows = AppDatabase.rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND id !=? AND (firstname  LIKE ? OR name LIKE ?) " + "ORDER BY name COLLATE NOCASE", new String[]{eventId, ownerId, pattern, pattern});

                        } else {
                            rows = AppDatabase.rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND (firstname  LIKE ? OR name LIKE ?) " + "ORDER BY name COLLATE NOCASE", new String[]{eventId, pattern, pattern});
                        }
                        showAttendees(rows);
                    }
                    else{

                        searchAttendees("");
                    }
                }else{
                    // From this point on, searchAttendees reads the table instead of returning an
                    // empty list.
                    localSearch = false;
                    latestQuery = query;

                    progressDialog.show();
                    // Keep only the current invitees locally before the server results are stored
                    String sqlInList="";
                    // Builds an escaped IN list and deletes every attendees row of the event outside it. For
                    // example, "12,40" becomes "'12','40'". When invitees is empty, no rows are
                    // deleted.
                    if (!invitees.isEmpty()) {
                        String[] attendeeids= invitees.split(",");
                        for (String attendeeid:attendeeids
                        ) {
                            if (!sqlInList.isEmpty())
                                sqlInList+=",";
                            sqlInList+=DatabaseUtils.sqlEscapeString(attendeeid);
                        }


                        AppDatabase.rawQueryList("DELETE FROM attendees WHERE eventid = ? AND id NOT IN ("+sqlInList+");", new String[]{eventId});
                    }
                    // The request runs on its own thread, and each change of the query starts a
                    // new one. Each thread posts a message carrying its own query string.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValuePair> postData = new ArrayList<NameValuePair>();
                            postData.add(new BasicNameValuePair("eventid", eventId));
                            postData.add(new BasicNameValuePair("search", query));
                            postData.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(getContext(), eventId)));
                            postData.add(new BasicNameValuePair("userid", LoginManager.getUserId(getContext())));


                            // The form fields eventid, search, lang and userid are posted to the
                            // attendees/search endpoint.
                            String returnedJSON = ServerApi.postAuthenticated("attendees/search", postData,getContext());
                            try {
                                // The response is expected to be an object whose "data" holds an
                                // "attendees" array. Each item is stored by
                                // JsonSyncParser2.parseAttendee, and an item that fails is logged
                                // and skipped. A malformed envelope ends the loop early, but the
                                // message is still sent.
                                if (!returnedJSON.isEmpty()) {
                                    JSONObject obj = new JSONObject(returnedJSON);
                                    JSONObject data = obj.getJSONObject("data");
                                    JSONArray scheduled = data.getJSONArray("attendees");
                                    for (int i = 0; i < scheduled.length(); i++) {
                                        JSONObject item = scheduled.getJSONObject(i);
                                        try {
                                            JsonSyncParser2.parseAttendee(item, false);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The message is sent even when the request or parsing failed, so the
                            // list is always refreshed and the dialog always dismissed.
                            Message message = resultHandler.obtainMessage(1);
                            Bundle result = new Bundle();
                            result.putString("KEY", query);
                            message.setData(result);
                            resultHandler.sendMessage(message);

                        }
                    }).start();


                }
                // Returning false in both callbacks leaves SearchView's default handling in place.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives view recreation. A View can have only one parent, so on reuse it is
        // detached from the old one, and viewReused tells J0 to skip setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            viewReused = true;
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Setting confirmed before onBackPressed is what makes canGoBack accept the selection
        // instead of cancelling.
        if (item.getItemId() == 584) {
            confirmed = true;
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TCActivity a = (TCActivity) getActivity();

        a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * On confirm, selectedIds ["12","40"] is joined into "12,40" and forwarded as RESULT_OK under
     * "invitees". Otherwise RESULT_CANCELED is sent with no intent. The listener receives invitees
     * in both cases, which is the original string when the user cancelled.
     */
    @Override
    public boolean canGoBack() {
        if (confirmed) {
            Intent intent = new Intent();
            invitees = TextUtils.join(",", selectedIds);
            intent.putExtra("invitees", invitees);
            forwardResult(Activity.RESULT_OK, intent);
        } else {
            forwardResult(Activity.RESULT_CANCELED, null);
        }
        listener.onInviteesChanged(invitees);
        return false;
    }

    /**
     * Updates the clicked row's checkbox directly, so the list does not have to be rebuilt.
     * getView reads selectedIds, so the state survives when rows are recycled.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Attendee item = (Attendee) l.getItemAtPosition(position);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        if (selectedIds.contains(item.getId())) {
            selectedIds.remove(item.getId());
            checkBox.setChecked(false);
        } else {
            selectedIds.add(item.getId());
            checkBox.setChecked(true);
        }
    }

    /**
     * Resource 0 is passed to ArrayAdapter because getView inflates its own row layout.
     */
    private class AttendeeAdapter extends ArrayAdapter<Attendee> {

        public AttendeeAdapter(Context context, List<Attendee> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The extra fields are hidden only when a row is first inflated; recycled rows already
            // have them hidden.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_checkbox, parent, false);
                convertView.findViewById(R.id.initial).setVisibility(View.GONE);
                convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
                convertView.findViewById(R.id.sub2).setVisibility(View.GONE);

            }

            Attendee item = getItem(position);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            text.setText(item.getTitle());
            // Making the checkbox unclickable sends taps to onListItemClick, which owns the
            // toggle.
            checkBox.setClickable(false);
            checkBox.setChecked(selectedIds.contains(item.getId()));
            return convertView;
        }
    }
}
