/*
 * Shows the registrants who are checked in, currently in or checked out for one event or session,
 * and lets the user narrow the list by search text. The launching intent, usually built by
 * newIntent, carries the check-in type and either a session id or an event id; onCreateView copies
 * these into fields. onViewCreated then runs the "get_list" task in the background. doTask refills
 * the tmp_checkins table from the server, and onTaskComplete calls loadRegistrants.
 * getRegistrantQuery builds the list SQL: it reads the local checkins table when offline check-in
 * sync is in use for the current event, and tmp_checkins otherwise.
 */
package app.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import app.checkin2.CheckinManager;

import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.views.SearchMenuHelper;
import app.database.AppDatabase;

public class CheckinListFragment extends CheckInSearchFragment implements SearchMenuHelper.FilterTarget {

    /**
     * These three fields are filled only in onCreateView. doTask and getRegistrantQuery use them
     * as the current scope, so a blank sessionId means the whole event is in scope.
     */
    private String sessionId;
    private String eventId;
    private int checkinType;

    /**
     * Builds the intent that opens this list. If parentType is blank, the passed parentID is
     * replaced by the current event's id. For example, newIntent(1, "session", "42") puts
     * sessionId=42, and newIntent(0, null, "x") puts eventId set to the current event id.
     */
    public static Intent newIntent(int checkinType, String parentType, String parentID) {
        Intent intent = new Intent();
        intent.putExtra("checkinType", checkinType);
        if (StringUtil.isBlankOrNull(parentType)) {
            parentType = "event";
            parentID = EventManager.getInstance().getEventId();
        }
        // Any parent type other than exactly "session" is stored under the eventId extra.
        if (parentType.equals("session")) {
            intent.putExtra("sessionId", parentID);
        } else {
            intent.putExtra("eventId", parentID);
        }
        return intent;
    }

    /**
     * Returns SQL that selects the id, "firstname name" display name, company, image URL and scan
     * code. Null name parts become empty strings, so a registrant with no first name shows as "
     * Smith".
     */
    @Override
    protected String getRegistrantQuery() {
        String eventID = EventManager.getInstance().getEventId();
        // Offline branch: the list is computed from the locally stored checkins rows instead of
        // the server snapshot.
        if (PrefsHelper.OfflineCheckinSync.isOfflineUsage(getContext(), eventID)) {
            // Type 1 keeps one row per registrant and only groups whose action is checkin, ordered
            // newest first, which matches the "currently in" path that doTask uses.
            if (checkinType == 1) {
                String parenttype = "session";
                String parentId = sessionId;
                if (StringUtil.isBlankOrNull(sessionId)) {
                    parenttype = "event";
                    parentId = eventID;
                }
                // In event scope the check-ins are limited to today, between
                // CheckinManager.startOfToday() and endOfToday().
                if (parenttype.equalsIgnoreCase("event")) {
                    return String.format("SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, " +
                                    "registrant.company, registrant.imageurl, checkins.scancode " +
                                    "FROM registrant INNER JOIN checkins ON checkins.registrantid = registrant.id " +
                                    "WHERE checkins.eventid = %1$s AND checkins.timestamp > '%2$s' AND checkins.timestamp < '%3$s' AND checkins.parenttype = '%4$s' " +
                                    "AND checkins.parentid = %5$s " +
                                    "GROUP BY  checkins.registrantid " +
                                    " HAVING MAX(timestamp) AND action = 'checkin' ORDER BY timestamp DESC",
                            eventID,
                            CheckinManager.startOfToday(),
                            CheckinManager.endOfToday(),
                            parenttype,
                            parentId);
                } else {
                    // In session scope there is no date window, so check-ins from any day count.
                    return String.format("SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, " +
                                    "registrant.company, registrant.imageurl, checkins.scancode " +
                                    "FROM registrant INNER JOIN checkins ON checkins.registrantid = registrant.id " +
                                    "WHERE checkins.eventid = %1$s AND checkins.parenttype = '%2$s' " +
                                    "AND checkins.parentid = %3$s " +
                                    "GROUP BY  checkins.registrantid " +
                                    " HAVING MAX(timestamp) AND action = 'checkin' ORDER BY timestamp DESC",
                            eventID,
                            parenttype,
                            parentId);
                }
            } else {
                // Type 0 lists check-in rows and every other type lists check-out rows for the
                // same parent.
                String action = checkinType == 0 ? "checkin" : "checkout";
                String parenttype = "session";
                String parentID = sessionId;
                if (StringUtil.isBlankOrNull(sessionId)) {
                    parenttype = "event";
                    parentID = eventID;
                }
                // Returns one row per registrant, sorted by last name and then by first name,
                // unlike the newest-first order of type 1.
                return String.format("SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, " +
                                "registrant.company, registrant.imageurl, checkins.scancode " +
                                "FROM registrant INNER JOIN checkins ON checkins.registrantid = registrant.id " +
                                "WHERE checkins.eventid = %1$s AND checkins.action = '%2$s' AND checkins.parenttype = '%5$s' AND checkins.parentid = %6$s GROUP BY checkins.registrantid ORDER BY registrant.name ASC,registrant.firstname  ASC",
                        eventID,
                        action,
                        CheckinManager.startOfToday(),
                        CheckinManager.endOfToday(),
                        parenttype,
                        parentID);
            }
        } else {
            // Online branch: tmp_checkins holds only the snapshot that doTask just fetched, so
            // this query needs no parent or date filter.
            return String.format("SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, " +
                            "registrant.company, registrant.imageurl, checkins.scancode " +
                            "FROM registrant " +
                            "INNER JOIN tmp_checkins as checkins ON checkins.registrantid = registrant.id " +
                            "ORDER BY registrant.firstname, registrant.name",
                    eventID);
        }
    }

    @Override
    public void onActivityCreated( Bundle args ) {
        super.onActivityCreated( args );

        Analytics.trackScreen(this, Analytics.buildScreenName("93", "list", null ));

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Turns off the inherited refresh and show-all-registrants behaviour for this list.
        refreshEnabled = false;
        showAllRegistrants = false;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu( menu, inflater );
        // Replaces the search listener set up by the base menu code. Filtering runs only on
        // submit, and clearing the text resets the list to unfiltered.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (StringUtil.isBlankOrNull(newText)) {
                    filterRegistrants("");
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hides the soft keyboard before filtering so the results are not covered.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView16.getWindowToken(), 0);
                filterRegistrants(query);
                return true;
            }
        });
    }

    /**
     * Reads the scope from the host activity's intent before the base view is built. A missing
     * checkinType defaults to 0, meaning checked-in.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Activity activity = getActivity();
        if( activity != null )
        {
            Intent intent = activity.getIntent();
            if( intent != null )
            {
                sessionId = intent.getStringExtra("sessionId");
                eventId = intent.getStringExtra("eventId");
                checkinType = intent.getIntExtra("checkinType", 0);
                // Keeps the inherited parentType and parentId consistent with the extras, with
                // session taking priority over event.
                if (StringUtil.isBlankOrNull(sessionId)) {
                    parentType = "event";
                    parentId = eventId;
                } else {
                    parentType = "session";
                    parentId = sessionId;
                }
            }
        }
        return super.onCreateView( inflater, container, savedInstanceState );
    }

    @Override
    public Object doTask( String task, Object passedObject ) {
        if( "get_list".equals( task ) )
        {
            String parenttype = "event";
            String parentId = eventId;

            if (!StringUtil.isBlankOrNull(sessionId)) {
                parenttype = "session";
                parentId = sessionId;
            }
            // Clears the previous snapshot first, so rows from an earlier scope or type cannot
            // appear in the new list.
            AppDatabase.clearTable("tmp_checkins");
            String path = "checkin/currentlyInRegistrants";
            // Chooses the server list by type: 0 means checked in, 1 means currently in and 2
            // means checked out. Any other value falls back to currently in.
            if (checkinType == 0) {
                path = "checkin/checkedInRegistrants";
            } else if (checkinType == 1) {
                path = "checkin/currentlyInRegistrants";
            } else if (checkinType == 2) {
                path = "checkin/checkedOutRegistrants";
            }
            String[] columns = {"registrantid", "tableid", "seatnumber"};
            // A lastsynctimestamp of 0 asks for the full list with a page size of 500. The results
            // are stored automatically into temp tables, with the unique-key column sets declared
            // for seating and category rows.
            new RequestBuilder( getContext(), path )
                    .addParam("parenttype", parenttype)
                    .addParam("parentid", parentId)
                    .addParam("lastsynctimestamp", "0")
                    .addParam("pagesize", "500")
                    .addParam("lang", AppSettingsUtils.getLanguage(getContext(), eventId))
                    .enableAutoStore()
                    .enableTempTables()
                    .addKeyAlias("eseating","registranteseatingdata")
                    .addUniqueKey("registranteseatingdata","registrantid =? AND tableid =? AND seatnumber=?",columns)
                    .addUniqueKey("registrantcategory","registrantid =? AND categoryid =?",new String[]{"registrantid","categoryid"})
                    .executeSync();

            return null;
        }
        return super.doTask( task, passedObject );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        // Starts the fetch only after the view exists, and after onCreateView has set the scope
        // fields that doTask needs.
        BackgroundTaskUtil.executeWithLifecycleDialog( this, this, "get_list", null );
    }

    @Override
    public void applyQuery( CharSequence query, int actionId ) {
        // Filter requests from SearchMenuHelper use the same filtering as a submitted search.
        filterRegistrants( query.toString() );
    }

    @Override
    public void onQuerySubmitted( String query ) {
    }

    @Override
    public void onTaskComplete( String task, Object passedObject ) {
        if( "get_list".equals( task ) )
        {
            loadRegistrants();
            if( progressDialog != null )
                progressDialog.dismiss();
        }
        else
        {
            super.onTaskComplete( task, passedObject );
        }
    }


    @Override
    public void onTaskPreExecute( String task ) {
        if( "get_list".equals( task ) )
        {
            if( progressDialog != null )
                progressDialog.show();
        }
    }
}
