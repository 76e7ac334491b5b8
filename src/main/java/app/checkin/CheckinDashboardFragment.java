/*
 * Lists up to 100 stored check-in and check-out rows for one parent, whose type and id come from
 * newInstance's arguments, as two-line text items, newest first. onResume calls updateCounter,
 * which queries the rows, formats each line and replaces the adapter's contents; it is public and
 * does nothing before the view exists.
 */
package app.checkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import com.melvovio.app.utils.DataRow;

/**
 * First tab of the check-in dashboard: the latest check-ins and check-outs of the event or
 * session, newest first, as stored on this device.
 */
public class CheckinDashboardFragment extends Fragment {

    private String parentType;
    private String parentId;
    private ArrayAdapter<String> adapter;

    /**
     * Use this to create the fragment: onCreateView reads both arguments without checking for
     * them.
     */
    public static Fragment newInstance(String parentType, String parentId) {
        CheckinDashboardFragment fragment = new CheckinDashboardFragment();
        Bundle args = new Bundle();
        args.putString("parenttype", parentType);
        args.putString("parentid", parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentType = getArguments().getString("parenttype");
        parentId = getArguments().getString("parentid");
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCounter();
    }

    public void updateCounter() {
        // adapter is created in onCreateView, so an earlier call has nothing to fill.
        if (adapter == null) return;
        // LEFT JOIN keeps check-ins with no matching registrant; time is stored as text, so it is
        // cast for ordering, otherwise 900 would sort above 1000.
        List<DataRow> rows = AppDatabase.rawQueryList(
                "SELECT checkins.action, checkins.time, registrant.firstname, registrant.name, checkins.scancode FROM checkins"
                        + " LEFT JOIN registrant ON registrant.id = checkins.registrantid"
                        + " WHERE checkins.parenttype = ? AND checkins.parentid = ? AND checkins.deleted != '1'"
                        + " ORDER BY CAST(checkins.time AS INTEGER) DESC LIMIT 100",
                new String[]{parentType, parentId});
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        List<String> lines = new ArrayList<>();
        for (DataRow row : rows) {
            // First and last name; when both are empty, the scanned code stands in.
            String name = (nullToEmpty(row.getRaw("firstname")) + " " + nullToEmpty(row.getRaw("name"))).trim();
            if (name.length() == 0) name = nullToEmpty(row.getRaw("scancode"));
            // Any action other than checkout, including none, uses the checked-in label.
            String key = "checkout".equals(row.getRaw("action")) ? "checkin_label_checked_out_at_android" : "checkin_label_checked_in_at_android";
            String when = "";
            try {
                // time holds epoch milliseconds; a value that does not parse is shown as stored,
                // and a null also throws NumberFormatException here and yields an empty time.
                when = format.format(new Date(Long.parseLong(row.getRaw("time"))));
            } catch (NumberFormatException e) {
                when = nullToEmpty(row.getRaw("time"));
            }
            // The label is used as a format string with the time as its argument.
            lines.add(name + "\n" + String.format(AppPrefs.getRawString(key), when));
        }
        // Clear and addAll replace the whole list on each call.
        adapter.clear();
        adapter.addAll(lines);
        adapter.notifyDataSetChanged();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
