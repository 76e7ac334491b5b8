/*
 * Shows one attendee's header (photo or initials, full name, and function with company) above a
 * list of that attendee's check-in and check-out records, newest first. onCreateView inflates the
 * layout once and reuses it afterwards. onActivityCreated then reads the "attendeeid" argument,
 * loads the attendee row and the matching checkins rows, and turns each record into a list item
 * titled with its parent's name. Rows picked through the multi-select touch listener come back in
 * onItemsSelected, which deletes each record through CheckinManager and drops it from the adapter.
 */
package app.checkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.checkin2.CheckinManager;
import app.database.AppDatabase;
import appsettings.AppPrefs;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.MultiSelectTouchListener;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.chrisjenx.calligraphy.R;

public class CheckinAttendeeFragment extends GridListFragment implements MultiSelectTouchListener.Callback {
    private String attendeeId;
    private Attendee.FilterableAdapter adapter;

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // attendeeId is assigned inline from the arguments here, and the checkins query below
        // reads it as well.
        DataRow attendee = AppDatabase.getRowWhere("attendees", "id", attendeeId = getArguments().getString("attendeeid"));

        RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
        TextView name = (TextView) rootView.findViewById(com.melvovio.sisglobalforum20197935.R.id.name);
        TextView sub = (TextView) rootView.findViewById(com.melvovio.sisglobalforum20197935.R.id.sub);

        // When the row has no imageurl key, the image view is hidden and a text view showing the
        // person's initials takes its place.
        if (attendee.hasKey("imageurl")) {
            ImageUtil.showImage(image, attendee.getString("imageurl", false));
        } else {
            image.setVisibility(View.GONE);
            TextView initial = (TextView) rootView.findViewById(com.melvovio.sisglobalforum20197935.R.id.initial);
            initial.setVisibility(View.VISIBLE);
            initial.setText(MiscUtils.getInitials(attendee.getString("firstname") + " " + attendee.getString("name")));
        }

        name.setText(attendee.getString("firstname") + " " + attendee.getString("name"));

        String function = attendee.getString("function", "");
        // With a company key, function "Lead" and company "Sales" give "Lead, Sales", and an empty
        // function with company "Sales" gives " Sales". Without a company key, only the function
        // is shown, which may be "".
        sub.setText(attendee.hasKey("company") ? function + (function.length() > 0 ? ", " : " ") + attendee.getString("company") : function);

        // Single quotes are doubled so the id cannot break out of the SQL string literal
        String query = String.format("SELECT * FROM checkins WHERE registrantid == '%1$s' AND deleted != '1' ORDER BY time DESC",
                attendeeId != null ? attendeeId.replace("'", "''") : null);
        // Rows whose deleted column is '1' are excluded, and ORDER BY time DESC puts the most
        // recent record first.
        List<DataRow> checkins = AppDatabase.rawQueryRows(query);

        List<Attendee> checkinList = new ArrayList<>();
        for (DataRow checkin : checkins) {
            // The parent table name is the record's parenttype plus "s", so "session" reads from
            // "sessions". The parent row's name becomes the list item's title.
            DataRow a = AppDatabase.getRowWhere(checkin.getString("parenttype") + "s", "id", checkin.getString("parentid"));
            String timeString;
            // time is stored as a string of epoch milliseconds. Long.valueOf throws
            // NumberFormatException if the value is not numeric.
            long time = Long.valueOf(checkin.getString("time"));
            // Any action other than "checkin", including a missing one (which defaults to ""), is
            // labelled as a check-out.
            if (checkin.getString("action", "").equals("checkin")) {
                timeString = String.format(AppPrefs.getRawString("checkin_label_checked_in_at_android"), DateFormatter.formatDateTimeLocalized(getActivity(), new Date(time)));
            } else {
                timeString = String.format(AppPrefs.getRawString("checkin_label_checked_out_at_android"), DateFormatter.formatDateTimeLocalized(getActivity(), new Date(time)));
            }

            // The item carries the check-in record's id rather than the attendee's, so
            // onItemsSelected can pass getId() straight to deleteCheckin.
            checkinList.add(new Attendee(checkin.getString("id"), a.getString("name"), timeString, null, null));
        }
        adapter = new Attendee.FilterableAdapter(getActivity(), checkinList);
        setListAdapter(adapter);
        MultiSelectTouchListener touchListener = new MultiSelectTouchListener(getListView(), this);

        getListView().setOnTouchListener(touchListener);
        getListView().setOnScrollListener(touchListener.getScrollListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation. A reused view is detached from its old parent first,
        // because a view can belong to only one parent at a time.
        if (rootView == null) {
            rootView = inflater.inflate(com.melvovio.sisglobalforum20197935.R.layout.fragment_checkin_attendee_detail, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onItemsSelected(ListView listView, int[] positions) {
        for (int position : positions) {
            Attendee deleteItem = (Attendee) listView.getItemAtPosition(position);
            // The record is deleted through CheckinManager first, and then the same item is
            // removed from the adapter so the list updates without a new query.
            CheckinManager.deleteCheckin(getActivity(), deleteItem.getId());
            adapter.remove(deleteItem);
        }
    }

    @Override
    public boolean onStartSelection(int i) {
        // Selection may start from any position.
        return true;
    }
}
