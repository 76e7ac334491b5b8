/*
 * Shows the signed-in attendee's meetings that are still awaiting a response for the current
 * event. onCreateView reads the event and attendee ids, sets up the list and empty-state views,
 * then calls loadMeetings, and onResume calls it again. loadMeetings runs a SQL query joining
 * persprog to sessions with a speaker-name subquery, and loadSessions turns the cursor into
 * DataRows and fills in missing dates. A non-empty result goes to MeetingAdapter, which binds each
 * row to an agenda-style card that opens session detail on tap; an empty result navigates back.
 */
package meetings;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import inbox.LoginManager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PendingMeetingsFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private ImageView emptyImage;
    private TextView oopsText;
    private TextView noContentText;
    /**
     * Set in onCreateView before the first query; the later reload in onResume relies on it still
     * being set.
     */
    private String eventId;
    private String attendeeId;

    /**
     * Runs the query and copies every cursor row into a DataRow. A null cursor gives an empty
     * list, and the finally block closes the cursor even if building a row throws.
     */
    private List<DataRow> loadSessions(String query, String[] args) {
        List<DataRow> fl = new ArrayList<DataRow>();
        Cursor c = AppDatabase.getDatabase().rawQuery(query, args);
        if (c != null) {
            try {
            // The first moveToNext checks that a row exists before the do-while reads it; an empty
            // cursor adds nothing.
            if (c.moveToNext()) {
                do {
                    DataRow e = new DataRow(c);
                    e.get("starttime");
                    // A blank "date" is derived from startdate: "2020-03-05 09:30:00" parses and
                    // is stored as "05/03/2020".
                    if (StringUtil.isBlankOrNull(e.get("date"))) {
                        String startDate = e.get("startdate");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date date = null;
                        try {
                            date = format.parse(startDate);
                        } catch (ParseException e1) {
                            // If startdate cannot be parsed, the stack trace is printed, date
                            // stays null and the row keeps its blank "date".
                            e1.printStackTrace();
                        }

                        if (date != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            String dateFormatted = sdf.format(date);
                            e.values.put("date", dateFormatted);
                        }
                    }

                    fl.add(e);
                } while (c.moveToNext());
            }
            } finally {
                c.close();
            }
        }
        return fl;
    }

    /**
     * Finds the list and empty-state views. It tints the empty image with the button background
     * color, applies the app font and text color to both labels, and sets their texts from
     * AppPrefs raw strings.
     */
    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_pending_meetings);
        // The list needs a layout manager before the adapter set in loadMeetings can draw
        // anything.
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager2);
        emptyImage = (ImageView) view.findViewById(R.id.image_view_empty_content);
        emptyImage.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.empty_state_no_content, AppPrefs.getInt("buttonBackgroundColor")));
        oopsText = (TextView) view.findViewById(R.id.text_view_oops);
        noContentText = (TextView) view.findViewById(R.id.text_view_no_content_available);
        ViewUtils.applyFont(oopsText);
        ViewUtils.applyFont(noContentText);
        ViewUtils.setTextColorById(R.id.text_view_oops, AppPrefs.getInt("textcolor"), view);
        ViewUtils.setTextColorById(R.id.text_view_no_content_available, AppPrefs.getInt("textcolor"), view);
        noContentText.setText(AppPrefs.getRawString("empty_label_nothing_found"));
        oopsText.setText(AppPrefs.getRawString("empty_label_oops"));
    }

    /**
     * The speakernames subquery joins each speaker's firstname and name, treating a null part as
     * empty, and separates speakers with ", ". Speakers are ordered by name, then firstname,
     * ignoring case. The WHERE clause keeps only rows with status 'awaiting response', so the CASE
     * sort key is 0 for every row. The effective order is therefore date(startdate), then
     * starttime, then endtime. GROUP BY sessions.id collapses duplicate persprog rows into one
     * entry per session.
     */
    private void loadMeetings() {

        String s2 = new StringBuilder()
                .append("SELECT DISTINCT sessions.*, sessions.starttime, sessions.endtime,")
                .append("(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') ").append("FROM (")
                .append("SELECT  * FROM speakers ").append("JOIN speaker_session ON speakers.id = ")
                .append("speaker_session.speakerid ").append("WHERE speaker_session.sessionid = ")
                .append("sessions.id ").append("ORDER BY speakers.name COLLATE NOCASE, ")
                .append("speakers.firstname COLLATE NOCASE)) AS speakernames, persprog.meetingstatus ")
                .append("FROM persprog").append(" \n")
                .append("\t\t\tINNER JOIN sessions ON persprog.sessionid == sessions.id").append(" \n")
                .append("\t\t\t\tWHERE sessions.eventid == ").append("?")
                .append(" AND persprog.attendeeid == ?")
                .append(" AND persprog.meetingstatus=='awaiting response'")
                .append(" \n").append("\t\t\t\tGROUP BY sessions.id").append(" \n")
                .append("\t\t\t\tORDER BY CASE WHEN persprog.meetingstatus IS NULL THEN 1 ")
                .append("WHEN persprog.meetingstatus = 'awaiting response' THEN 0 WHEN ")
                .append("persprog.meetingstatus != 'awaiting response' THEN 1 END, date(startdate), starttime, endtime").toString();

        // bound as text, as the quoted literals were
        List<DataRow> l = loadSessions(s2, new String[]{String.valueOf(eventId), String.valueOf(attendeeId)});

        // With no pending meetings left the screen is closed. Because onResume reloads, this also
        // happens when the user returns after the last pending meeting has been answered.
        if (l.size() > 0) {
            recyclerView.setAdapter(new MeetingAdapter(l));
        } else {
            NavigationUtils.goBack(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records a screen view for analytics once the host activity exists.
        Analytics.trackScreen(this, Analytics.buildScreenName("95", "detail", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // Order matters here: the ids must be read before the query binds them, and initViews must
        // create recyclerView before loadMeetings sets its adapter.
        rootView = inflater.inflate(R.layout.fragment_pending_meetings, container, false);
        eventId = EventManager.getInstance().getEventId();
        attendeeId = LoginManager.getAttendeeId(this.getActivity());
        initViews(rootView);
        loadMeetings();
        return rootView;
    }

    @Override
    public void onResume() {
        // Reloads each time the fragment resumes, so meetings answered while away drop out of the
        // list. Since onResume follows onCreateView, the query runs twice on first display.
        loadMeetings();
        super.onResume();
    }

    /**
     * Adapter over the loaded rows; each row fills one agenda card.
     */
    class MeetingAdapter extends RecyclerView.Adapter<MeetingAdapter.MeetingViewHolder> {
        private List<DataRow> meetings = new ArrayList<>();

        public MeetingAdapter(List<DataRow> meetings) {
            this.meetings = meetings;
        }

        @Override
        public MeetingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.agenda_recycle_view, parent, false);
            return new MeetingViewHolder(itemView);
        }

        /**
         * Binds one row. Because holders are recycled, every branch below sets the location,
         * speaker and icon views either way, so no state leaks from a previously bound row.
         */
        @Override
        public void onBindViewHolder(MeetingViewHolder holder, int position) {
            final DataRow row = meetings.get(position);
            holder.nameText.setText(AppPrefs.getRawString("meeting_label_meeting") + ": " + row.get("name"));
            // navbar color at half opacity
            holder.contentLayout.setBackgroundColor(Color.parseColor("#80" + Integer.toHexString(AppPrefs.getInt("navbarColor")).substring(2)));
            // Besides the half-opacity background, the whole card is drawn at 80% alpha. The
            // background string drops the first two hex digits of the ARGB color: 0xFF3366CC
            // becomes "#803366cc".
            holder.contentLayout.setAlpha(0.8f);


            // Start and end are compared by calendar day only, so a session from 09:00 to 17:00 on
            // one day shows just "09:00 - 17:00". Times stored like "09h30" become "09:30", and a
            // missing time is formatted from "".
            final String startDate = AgendaManager.formatDate(row.get("startdate"), "yyyy-MM-dd");
            final String endDate = AgendaManager.formatDate(row.get("enddate"), "yyyy-MM-dd");

            if (startDate.equalsIgnoreCase(endDate)) {
                holder.dateText.setText(DateFormatter.formatParsedEventDate(getActivity(),
                        row.getOrDefault("starttime", "").replace("h", ":"), "HH:mm") + " - " + DateFormatter.formatParsedEventDate(getActivity(), row.getOrDefault("endtime", "").replace("h", ":"), "HH:mm"));
            } else {
                String startDateString = row.get("startdate");
                String endDateString = row.get("enddate");

                // For sessions spanning days, the text reads like "Mar 05 09:30 - Mar 06 17:00".
                // If either timestamp fails to parse, its date part is left blank and only the
                // time shows.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                java.util.Date start = null;
                java.util.Date end = null;
                try {
                    start = format.parse(startDateString);
                    end = format.parse(endDateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
                holder.dateText.setText((start != null ? dateFormat.format(start) : "") +
                        " " +
                        DateFormatter.formatParsedEventDate(getActivity(), row.getOrDefault("starttime", "").replace("h", ":"), "HH:mm") + " - "
                        + (end != null ? dateFormat.format(end) : "") + " " + DateFormatter.formatParsedEventDate(getActivity(), row.getOrDefault("endtime", "").replace("h", ":"), "HH:mm"));
            }

            // A missing "meeting" flag counts as "0", and the card then shows "locationname"; any
            // other value shows "location". If the chosen column has no value, the location row is
            // hidden.
            if (row.getOrDefault("meeting", "0").equals("0")) {
                if (row.hasValue("locationname")) {
                    holder.showLocation(row.getOrDefault("locationname", ""));
                } else {
                    holder.hideLocation();
                }
            } else {
                if (row.hasValue("location")) {
                    holder.showLocation(row.get("location"));
                } else {
                    holder.hideLocation();
                }
            }

            // GROUP_CONCAT yields NULL when a session has no speakers, so the speaker row is
            // hidden in that case.
            if (row.get("speakernames") != null) {
                holder.speakerLayout.setVisibility(View.VISIBLE);
                holder.speakersText.setText(row.get("speakernames"));
            } else {
                holder.speakerLayout.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens session detail for this row's id and flags that the detail was reached
                    // from an agenda meeting.
                    Intent sessionIntent = new Intent();
                    sessionIntent.putExtra("id", row.get("id"));
                    sessionIntent.putExtra("isFromAgendaMeeting", true);
                    NavigationUtils.startWithTarget(getActivity(), sessionIntent, NavigationUtils.sessionDetail, AppPrefs.getRawString("session_title_detail"), NavigationUtils.NavigationTarget.Activity, false);
                }
            });

            // measure(0, 0) measures with an unspecified size, giving the card's natural height
            // before the side line is sized.
            holder.contentLayout.measure(0, 0);
            int measuredHeight = holder.contentLayout.getMeasuredHeight();

            // Every pending entry shows the meeting icon tinted with the action overlay color, and
            // the circle marker is always hidden.
            holder.meetingImage.setVisibility(View.VISIBLE);
            int drawableToShow = R.drawable.icon_timeline_meeting;
            int colorToShow = AppPrefs.getInt("actionImageOverlayColor");
            holder.meetingImage.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(PendingMeetingsFragment.this.getActivity(), drawableToShow, colorToShow));
            holder.circleLayout.setVisibility(View.GONE);

            holder.meetingImage.measure(0, 0);
            int measuredHeightImage = holder.meetingImage.getMeasuredHeight();

            if (measuredHeight > measuredHeightImage) {
                measuredHeightImage = measuredHeight;
            }

            // side line spans the taller of content and icon
            ViewGroup.LayoutParams params = holder.sideLine.getLayoutParams();
            // Adds 30 to the taller height: content 180 and icon 64 give a side line of 210.
            params.height = measuredHeightImage + 30;
            holder.sideLine.requestLayout();
        }

        @Override
        public int getItemCount() {
            return meetings.size();
        }

        /**
         * Caches the card's views and applies fonts, colors and icon tints once per holder rather
         * than on every bind. The name uses the navbar color, the other texts and the icons use
         * the text color.
         */
        class MeetingViewHolder extends RecyclerView.ViewHolder {
            private View sideLine;
            private LinearLayout contentLayout;
            private RelativeLayout locationLayout, speakerLayout;
            private LinearLayout circleLayout;
            private ImageView meetingImage, speakerIcon, locationIcon;
            private TextView nameText, dateText, locationText, speakersText;

            public MeetingViewHolder(View itemView) {
                super(itemView);

                nameText = (TextView) itemView.findViewById(R.id.tv_session_name);
                dateText = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
                locationText = (TextView) itemView.findViewById(R.id.tv_session_location);
                speakersText = (TextView) itemView.findViewById(R.id.tv_session_speakers);

                contentLayout = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
                locationLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
                speakerLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
                circleLayout = (LinearLayout) itemView.findViewById(R.id.linear_circle);

                meetingImage = (ImageView) itemView.findViewById(R.id.meeting_image);
                sideLine = itemView.findViewById(R.id.side_line);
                speakerIcon = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
                locationIcon = (ImageView) itemView.findViewById(R.id.iv_session_location);

                ViewUtils.applyFont(nameText);
                ViewUtils.setTextColorById(R.id.tv_session_name, AppPrefs.getInt("navbarColor"), itemView);
                ViewUtils.applyFont(dateText);
                ViewUtils.setTextColorById(R.id.tv_session_date_and_time, AppPrefs.getInt("textcolor"), itemView);
                ViewUtils.applyFont(locationText);
                ViewUtils.setTextColorById(R.id.tv_session_location, AppPrefs.getInt("textcolor"), itemView);
                ViewUtils.applyFont(speakersText);
                ViewUtils.setTextColorById(R.id.tv_session_speakers, AppPrefs.getInt("textcolor"), itemView);
                speakerIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_inline_speaker, AppPrefs.getInt("textcolor")));
                locationIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_location_agenda, AppPrefs.getInt("textcolor")));
            }

            /**
             * Shows the location row with the given text.
             */
            public void showLocation(String locationName) {
                locationLayout.setVisibility(View.VISIBLE);
                locationText.setText(locationName);
            }

            /**
             * Hides the location row.
             */
            public void hideLocation() {
                locationLayout.setVisibility(View.GONE);
            }
        }
    }
}
