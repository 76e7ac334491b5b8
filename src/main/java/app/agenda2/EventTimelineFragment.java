/*
 * Draws a vertical hour-by-hour timeline of one event's sessions, with one column per location,
 * shown as pages in a ViewPager. onCreateView inflates or reuses the root view. onActivityCreated
 * then queries the earliest start and latest end to build the hour rows and their total pixel
 * height. It also places the current-time line and loads each location's sessions into
 * LocationPagerAdapter. The adapter positions each session block by its minute offset from the
 * rounded start. Every scroll view reports to onScrollChanged2, which keeps the hour labels, grid,
 * now line and all live columns at one shared scrollY.
 */
package app.agenda2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import appsettings.AppPrefs;
import app.database.AppDatabase;

import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.views.ObservableVertScrollView;
import com.melvovio.sisglobalforum20197935.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EventTimelineFragment extends Fragment implements ObservableVertScrollView.ScrollChangeListener {

    /**
     * Shared vertical offset in pixels. Pages created later scroll to it, so a new column lines up
     * with the others.
     */
    private int scrollY = 0;

    private String eventId;
    private String whereClause = "";
    /**
     * Pixels per minute (2dp), despite the name; one hour row is 60 times this value.
     */
    private int hourHeight;
    /**
     * Summed height of all hour rows. Each column's content and the now container are sized to it,
     * so session offsets match the labels.
     */
    private int contentHeight = 0;

    /**
     * Set when onCreateView hands back an existing root view, so onActivityCreated does not add
     * the rows and pages a second time.
     */
    private boolean viewReused;

    private View rootView;

    /**
     * Scroll views of the pages currently instantiated; destroyItem removes entries so detached
     * pages are not kept here.
     */
    private ArrayList<ScrollView> scrollViews = new ArrayList<>();

    /**
     * The values are stored both in fields and in the arguments Bundle; onCreateView reads them
     * back from the Bundle whenever it inflates a new root view.
     */
    public static EventTimelineFragment newInstance(String eventId, String whereClause) {
        EventTimelineFragment eventTimelineFragment = new EventTimelineFragment();
        eventTimelineFragment.eventId = eventId;
        eventTimelineFragment.whereClause = whereClause;
        Bundle args = new Bundle();
        args.putString("eventid", eventId);
        args.putString("where", whereClause);
        eventTimelineFragment.setArguments(args);

        return eventTimelineFragment;
    }

    /**
     * Takes the rounded timeline start and positions the current-time marker relative to it,
     * counted in minutes since midnight.
     */
    private void updateNowLine(Calendar start) {
        Calendar today = Calendar.getInstance();

        // Only the day of the year is compared, not the year; on another day the whole now
        // container is hidden.
        if(today.get(Calendar.DAY_OF_YEAR) != start.get(Calendar.DAY_OF_YEAR)) {
            getView().findViewById(R.id.nowcontainer).setVisibility(View.GONE);
            return;
        }

        int now = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);
        int eventStart = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);

        // When the start is already past, scrollY is set to the elapsed minutes in pixels, e.g.
        // start 09:00 (540), now 10:30 (630), 4 px per minute gives 360.
        if(eventStart < now) {
            scrollY = (now - eventStart) * hourHeight;
        }

        int margin = MiscUtils.dpToPx(10.0F, getContext());

        // The marker is lifted by 10dp. With the numbers above at density 2, its top margin is 360
        // - 20 = 340 px. A now earlier than the start gives a negative margin.
        int top = ((now - eventStart) * hourHeight) - margin;
        View nowContainer = getView().findViewById(R.id.now);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nowContainer.getLayoutParams();
        layoutParams.topMargin = top;
        nowContainer.setLayoutParams(layoutParams);

        // The container is stretched to the full timeline height so it can scroll together with
        // the grid.
        nowContainer = getView().findViewById(R.id.nowcontainer);
        layoutParams = (RelativeLayout.LayoutParams) nowContainer.getLayoutParams();
        layoutParams.height = contentHeight;
        nowContainer.setLayoutParams(layoutParams);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String time = timeFormat.format(today.getTime());
        ((TextView) getView().findViewById(R.id.curtime)).setText(time);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused root view already holds its hour rows and pages, so building them again would
        // duplicate every view.
        if (viewReused) return;

        getView().findViewById(R.id.fill).setBackgroundColor(Color.WHITE);

        hourHeight = MiscUtils.dpToPx(2.0F, getContext());
        contentHeight = 0;

        // Drops a speaker filter that matches every speaker, leaving the rest of the extra SQL
        // condition unchanged.
        whereClause = whereClause.replace("AND COALESCE(speaker_session.speakerid, '') LIKE '%'", "");
        String startDate = "";
        String endDate = "";

        // Earliest session start for this event, skipping meetings and placeholder zero dates; it
        // becomes the top of the timeline.
        List<DataRow> dataRows = AppDatabase.rawQueryList("SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid =? " + whereClause + " AND startdate != '0000-00-00 00:00:00' ORDER BY datetime(startdate) LIMIT 1", new String[]{eventId});

        if (dataRows.size() == 1) {
            // Cutting the last five characters removes minutes and seconds, so "yyyy-MM-dd
            // 09:45:30" becomes "yyyy-MM-dd 09:00:00".
            startDate = dataRows.get(0).getString("startdate");
            // round the start down to the full hour
            startDate = startDate.substring(0, startDate.length() - 5) + "00:00";
        }

        // Latest session end, which decides how many hour rows are added.
        dataRows = AppDatabase.rawQueryList("SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid =? " + whereClause + " AND enddate != '0000-00-00 00:00:00' ORDER BY datetime(enddate) DESC LIMIT 1", new String[]{eventId});
        if (dataRows.size() == 1) endDate = dataRows.get(0).getString("enddate");

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat formatter = new SimpleDateFormat("HH", Locale.ENGLISH);
        // If either date is missing or unparseable, the exception skips the rows and the now line,
        // leaving contentHeight at 0.
        try {
            Date start = parser.parse(startDate);
            Date end = parser.parse(endDate);

            Calendar calStart = Calendar.getInstance();
            calStart.setTime(start);
            Calendar nowTime = Calendar.getInstance();
            // Copy of the start taken before calStart is advanced in the loop, so updateNowLine
            // still sees the first hour.
            nowTime.setTime(calStart.getTime());

            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(end);

            ViewGroup timeindicator = (ViewGroup) getView().findViewById(R.id.timeindicator);
            ViewGroup scrollcontent = (ViewGroup) getView().findViewById(R.id.timelines);
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // do-while adds at least one row. For 09:00 to 11:30 it adds 09, 10 and 11, then stops
            // because 12:00 is not before 11:30.
            do {
                View view = layoutInflater.inflate(R.layout.cell_eventtimeline_time, timeindicator, false);
                ((TextView) view.findViewById(R.id.time)).setText(formatter.format(calStart.getTime()));
                timeindicator.addView(view);
                ViewGroup.LayoutParams llp = view.getLayoutParams();
                llp.height = hourHeight * 60;
                contentHeight += hourHeight * 60;
                view.setLayoutParams(llp);

                // add content view
                View v = layoutInflater.inflate(R.layout.time_line, scrollcontent, false);
                ViewGroup.LayoutParams lpc = v.getLayoutParams();
                lpc.height = hourHeight * 60;
                v.setLayoutParams(lpc);
                scrollcontent.addView(v);

                // Each row is paired with an equally tall grid line in the scrolling content, so
                // labels and lines stay aligned.
                calStart.add(Calendar.HOUR, 1);
            } while (calStart.getTimeInMillis() < calEnd.getTimeInMillis());

            // scroll to the current position
            scrollcontent.scrollTo(0, scrollY);
            timeindicator.scrollTo(0, scrollY);

            // now line
            updateNowLine(nowTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<String> locations = new ArrayList<>();

        HashMap<String, List<DataRow>> sessionMap = new HashMap<>();

        // Distinct non-empty locations, sorted case-insensitively; each one becomes a page, in
        // this order.
        final String query = "SELECT DISTINCT location FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE location IS NOT NULL AND location != '' AND sessions.meeting = 0 AND sessions.eventid = ? " + whereClause + "ORDER BY location COLLATE NOCASE";
        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{eventId});
        if (cursor.moveToFirst()) {
            do {
                String location = cursor.getString(0);
                // avoid html entities in location string
                location = Html.fromHtml(location).toString();

                // The decoded string is the page title and map key, while the SQL below matches
                // the raw value with single quotes doubled.
                locations.add(location);
                // In the format string, %1$s is the rounded start, %2$s the location, %4$s the
                // extra condition, and %3$s becomes the literal %s so strftime yields epoch
                // seconds. Duration and margin are minutes: 10:15 to 11:00 with a 09:00 start
                // gives 45 and 75. GROUP BY collapses the rows repeated by the speaker join.
                String sessionQuery = String.format("SELECT sessions.*, ((strftime('%3$s', sessions.enddate) - strftime('%3$s', sessions.startdate)) / 60) AS duration, ((strftime('%3$s', sessions.startdate) - strftime('%3$s', '%1$s'))/ 60) AS margin FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid = ? AND location == '%2$s' %4$s GROUP BY sessions.id ORDER BY datetime(sessions.startdate)", startDate, cursor.getString(0).replace("'", "''"), "%s", whereClause);
                sessionMap.put(location, AppDatabase.rawQueryList(sessionQuery, new String[]{eventId}));
            } while (cursor.moveToNext());
        }

        cursor.close();
        LocationPagerAdapter pagerAdapter = new LocationPagerAdapter(getContext(), locations, sessionMap);
        ViewPager verticalViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        verticalViewPager.setAdapter(pagerAdapter);
    }

    /**
     * Returns either a freshly inflated layout or the kept rootView detached from its old parent,
     * which lets the same view tree be added again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the check fails, the existing view is reused and flagged, and the arguments are not
        // re-read.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                eventId = bundle.getString("eventid");
                whereClause = bundle.getString("where");
            }

            rootView = inflater.inflate(R.layout.fragment_eventtimeline, container, false);
        } else {
            viewReused = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    /**
     * Called by every page's scroll view; copies the offset to the labels, grid, now line and all
     * other columns so they move as one.
     */
    @Override
    public void onScrollChanged2(ScrollView view, int left, int top, int oldLeft, int oldTop) {
        // sync scrolling

        scrollY = top;

        getView().findViewById(R.id.timeindicator).scrollTo(0, top);
        getView().findViewById(R.id.timelines).scrollTo(0, top);
        getView().findViewById(R.id.nowcontainer).scrollTo(0, top);

        for (ScrollView scrollView : scrollViews) {
            // Views whose parent is null are skipped.
            if (scrollView.getParent() != null) scrollView.scrollTo(0, top);
        }
    }

    /**
     * Each page is one location column whose session blocks sit at pixel positions derived from
     * minutes since the timeline start.
     */
    private class LocationPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private List<String> locations;
        private HashMap<String, List<DataRow>> sessionsByLocation;
        private String timeFormat;

        public LocationPagerAdapter(Context context, List<String> locations, HashMap<String, List<DataRow>> sessionsByLocation) {
            inflater = LayoutInflater.from(context);
            this.locations = locations;
            this.sessionsByLocation = sessionsByLocation;

            // Passed to DateFormatter when session start and end times are formatted.
            timeFormat = AppSettingsUtils.getLanguage(context, EventManager.getInstance().getEventId());
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        /**
         * The page object is the page view itself, as isViewFromObject expects, so it is both
         * removed and dropped from the scroll sync list.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView((View) object);
            scrollViews.remove(((View) object).findViewById(R.id.scrollview));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        /**
         * Half-width pages show two locations side by side; a single location fills the width.
         */
        @Override
        public float getPageWidth(int position) {
            return getCount() == 1 ? 1f : 0.5f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.cell_eventtimeline, container, false);

            TextView locationTV = (TextView) view.findViewById(R.id.location);
            ObservableVertScrollView scrollView = (ObservableVertScrollView) view.findViewById(R.id.scrollview);

            ViewGroup contentView = (ViewGroup) view.findViewById(R.id.content);

            locationTV.setText(locations.get(position));
            locationTV.setTextColor(AppPrefs.getInt("titleBackgroundColor"));
            locationTV.setBackgroundColor(Color.WHITE);

            // Posted so the scroll happens after layout, when the scroll view has content to
            // scroll within.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });

            // Registering here and adding to scrollViews makes this column both drive and follow
            // the shared scroll.
            scrollView.setScrollChangeListener(EventTimelineFragment.this);
            scrollViews.add(scrollView);

            ViewGroup.LayoutParams layoutParams;
            // The content gets the timeline's total height so topMargin offsets land on the
            // matching hour rows.
            layoutParams = contentView.getLayoutParams();
            layoutParams.height = contentHeight;
            contentView.setLayoutParams(layoutParams);

            // Missing duration or margin counts as 0 minutes, placing a block at the top with no
            // height.
            for (DataRow session : sessionsByLocation.get(locations.get(position))) {
                int duration = Integer.parseInt(session.getOrDefault("duration", "0"));
                int margin = Integer.parseInt(session.getOrDefault("margin", "0"));

                // create session
                View sessionView = inflater.inflate(R.layout.cell_eventtimeline_session, contentView, false);

                TextView time = (TextView) sessionView.findViewById(R.id.time);
                TextView title = (TextView) sessionView.findViewById(R.id.title);
                TextView description = (TextView) sessionView.findViewById(R.id.description);

                sessionView.findViewById(R.id.session).setOnClickListener(new SessionClickListener(session.getString("id")));

                // A session's own colour comes from metavalues; without a non-empty value the
                // title background colour is used.
                List<DataRow> rows = AppDatabase.queryWhere("metavalues", "parentType == 'session' AND type == 'color' AND parentId", session.getString("id"));

                if (rows.size() > 0 && !rows.get(0).getOrDefault("value", "").equals("")) {
                    String color = rows.get(0).getString("value");
                    // Values stored without a leading '#' get one, since Color.parseColor expects
                    // it.
                    if (!color.startsWith("#")) {
                        color = "#" + color;
                    }

                    sessionView.setBackgroundColor(Color.parseColor(color));
                } else {
                    sessionView.setBackgroundColor(AppPrefs.getInt("titleBackgroundColor"));
                }

                // Times like "10h15" are turned into "10:15" before being parsed as HH:mm.
                String sessionTime = DateFormatter.formatParsedEventTime(getContext(), session.getString("starttime").replace("h", ":"), "HH:mm", timeFormat);
                String sessionTime2 = DateFormatter.formatParsedEventTime(getContext(), session.getString("endtime").replace("h", ":"), "HH:mm", timeFormat);

                time.setText(sessionTime + " - " + sessionTime2);
                time.setTextColor(AppPrefs.getInt("timelineTextColor"));
                title.setText(session.getString("name"));
                title.setTextColor(AppPrefs.getInt("timelineTextColor"));


                // With 4 px per minute, margin 75 and duration 45 give a block from 300 px to 480
                // px.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sessionView.getLayoutParams();
                params.topMargin = margin * hourHeight;
                params.height = duration * hourHeight;
                sessionView.setLayoutParams(params);

                contentView.addView(sessionView);
            }

            container.addView(view);
            return view;
        }
    }

    /**
     * Keeps the session id per block so a tap opens that session's detail screen.
     */
    private class SessionClickListener implements View.OnClickListener {

        private String sessionId;

        public SessionClickListener(String id) {
            sessionId = id;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("id", sessionId);
            // The id travels as the "id" extra, and the screen title comes from the
            // session_title_detail preference.
            NavigationUtils.openActivity(getContext(), intent, NavigationUtils.fragmentNameSessionDetail, AppPrefs.getRawString("session_title_detail"));
        }
    }
}
