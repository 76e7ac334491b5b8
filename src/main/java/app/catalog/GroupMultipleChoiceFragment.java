/*
 * Shows the direct subgroups of one group as a list, lets the user tick groups and keeps the
 * ticked ids in shared preferences, then returns to the calling screen when Done is pressed.
 * loadGroups runs buildGroupQuery, turns the rows into list items and picks an adapter. With at
 * least one leaf group the adapter is checkable, and its listener writes the comma-separated
 * selection under "selecteditems"; otherwise a plain adapter is used. The arguments read in
 * onActivityCreated are shared by the query builders, by the click handler, which opens a nested
 * instance of this screen for a subgroup, and by the Done handler.
 */
package app.catalog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.database.AppDatabase;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FilterableListAdapter;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupMultipleChoiceFragment extends com.melvovio.app.GridListFragment {

    /**
     * Arguments copied from the fragment bundle in onActivityCreated; typeId defaults to "0" and
     * type to "parentid", and mapId is forwarded only when present.
     */
    private String type, typeId, eventId, callerClass, mapId;
    private SharedPreferences prefs;
    private FilterableListAdapter adapter;
    /**
     * Set by loadGroups when at least one listed group has no subgroups; it selects the checkable
     * adapter and makes onListItemClick ignore taps on groups whose child count is zero.
     */
    private boolean hasChildGroups;

    /**
     * Answers whether any image URL is present, so the plain adapter gets a default drawable only
     * then. For type "parentid" it sums non-empty image URLs over the subgroups of typeId and over
     * catalog, bravano and attendees rows linked to it through groupitems; for any other type it
     * counts image-bearing groups that contain typeId as an item.
     */
    private boolean hasImages() {
        DataRow groups;
        final String sql;
        if(type.equals("parentid")) {
            sql = String.format(
                    "SELECT SUM(num) AS total FROM ("
                            + "SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = %1$s AND imageurl IS NOT NULL AND imageurl != ''"
                            + " UNION "
                            + "SELECT COUNT(catalog.imageurl) AS num FROM catalog INNER JOIN groupitems ON catalog.id = groupitems.itemid"
                            + " WHERE  groupitems.groupid = %1$s AND imageurl IS NOT NULL AND imageurl != ''"
                            + " UNION "
                            + "SELECT COUNT(bravano.imageurl) AS num FROM bravano INNER JOIN groupitems ON bravano.id = groupitems.itemid"
                            + " WHERE  groupitems.groupid = %1$s AND imageurl IS NOT NULL AND imageurl != ''"
                            + " UNION "
                            + "SELECT COUNT(attendees.imageurl) AS num FROM attendees INNER JOIN groupitems ON attendees.id = groupitems.itemid"
                            + " WHERE  groupitems.groupid = %1$s AND imageurl IS NOT NULL AND imageurl != '')",
                    DatabaseUtils.sqlEscapeString(String.valueOf(typeId)));
        }
        else
            sql = String.format("SELECT COUNT(groups.imageurl) AS total FROM groups INNER JOIN groupitems"
                    + " ON groupitems.groupid == groups.id AND groupitems.itemid == %1$s WHERE imageurl IS NOT NULL AND imageurl != ''",
                    DatabaseUtils.sqlEscapeString(String.valueOf(typeId)));

        // Aggregate queries return exactly one row, so index 0 exists even when nothing matches;
        // the total is then compared with the string "0".
        groups = AppDatabase.rawQueryRows(sql).get(0);

        return !groups.get("total").equals("0");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        type = b.getString("type", "parentid");
        typeId = b.getString("typeid", "0");
        eventId = b.getString("eventid");
        callerClass = b.getString("callerClazz");
        // Mode 0 opens a private preferences file; nested instances of this screen read and write
        // the same key in it, so the selection is shared between them.
        prefs = getActivity().getSharedPreferences("multiplechoice", 0);
        mapId = b.getString("mapid", null);

        Analytics.trackScreen(this,
                Analytics.buildScreenName("2", "list", null));

        getListView().setFastScrollEnabled(false);
        loadGroups();
    }

    private void loadGroups() {
        final ArrayList<Object> items;
        final String sql;

        sql = buildGroupQuery();
        items = ListBuilder.buildList(sql, new ListBuilder.ColumnMapping(
                "text", "sub1", "sub2", "premium", "img", false, null, "childcount"), false);

        // split keeps the prefix of the last Attendee visited, and it is read again after the loop
        // to decide whether the plain adapter is set.
        String id = "", split = "";
        hasChildGroups = false;
        for (Object o : items) {
            // ids have the form "group:<id>"
            if (o instanceof Attendee) {
                id = ((Attendee) o).getId();
                split = id.split(":")[0];
                // A group counts here when no row in groups has its numeric id as parentid, that
                // is, when it is a leaf; for "group:12" the count looks up parentid 12.
                if (split.equals("group") && AppDatabase.count("groups", "parentid", id.split(":")[1]) == 0)
                    hasChildGroups = true;
            }
        }

        // Groups without subgroups can be selected; the selection is kept in the preferences
        if (hasChildGroups) {
            adapter = new FilterableListAdapter(getActivity(), items,
                    new FilterableListAdapter.SelectionListener() {

                        @Override
                        public void onSelectionChanged(List<String> checked) {
                            // Reconciles the stored list with the adapter's checked ids, touching
                            // only group ids shown on this screen, so picks made on other screens
                            // survive. Example: stored "group:3,group:5", this screen lists 3, 5
                            // and 7, and checked is [group:5, group:7]; group:5 agrees and is
                            // skipped, group:3 is removed, group:7 is added, giving
                            // "group:5,group:7".
                            ArrayList<String> selection = new ArrayList<String>(Arrays.asList(prefs.getString("selecteditems", "").split(",")));
                            for (final Object o : items) {
                                if (o instanceof Attendee) {
                                    String id = ((Attendee) o).getId();
                                    String type = id.split(":")[0];

                                    // Skips non-group items and items whose stored and checked
                                    // states already agree; only a mismatch reaches the toggle
                                    // below.
                                    if (!type.equals("group") || selection.contains(id) && checked.contains(id)
                                            || !selection.contains(id) && !checked.contains(id))
                                        continue;

                                    if (selection.contains(id))
                                        selection.remove(id);
                                    else if (checked.contains(id))
                                        selection.add(id);

                                }
                            }

                            // commit writes synchronously, so the stored list is current before
                            // Done or a nested screen reads it.
                            prefs.edit()
                                    .putString("selecteditems", TextUtils.join(",", selection)).commit();
                        }
                    }, true);

            // Restores the stored ticks so groups chosen earlier show as checked when the list is
            // rebuilt.
            ArrayList<String> preselection = new ArrayList<String>(Arrays.asList(prefs.getString("selecteditems", "").split(",")));
            adapter.setSelectedItems(preselection);

            setListAdapter(adapter);
        } else {
            // With no leaf group the items are shown without checkboxes; the adapter is set only
            // when the last item was a group, and it gets a default image only if hasImages finds
            // any.
            if (split.equals("group"))
                setListAdapter(new Attendee.FilterableAdapter(getActivity(), items, hasImages() ? R.drawable.l_def_bravano : 0));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs and the search and Done items appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchMenuHelper searcMenuhelper2 = new SearchMenuHelper(this);
        searcMenuhelper2.inflateMenu(menu, inflater);
        // Item id 64 is the Done action handled in onOptionsItemSelected; it always shows in the
        // action bar with its label.
        menu.add(0, 64, 0, "Done").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView; when it is asked for again, the cached view is
        // detached from its old parent first, because a view can have only one parent, and
        // viewReused records the reuse.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.listview, container, false);
        else {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes the next onCreateView inflate a fresh layout, and the adapter is
        // rebuilt by the next loadGroups call.
        adapter = null;
        rootView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 64:
                try {
                    // Goes up to the base activity with callerClass as clazz, the event id and a
                    // doNotRemoveSelection flag; mapId is added only when the caller supplied one.
                    final Intent intent = new Intent(getActivity(), BaseActivity.class);
                    intent.putExtra("clazz", callerClass);
                    intent.putExtra("eventid", eventId);
                    intent.putExtra("doNotRemoveSelection", true);

                    if (mapId != null)
                        intent.putExtra("mapid", mapId);

                    androidx.core.app.NavUtils.navigateUpTo(getActivity(), intent);
                } catch (Exception e) {
                    getActivity().finish();
                    e.printStackTrace();
                }
                break;
        }

        // The superclass still receives every item, the handled Done item included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.melvovio.app.utils.AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object selection = l.getItemAtPosition(position);

        if (selection instanceof Attendee) {
            final Attendee att = (Attendee) selection;
            // Item ids have the form "group:<id>"; the part after the colon is the database id
            // used below.
            String[] split = att.getId().split(":");

            final String type = split[0];
            final String id2 = split[1];
            final Intent intent = new Intent();

            if (type.equals("group")) {
                // When leaf groups are checkable, a tap on a group whose childcount is 0 opens
                // nothing; other groups open a nested screen.
                if (hasChildGroups && att.extraInfo.contains("childcount:0"))
                    return;

                // The nested screen lists this group's subgroups and receives the same event and
                // caller, so its Done button returns to the same place.
                intent.putExtra("type", "parentid");
                intent.putExtra("typeid", id2);
                intent.putExtra("eventid", eventId);
                intent.putExtra("callerClazz", callerClass);

                DataRow row = AppDatabase.getRow("groups", "id", id2);
                // loggingpath is forwarded only when the group row has one.
                if (row.has("loggingpath"))
                    intent.putExtra("loggingpath", row.get("loggingpath"));

                NavigationUtils.navigateAs(
                        getActivity(),
                        intent,
                        NavigationUtils.GROUP_MULTIPLE_CHOICE,
                        att.getTitle(),
                        NavigationUtils.ActivityType.ActivityChild,
                        false
                );
            }
        }
    }

    /**
     * Lists the direct children of typeId with ids "group:<id>" and a "childcount:<n>" label. The
     * LEFT JOIN keeps groups with no subgroups, and count(g2.id) gives 0 for them because it
     * ignores the null rows. order_value +0 sorts numerically, so 10 comes before 9 in descending
     * order, where text order would put 9 first; ties sort by name ignoring case.
     */
    private String buildGroupQuery() {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, '' AS sub2, groups.imageurl AS img, "
                + "groups.order_value AS order_value, '' AS premium, 'childcount:' || count(g2.id) as childcount FROM groups "
                + "LEFT JOIN groups g2 ON groups.id = g2.parentid WHERE groups.parentid == "
                + DatabaseUtils.sqlEscapeString(String.valueOf(typeId)) + " GROUP BY groups.id "
                + "ORDER BY groups.order_value +0 DESC, text COLLATE NOCASE");

        return strBuilder.toString();
    }
}
