/*
 * Shows, from the local database, either the subgroups and items of one group ("parentid" mode) or
 * the groups that contain one item (any other type). Premium entries come first, under a header.
 * onCreate copies the fragment arguments into fields, and onActivityCreated turns on the options
 * menu and then calls loadItems. loadItems runs SQL built by buildPremiumItemsQuery,
 * buildGroupSelect and buildAllItemsQuery, each made from buildItemSelect, and picks an adapter
 * from the kind of the first keyed row. Every row id has the form "kind:id", which onListItemClick
 * splits to open the matching detail screen or a nested group list.
 */
package app.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends GridListFragment {

    /**
     * Flags read once in onCreate: showExhibitorMenu adds the exhibitor menu entry, callFromList
     * disables the single-catalog shortcut in onListItemClick, and showHomeUp takes part in the
     * same choice.
     */
    private boolean showExhibitorMenu, callFromList, showHomeUp;
    /**
     * type selects the query mode ("parentid" or an item table name), and typeId is the group or
     * item id that every query filters on.
     */
    private String typeId, eventId, type;

    /**
     * Passes premium as false, so premium records are LEFT OUTER joined and items without a
     * premium record still appear, with an empty premium column.
     */
    private String buildPlainItemSelect(String fromTable, String table, String textCol, String subTextCol, String subTextCol2, String imageCol, String groupId) {
        return buildItemSelect(fromTable, table, textCol, subTextCol, subTextCol2, imageCol, groupId, false);
    }

    /**
     * Placeholders: %1$s is the real table, %2$s is the item kind used as the id prefix and
     * matched against groupitems.itemtable, %3$s to %6$s are columns, and %7$s is the group id.
     * For example, ("bravano","exhibitor","name","booth","","imageurl","12") yields ids like
     * 'exhibitor:' || bravano.id, text from bravano.name, sub1 from bravano.booth and sub2 as ''.
     */
    private String buildItemSelect(String fromTable, String table, String textCol, String subTextCol, String subTextCol2, String imageCol, String groupId, boolean premium) {
        String query = "SELECT '%2$s:' || %1$s.id AS id";

        // An empty column name becomes a '' literal, so every select produces the same seven
        // columns and can be combined with UNION.
        if(!textCol.equals("")) query += ", %1$s.%3$s AS text";
        else query += ", '' AS text";
        if(!subTextCol.equals("")) query += ", %1$s.%4$s AS sub1";
        else query += ", '' AS sub1";
        if(!subTextCol2.equals("")) query += ", %1$s.%5$s AS sub2";
        else query += ", '' AS sub2";
        if(!imageCol.equals("")) query += ", %1$s.%6$s AS img";
        else query += ", '' AS img";

        // Adding 0 to order_value forces a numeric value for sorting, and a missing premium title
        // becomes '' rather than NULL.
        query += ", order_value +0 AS order_value, CASE WHEN premium.title IS NULL THEN '' ELSE premium.title END AS premium FROM groupitems ";
        // Only groupitems rows whose lowercased itemtable equals the kind are joined, so the same
        // id in another table is not mixed in.
        query += "INNER JOIN %1$s ON %1$s.id == groupitems.itemid AND LOWER(groupitems.itemtable) == '%2$s' ";

        // With premium set, the INNER JOIN keeps only items that have a premium record. In
        // parentid mode that record must belong to this group, to group '0', or to no group.
        if(premium) {
            if(this.type.equals("parentid"))
                query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '" + this.typeId + "' OR premium.groupid == '0' OR premium.groupid IS NULL) ";
            else
                query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
        } else {
            // The non-premium path applies the same premium filter but as an outer join, so it
            // only fills in the premium title.
            if(this.type.equals("parentid"))
                query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '" + this.typeId + "' OR premium.groupid == '0' OR premium.groupid IS NULL)";
            else
                query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
        }

        // Limits the result to items linked to the given group id.
        query += "WHERE groupitems.groupid == '%7$s'";

        return String.format(query, fromTable, table, textCol, subTextCol, subTextCol2, imageCol, groupId);
    }

    /**
     * In parentid mode this selects the subgroups of typeId. Otherwise it selects the groups that
     * contain item typeId of table type. Its columns match those of buildItemSelect so the two can
     * be combined with UNION.
     */
    private String buildGroupSelect() {
        if(this.type.equals("parentid")) {
            return "SELECT 'group:' || id AS id, name AS text, '' AS sub1, '' AS sub2, imageurl AS img, order_value +0 AS order_value, '' AS premium FROM groups WHERE parentid == '" + this.typeId + "' ";
        } else {
            return "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, '' AS sub2, groups.imageurl AS img, order_value +0 AS order_value, '' AS premium " +
                   "FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemtable == '" + this.type + "' AND groupitems.itemid == '" + this.typeId + "' ";
        }
    }

    /**
     * Builds the premium union of exhibitors, catalog entries and attendees, with no speakers.
     * Only parentid mode adds anything; any other type returns an empty string.
     */
    private String buildPremiumItemsQuery() {
        String query = "";

        if(this.type.equals("parentid")) {
            query += buildItemSelect("bravano", "exhibitor", "name", "booth", "", "imageurl", this.typeId, true);
            // The trailing " UNION " is safe only because all three blocks share the same
            // condition, so the union always ends with the attendee select.
            query += " UNION ";
        }

        if(this.type.equals("parentid")) {
            query += buildItemSelect("catalog", "catalog", "name", "", "", "imageurl", this.typeId, true);
            query += " UNION ";
        }

        if(this.type.equals("parentid")) {
            // The text expression is prefixed by the format as attendees.firstname || ' ' ||
            // attendees.name, giving "First Last".
            query += buildItemSelect("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", this.typeId, true);
        }

        return query;
    }

    /**
     * Combines exhibitors, catalog entries, speakers and attendees of group typeId into one union.
     * The result is empty outside parentid mode.
     */
    private String buildAllItemsQuery() {
        String query = "";

        if(this.type.equals("parentid")) {
            query += buildPlainItemSelect("bravano", "exhibitor", "name", "booth", "", "imageurl", this.typeId);
            query += " UNION ";
            query += buildPlainItemSelect("catalog", "catalog", "name", "", "", "imageurl", this.typeId);
            query += " UNION ";
            query += buildPlainItemSelect("speakers", "speaker", "name", "", "", "imageurl", this.typeId);
            query += " UNION ";
            query += buildPlainItemSelect("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", this.typeId);
            // This ORDER BY applies to the whole compound select: higher order_value first, then
            // by text.
            query += " ORDER BY order_value +0 DESC, text";
        }

        return query;
    }

    /**
     * Returns true when no shown row has a non-empty image URL. loadItems uses this to choose a
     * placeholder drawable instead of none. In parentid mode it sums per-table counts. Otherwise
     * it counts images of the groups that contain item typeId.
     */
    private boolean hasNoImages() {
        String query = "";

        if(this.type.equals("parentid")) {
            //union all grouped objects
            query = "SELECT SUM(num) AS total FROM (" +
            //Images from the groups
            "SELECT COUNT(groups.imageurl) AS num FROM groups " +
            "WHERE parentid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
            //Images from the catalog items in the selected group
            "UNION " +
            "SELECT COUNT(catalog.imageurl) AS num FROM catalog " +
            "INNER JOIN groupitems ON catalog.id = groupitems.itemid " +
            "WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
            //Images from the exhibitor items in the selected group
            "UNION " +
            "SELECT COUNT(bravano.imageurl) AS num FROM bravano " +
            "INNER JOIN groupitems ON bravano.id = groupitems.itemid " +
            "WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
            //Images from the attendee items in the selected group
            "UNION " +
            "SELECT COUNT(attendees.imageurl) AS num FROM attendees " +
            "INNER JOIN groupitems ON attendees.id = groupitems.itemid " +
            "WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '')";
        } else {
            //grouped groups only
            query = "SELECT COUNT(groups.imageurl) AS total " +
            "FROM groups " +
            "INNER JOIN groupitems ON groupitems.groupid == groups.id " +
            "AND groupitems.itemid == '%1$s' WHERE imageurl IS NOT NULL AND imageurl != ''";
        }

        // Aggregate queries always return exactly one row, so get(0) is reached even when nothing
        // matches.
        DataRow row = AppDatabase.rawQueryRows(String.format(query, this.typeId)).get(0);

        // The total is compared as a string, so only an exact "0" counts as having no images.
        return row.getString("total").equals("0");
    }

    private void loadItems() {
        String query;

        //Load the premium Bravano, catalog items, attendees
        ArrayList<Object> premiumList = ListBuilder.buildList(buildPremiumItemsQuery(),
                new ListBuilder.ColumnMapping("text", "sub1", "sub2", "premium", "img", false, null), false);

        //Load the groups and all grouped items
        query = StringUtil.joinWithSeparator(" UNION ", buildGroupSelect(), buildAllItemsQuery()) + " COLLATE NOCASE";
        // The regular list maps no premium column, so these rows carry no premium title even when
        // the item has one.
        ArrayList<Object> list = ListBuilder.buildList(query, new ListBuilder.ColumnMapping("text", "sub1", "sub2", null, "img", false, null), true);
        // Final order: an optional header string, then the premium rows, then every regular row.
        // Because the regular query outer-joins premium records, a premium item also appears again
        // among the regular rows.
        ArrayList<Object> listShow = new ArrayList<Object>();
        //The premium items
        if(premiumList.size() > 0) {
            // Only the first premium row's title is used as the header for the whole premium
            // block.
            Object obj = premiumList.get(0);
            //Add the premium title of the first item as header
            if(obj.getClass() == DataRow.class) {
                // Shadows the later local name type only within this block.
                String type = null;

                DataRow premiumRow = (DataRow)obj;
                type = premiumRow.getString("premium");

                // A plain String is placed in the list as the header. onListItemClick ignores it
                // because it is not an Attendee.
                listShow.add(type);
            }

            listShow.addAll(premiumList);
        }

        listShow.addAll(list);

        //Determine first row with type
        String type = "";
        // The kind of the first Attendee entry decides the layout. For example, the key
        // "catalog:42" gives "catalog". In parentid mode a group can sort first, and then none of
        // the branches below match.
        for(Object entry : listShow) {
            if(entry instanceof Attendee) {
                Attendee row = (Attendee) entry;
                type = row.getKey().split(":")[0];
                break;
            }
        }

        // Default adapter, with the exhibitor placeholder only when hasNoImages finds no image URL
        // and 0 otherwise.
        Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(getActivity(), listShow, hasNoImages() ? R.drawable.l_def_bravano : 0, true, true);
        if (type.equalsIgnoreCase("exhibitor")) {
            adapter.setLayoutId(R.layout.cell_tcobject_rectangle);
        } else if (type.equalsIgnoreCase("catalog")) {
            // Catalog lists replace the adapter with the catalog placeholder and a different last
            // flag. This runs hasNoImages's query a second time.
            adapter = new Attendee.FilterableAdapter(getActivity(), listShow, hasNoImages() ? R.drawable.catalog_placeholder : 0, true, false);
            adapter.setLayoutId(R.layout.cell_tcobject_square);

            //If there is only one item do force a click on that item so the detail is shown.
            if(1 == listShow.size()) {
                // The posted click runs after setListAdapter below has returned, so the list
                // already has the adapter when item 0 is clicked.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        getListView().performItemClick(getListView().getChildAt(0), 0, getListView().getAdapter().getItemId(0));
                    }
                });
            }
        } else if(type.equals("attendees")) {
            // Attendee lists always use the attendee icon, whether or not images exist.
            adapter = new Attendee.FilterableAdapter(getActivity(), listShow, R.drawable.icon_attendee, true, true);
        }

        setListAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        // With no arguments given, the fragment defaults to parentid mode with group "0".
        this.type = extras.getString("type", "parentid");
        this.typeId = extras.getString("typeid", "0");
        this.eventId = extras.getString("eventid");

        this.showExhibitorMenu = extras.getBoolean("showExhiMenu", false);
        this.callFromList = extras.getBoolean("isCallFromList", false);

        this.showHomeUp = extras.getBoolean("showHomeup", false);

        // Screen tracking happens once per creation, unlike the page views in onResume.
        Analytics.trackScreen(this, Analytics.buildScreenName("2", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Called before loadItems so the options menu callbacks are made for this fragment.
        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);
        // Runs after super because loadItems needs getActivity() and the list view.
        loadItems();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search entry is added first, so the entries below follow it in the menu.
        new SearchMenuHelper(this).inflateMenu(menu, inflater);

        if(this.showExhibitorMenu) {
            DataRow tmp = AppDatabase.getRowWhere("launchers", "moduletypeid", "2");
            // Id 3231 is matched in onOptionsItemSelected. The title comes from the launcher row,
            // or is "" when it has none.
            MenuItem item = menu.add(0, 3231, 0, tmp.getString("title", ""));
            item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_bravano, AppPrefs.getInt("navigationColor")));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if(this.type.equals("parentid")) {
            // Counts this group's exhibitors whose x1 and y1 are both non-zero. The same condition
            // picks the maps in onOptionsItemSelected.
            List<DataRow> exhibitor = AppDatabase.rawQueryRows(String.format("SELECT COUNT(*) AS count FROM groupitems INNER JOIN bravano ON " +
                "bravano.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' " +
                "WHERE bravano.x1 != 0 AND bravano.y1 != 0 AND groupitems.groupid == '%1$s' ", this.typeId));

            if(!exhibitor.get(0).getString("count").equals("0")) {
                //This folder contains bravano with map locations. Show the map button.
                DataRow newMapLauncher = AppDatabase.getRowWhere("launchers", "moduletypeid", "72");
                // Uses the launcher with moduletypeid "72" when it has a title, otherwise the one
                // with "5". Its title completes the menu label.
                DataRow launcher = newMapLauncher;
                if(!newMapLauncher.containsKey("title"))
                	launcher = AppDatabase.getRowWhere("launchers", "moduletypeid", "5");

                // Id 49843 is matched in onOptionsItemSelected.
                MenuItem item = menu.add(0, 49843, 0, AppPrefs.getRawString("group_action_show_on") + " " + launcher.getString("title"));
                item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_floorplan, AppPrefs.getInt("navigationColor")));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // A view can have only one parent, so it is detached from the old container before
            // being returned again.
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            // viewReused is set only on this reuse path.
            viewReused = true;
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 3231) {
            DataRow launcher = AppDatabase.getRowWhere("launchers", "moduletypeid", "2");

            Intent intent = new Intent();
            // The exhibitor list opens for the event stored on the launcher row, not for this
            // fragment's eventId.
            intent.putExtra("eventid", launcher.getString("eventid"));
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameBravano, launcher.getString("title"));
        }

        if(item.getItemId() == 49843) {
            // Lists the distinct maps holding this group's located exhibitors. The result decides
            // between a map list and a single map.
            List<DataRow> maps = AppDatabase.rawQueryRows(String.format("SELECT DISTINCT(mapid) FROM groupitems INNER JOIN bravano ON " +
                "bravano.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' " +
                "WHERE bravano.x1 != 0 AND bravano.y1 != 0 AND groupitems.groupid == '%1$s'", this.typeId));

            // With several maps the group id goes as a String. With exactly one it goes as an
            // ArrayList together with that map id. With none, nothing opens.
            if(maps.size() > 1) {
                Intent intent = new Intent();
                intent.putExtra("groupid", this.typeId);
                intent.putExtra("eventid", this.eventId);
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameMapList, getTitle());
            } else if(maps.size() == 1) {
                Intent intent = new Intent();
                intent.putExtra("groupid", new ArrayList<String>() {{ add(GroupListFragment.this.typeId); }});
                intent.putExtra("mapid", maps.get(0).getString("mapid"));
                intent.putExtra("eventid", this.eventId);
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameMapDetail, getTitle());
            }
        }

        // Menu ids handled above still fall through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only type "group" reports typeId. Every other mode, including the default parentid,
        // reports the launcherid argument, or null when it is absent.
        if(type.equals("group"))
            AnalyticsTracker.instance.trackPageView("group", typeId);
        else
            AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Header strings are not Attendee instances and are ignored.
        Object object = l.getItemAtPosition(position);
        if(object instanceof Attendee) {
            Attendee item = (Attendee)object;
            // For example, "group:7" gives type "group" and itemId "7". Any text after a second
            // colon is dropped.
            String[] key = item.getKey().split(":");
            String type = key[0];
            String itemId = key[1];

            // Opens a nested list of this group in parentid mode. It is marked as called from a
            // list, so the child skips the single-catalog shortcut.
            if (type.equals("group")) {
                Intent intent = new Intent();
                intent.putExtra("type", "parentid");
                intent.putExtra("typeid", itemId);
                intent.putExtra("eventid", eventId);
                intent.putExtra("isCallFromList", true);

                DataRow group = AppDatabase.getRowWhere("groups", "id", itemId);

                // The group's loggingpath is forwarded only when the row has one.
                if(group.containsKey("loggingpath"))
                    intent.putExtra("loggingpath", group.getString("loggingpath"));

                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameGroup, item.getTitle());
            }
            if (type.equals("exhibitor")) {
                Intent intent = new Intent();
                intent.putExtra("id", itemId);
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameExhibitorDetail, AppPrefs.getRawString("exhibitor_title_detail"));
            } else if (type.equals("catalog")) {
                Intent intent = new Intent();
                intent.putExtra("id", itemId);
                // The current event's launcherview setting decides how a lone catalog entry opens.
                DataRow event = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId());
                String launcherView = event.getString("launcherview", "");

                //If there is only one item open the detail instead of the list
                if (!callFromList && l.getCount() == 1) {
                    if (launcherView.equals("slidein") && !showHomeUp) {
                        NavigationUtils.navigate(getActivity(), intent, NavigationUtils.fragmentNameCatalogDetail, AppPrefs.getRawString("catalog_title_detail"), NavigationUtils.NavigationTarget.ContextBox, true, false);
                    } else {
                        NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameCatalogDetail, AppPrefs.getRawString("catalog_title_detail"));
                    }
                } else {
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameCatalogDetail, AppPrefs.getRawString("catalog_title_detail"));
                }
            } else if (type.equals("speaker")) {
                Intent intent = new Intent();
                intent.putExtra("id", itemId);
                // Speaker keys come from the 'speaker:' prefix in buildAllItemsQuery.
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameSpeaker, AppPrefs.getRawString("speaker_title_detail"));
            } else if (type.equals("places")) {
                Intent intent = new Intent();
                intent.putExtra("id", itemId);
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNamePlace, AppPrefs.getRawString("place_title_detail"));
            } else if (type.equals("attendees")) {
                Intent intent = new Intent();
                intent.putExtra("id", itemId);
                // Attendee details receive only the numeric part of the key as id.
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.attendeeFragmentName, AppPrefs.getRawString("attendee_title_detail"));
            }
        }
    }
}
