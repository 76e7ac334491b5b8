/*
 * Lists the items of one launcher module and sends the choice back as a path. onViewCreated loads
 * the launcher row named by the launcherid argument and uses its module type to choose a query on
 * places, attendees, sponsors, speakers, sessions or bravano for the current event. The rows feed
 * a filterable Attendee adapter, and sessions get a date header each time the date changes.
 * Tapping an Attendee forwards a result holding the launcher and item ids, then navigates back.
 * The options menu gets search items from SearchMenuHelper.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.views.SearchMenuHelper;
import app.database.AppDatabase;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemListFragment extends GridListFragment {

    /**
     * Set in onViewCreated and read by onListItemClick when building the result path.
     */
    private String launcherId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search menu items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        new SearchMenuHelper(this).createOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On reuse, viewReused is set and the view is detached from its old parent, because a View
        // with a parent cannot be added to another container.
        if(rootView == null)
            rootView = inflater.inflate(R.layout.listview, container, false);
        else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        // With no context, no adapter is set and the list stays empty.
        if(context != null) {

            launcherId = getArguments().getString("launcherid");
            DataRow launchersRow = AppDatabase.getRowWhere("launchers", "id", launcherId);

            List items = new ArrayList<>();
            // A missing moduletypeid gives an empty string. When no branch matches, items stays an
            // empty list and the adapter shows no rows.
            String moduleTypeId = launchersRow.getString("moduletypeid", "");
            Map<String, String> module = LauncherModules.moduleTypeIds;
            if (moduleTypeId.equals(module.get(LauncherModules.PLACES))) {
                // Each query is limited to the current event id, put into the SQL text through the
                // %1$s placeholder. The mapping hands the title, addr and imageurl columns to
                // ListBuilder.
                String query = String.format("SELECT * FROM places WHERE eventid = '%1$s' ORDER BY title ASC", EventManager.getInstance().getEventId());
                ListBuilder.ColumnMapping mapping = new ListBuilder.ColumnMapping("title", "addr", "imageurl");
                items = ListBuilder.buildList(query, mapping, false);
            } else if (moduleTypeId.equals(module.get(LauncherModules.ATTENDEES))) {
                // full_name joins firstname and name with a space in SQL, and the attendees are
                // sorted by that joined value.
                String query = String.format("SELECT firstname || ' ' || name as full_name, attendees.* FROM attendees WHERE eventid = '%1$s' ORDER BY full_name ASC", EventManager.getInstance().getEventId());
                ListBuilder.ColumnMapping mapping = new ListBuilder.ColumnMapping("full_name", "company", "imageurl");
                items = ListBuilder.buildList(query, mapping, false);
            } else if (moduleTypeId.equals(module.get(LauncherModules.SPONSORS))) {
                String query = String.format("SELECT * FROM sponsors WHERE eventid = '%1$s' ORDER BY name ASC", EventManager.getInstance().getEventId());
                ListBuilder.ColumnMapping mapping = new ListBuilder.ColumnMapping("name", null, "imageurl");
                items = ListBuilder.buildList(query, mapping, false);
            } else if (moduleTypeId.equals(module.get(LauncherModules.SPEAKERS))) {
                // Speakers are labelled by full_name but sorted by the name column alone.
                String query = String.format("SELECT firstname || ' ' || name as full_name, speakers.* FROM speakers WHERE eventid = '%1$s' ORDER BY name ASC", EventManager.getInstance().getEventId());
                ListBuilder.ColumnMapping mapping = new ListBuilder.ColumnMapping("full_name", "company", "imageurl");
                items = ListBuilder.buildList(query, mapping, false);
            } else if (moduleTypeId.equals(LauncherModules.putSessionsTypeId(LauncherModules.moduleTypeIds).get("sessions"))) {

                // Only rows with meeting '0' are listed. Ordering by date first keeps equal dates
                // together, which the header loop below relies on.
                String query = String.format("SELECT starttime || ' - ' || endtime as line2, sessions.* FROM sessions WHERE meeting = '0' AND eventid = '%1$s' ORDER BY date, starttime, name ASC",
                        EventManager.getInstance().getEventId());

                List<DataRow> sessions = AppDatabase.queryRows(query);
                String curdate = "";
                items = new ArrayList<>();

                // Example: session dates D1, D1, D2 give header D1, session, session, header D2,
                // session. A header is added only when the date differs from the previous one.
                for (DataRow session : sessions) {
                    String date = session.getString("date", "");
                    if (!date.equals(curdate)) {
                        // The header item is built from the raw date string with the dd/MM/yyyy
                        // pattern.
                        items.add(DateFormatter.createDateHeader(context, date, "dd/MM/yyyy"));
                        curdate = date;
                    }
                    // Each session becomes an Attendee built from its id, name, line2 and imageurl
                    // columns. line2 holds the "start - end" time range.
                    items.add(new Attendee(session, "id", "name", "line2", null, "imageurl"));
                }

            } else if (moduleTypeId.equals(module.get(LauncherModules.BRAVANO))) {
                String query = String.format("SELECT * FROM bravano WHERE eventid = '%1$s' ORDER BY name ASC", EventManager.getInstance().getEventId());
                ListBuilder.ColumnMapping mapping = new ListBuilder.ColumnMapping("name", "booth", "imageurl");
                items = ListBuilder.buildList(query, mapping, false);
            }

            // The list can mix date headers with Attendee items, and each row uses the
            // cell_tcobject layout.
            Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(context, items);
            adapter.setCellLayout(R.layout.cell_tcobject);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only Attendee items respond; taps on date headers or other objects do nothing.
        Object object = l.getItemAtPosition(position);
        if(object != null && object instanceof Attendee) {
            Attendee attendee = (Attendee) object;
            Intent data = new Intent();
            // Example: launcherId "12" and item id "7" give "path:launcherId:12/detailId:7".
            data.putExtra("path", "path:launcherId:" + launcherId + "/detailId:" + attendee.getId());
            // The result is forwarded before navigating back, so the receiver gets it as this
            // fragment closes.
            forwardResult(Activity.RESULT_OK, data);
            NavigationUtils.goBack(this);
        }
    }
}
