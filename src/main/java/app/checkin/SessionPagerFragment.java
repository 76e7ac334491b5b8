/*
 * Shows an event's sessions as a swipeable pager with one list page per session date, plus a date
 * heading and previous/next arrows above it. onActivityCreated reads the distinct session dates
 * and builds a SessionListFragment for each date. It keeps only the dates whose count query
 * returns more than zero and gives those pages to SessionPagerAdapter, collecting the matching
 * labels in dateLabels in the same loop. Page changes, whether from swipes or from the arrows,
 * pass through onPageSelected, which keeps currentPage, the heading and the arrow visibility in
 * step. Each list page queries its own sessions, turns the rows into group headers and Attendee
 * items, and opens the check-in screen on tap.
 */
package app.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import appsettings.AppPrefs;
import app.database.AppDatabase;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherNavigator;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.StatusLabel;
import com.melvovio.app.views.SwipeEnablerViewpager;
import com.melvovio.sisglobalforum20197935.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * dateLabels and the adapter's fragment list are filled together, so index i of dateLabels names
 * page i; onPageSelected relies on that pairing to set the heading.
 */
public class SessionPagerFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, android.view.View.OnClickListener {

    private List<String> dateLabels;
    private SwipeEnablerViewpager pager;
    private SessionPagerAdapter adapter;
    private String eventId;
    /**
     * Index of the selected page; it starts at 0, and onPageSelected updates it whenever the pager
     * selects a page.
     */
    private int currentPage = 0;

    public SessionPagerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Map<String, String> params = Analytics.buildParams("93", "list", null);
        Analytics.trackScreen(this, params);

        // The eventid argument is required: getArguments() must be non-null here. The id is
        // spliced into the date query below.
        eventId = getArguments().getString("eventid");

        pager = (SwipeEnablerViewpager) getView().findViewById(
                R.id.pager);

        pager.setOnPageChangeListener(this);

        ViewUtils.loadMultiplyTintedDrawable(
                getActivity(), R.drawable.icon_menu_back, AppPrefs.getColor("topTabTextColor"));
        ViewUtils.loadMultiplyTintedDrawable(
                getActivity(), R.drawable.icon_menu_forward, AppPrefs.getColor("topTabTextColor"));

        ((ImageView) getView().findViewById(R.id.prev))
                .setImageResource(R.drawable.icon_menu_back);
        ((ImageView) getView().findViewById(R.id.next))
                .setImageResource(R.drawable.icon_menu_forward);

        ((TextView) getView().findViewById(R.id.group)).setTextColor(AppPrefs.getColor("topTabTextColor"));
        getView().findViewById(R.id.navigation).setBackgroundColor(AppPrefs.getColor("topTabBackgroundcolorHigh"));

        ((ImageView) getView().findViewById(R.id.prev))
                .setImageResource(R.drawable.icon_menu_back);
        getView().findViewById(R.id.prev).setOnClickListener(this);

        ((ImageView) getView().findViewById(R.id.next))
                .setImageResource(R.drawable.icon_menu_forward);
        getView().findViewById(R.id.next).setOnClickListener(this);

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        SimpleDateFormat labelFormat = new SimpleDateFormat("EEE dd MMMM", Locale.ENGLISH);

        // Decided once for the whole event and passed to every page, so status labels show on all
        // dates or on none.
        boolean showRegistration = LauncherNavigator.hasLauncherOfType(
                EventManager.getInstance().getEventId(), "43");

        // One row per date string that has non-meeting sessions for this event, ordered by start
        // date so pages run in time order; DISTINCT collapses a day's many sessions into one row.
        String query = "SELECT DISTINCT date" + " FROM sessions WHERE eventid == '" + eventId + "'" + " AND meeting = '0' ORDER BY startdate ASC";

        List<DataRow> sessionGroups = AppDatabase.rawQueryRows(query);

        List<Fragment> fragments = new ArrayList<Fragment>();

        int position = 0;
        int todayPosition = 0;
        dateLabels = new ArrayList<String>();
        for (DataRow dataRow : sessionGroups) {
            // The fragment is built before the count check because getSessionCount reads the
            // fragment's date and eventId fields; fragments for empty dates are simply dropped.
            SessionListFragment fragment = SessionListFragment.newInstance(dataRow.get("date"), eventId, showRegistration);

            String dateText = "";
            try {
                // Dates are stored as day/month/year text; the label becomes a short English
                // weekday, the day number and the full month name.
                Date date = format.parse(dataRow.get("date"));
                dateText = labelFormat.format(date);

                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date);

                Calendar cal2 = Calendar.getInstance();
                // A match on both year and day-of-year against the current time marks today;
                // position counts only the pages kept so far, so todayPosition is the index this
                // date gets if it is kept.
                if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                    todayPosition = position;
                }
            } catch (ParseException e) {
                // On an unparseable date the label stays an empty string, and the page is still
                // added if it has sessions.
                e.printStackTrace();
            }

            // Only kept pages advance position, which keeps dateLabels and fragments the same
            // length and in the same order.
            if (fragment.getSessionCount() > 0) {
                dateLabels.add(dateText);
                fragments.add(fragment);
                position++;
            }
        }

        if (dateLabels.size() > 0 && dateLabels.get(0) != null)
            ((TextView) getView().findViewById(R.id.group)).setText(dateLabels.get(0));

        // The arrows start in the state for page 0: previous is hidden, and next is hidden when
        // there is at most one page and animated otherwise.
        getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
        if (fragments.size() <= 1) {
            getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
        } else {
            ViewUtils.animateView(R.id.next, rootView);
        }

        // The child fragment manager is used because the list pages are nested inside this
        // fragment.
        adapter = new SessionPagerAdapter(getChildFragmentManager(), fragments);

        pager.setAdapter(adapter);
        pager.setCurrentItem(todayPosition);

        /** BROADCAST RECEIVER FOR OFFLINE **/
        disconnectedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Shows the no-internet label on a red bar; connectedReceiver below hides it
                // again.
                ViewUtils.showLoadingBar(getActivity(), AppPrefs.getLabel("checkin_label_no_internet"), Color.parseColor("#F44336"));
            }
        };
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideLoadingBar(getActivity());
            }
        };
        /** END BROADCAST RECEIVER FOR OFFLINE **/
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls. On reuse it is detached from its old parent
        // first, because a View can have only one parent and adding it again would throw.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.session_viewpager, container, false);
        else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // launcherid is optional; null is passed when it is absent.
        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    /**
     * One pager page listing a single date's non-meeting sessions for one event, with group
     * headers, a premium block first and optional registration status labels.
     */
    public static class SessionListFragment extends androidx.fragment.app.ListFragment {

        private String date;
        private String eventId;
        private boolean showRegistration;

        /**
         * The values go into plain fields, so getSessionCount can use them right away, before the
         * fragment is attached.
         */
        public static SessionListFragment newInstance(String date, String eventId, boolean showRegistration) {
            SessionListFragment f = new SessionListFragment();

            f.date = date;
            f.eventId = eventId;
            f.showRegistration = showRegistration;

            return f;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // GROUP BY sessions.id folds the one-row-per-tag join back to one row per session,
            // with its tags joined by spaces. Speakers are joined as "firstname name" with commas,
            // sorted by surname and then first name, ignoring case. Groups sort by order_value,
            // made numeric by +0 and highest first, then by group name and times, which keeps each
            // group's rows together for the header logic in buildItems.
            String q = "SELECT sessiongroups.name AS groupname, sessions.*, sessions.starttime," +
                    " sessions.endtime, GROUP_CONCAT(tagsv2.tag, ' ') AS tag," +
                    " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ')" +
                    " FROM (SELECT  * FROM speakers JOIN speaker_session" +
                    " ON speakers.id = speaker_session.speakerid" +
                    " WHERE speaker_session.sessionid = sessions.id" +
                    " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE))" +
                    " AS speakernames, premium.title AS premium FROM sessions" +
                    " LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session'" +
                    " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid" +
                    " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'" +
                    " WHERE sessions.meeting == '0' AND sessions.eventid == ? AND date == ? GROUP BY sessions.id ORDER BY sessiongroups.order_value +0 DESC, groupname, sessions.starttime, sessions.endtime";
            // Event id and date are bound to the two ? placeholders in that order.
            Cursor cursor = AppDatabase.getDatabase().rawQuery(q,
                    new String[]{String.valueOf(eventId), String.valueOf(date)});

            List<Object> list = buildItems(cursor);

            // The list mixes String headers with Attendee rows in display order, and each row is
            // drawn with the session cell layout.
            Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(
                    getActivity(), list, 0, false);
            adapter.setCellLayout(R.layout.cell_session);
            setListAdapter(adapter);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.listview, container, false);

            // The shared listview layout's title is hidden, and fast scrolling is enabled for long
            // days.
            v.findViewById(uk.co.chrisjenx.calligraphy.R.id.title).setVisibility(View.GONE);

            ((ListView) v.findViewById(android.R.id.list)).setFastScrollEnabled(true);
            return v;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Header rows are Strings and do nothing on tap; only Attendee rows navigate, passing
            // the session as parent and the item title as the screen title.
            Object object = l.getItemAtPosition(position);
            if (object instanceof Attendee) {
                Attendee item = (Attendee) object;

                Intent intent = new Intent();
                intent.putExtra("parenttype", "session");
                intent.putExtra("parentid", item.getId());
                intent.putExtra("eventid", eventId);

                NavigationUtils.navigate(getActivity(), intent, NavigationUtils.fragmentNameCheckIn, item.getTitle());
            }
        }

        /**
         * Walks the cursor once and returns a flat list: premium titles and their sessions first,
         * then for each session group a header string followed by its sessions. Premium sessions
         * are added both to the premium block and to their normal place, so they appear twice.
         */
        public List<Object> buildItems(Cursor cursor) {
            List<Object> items = new ArrayList<Object>();
            List<Object> premium = new ArrayList<Object>();
            // The output time pattern follows the 12/24-hour setting of EventManager's current
            // event.
            String dateFormat = DateFormatter.isTwentyFourHourFormat(EventManager.getInstance().getEventId()) ? "HH:mm" : "hh:mm a";

            Attendee attendee = null;

            int colDate = -1;
            int colName = -1;
            int colSpeakers = -1;
            int colStartTime = -1;
            int colEndTime = -1;
            int colPosId = -1;
            int colTagNames = -1;
            int colGroupName = -1;
            int colPremium = -1;

            String fullLabel = AppPrefs.getLabel("session_label_full");
            int fullColor = Color.rgb(231, 76, 60);
            String closedLabel = AppPrefs.getLabel("session_label_closed");
            int closedColor = Color.rgb(231, 76, 60);
            String regReqLabel = AppPrefs.getLabel("session_label_registrationrequired");
            int regReqColor = Color.rgb(243, 156, 18);
            String regLabel = AppPrefs.getLabel("session_label_registered");
            int regColor = Color.rgb(46, 204, 113);

            if (cursor.moveToFirst()) {
                do {

                    // colDate serves only as a sentinel, so the column indices are looked up on
                    // the first row and reused afterwards.
                    if (colDate == -1) {
                        colDate = cursor.getColumnIndex("date");
                        colName = cursor.getColumnIndex("name");
                        colGroupName = cursor.getColumnIndex("groupname");
                        colSpeakers = cursor.getColumnIndex("speakernames");
                        colStartTime = cursor.getColumnIndex("starttime");
                        colEndTime = cursor.getColumnIndex("endtime");
                        colPosId = cursor.getColumnIndex("id");
                        colTagNames = cursor.getColumnIndex("tag");
                        colPremium = cursor.getColumnIndex("premium");
                    }

                    String id = cursor.getString(colPosId);
                    String name = cursor.getString(colName);
                    String tags = cursor.getString(colTagNames);
                    String speakers = cursor.getString(colSpeakers);
                    String startTime = cursor.getString(colStartTime);
                    String endTime = cursor.getString(colEndTime);
                    String premiumTitle = cursor.getString(colPremium);

                    /** GROUPING **/
                    String groupName = cursor.getString(colGroupName);
                    // A null or blank group name is normalised to "" so that it produces no
                    // header.
                    if (groupName == null || groupName.isEmpty())
                        groupName = "";

                    // Group names may hold HTML, so the header uses their plain text. contains()
                    // skips a header that was already added, and an empty name adds none, so
                    // ungrouped sessions follow whatever came before them.
                    String spanned = Html.fromHtml(groupName).toString();
                    if (!items.contains(spanned) && !spanned.equals(""))
                        items.add(spanned);
                    /** END GROUPING **/

                    /** REPLACE h IN TIME **/
                    startTime = startTime.replace("h", ":");
                    endTime = endTime.replace("h", ":");

                    // Both times had h replaced by a colon, so a stored 09h30 reads as 09:30 under
                    // HH:mm and is reformatted to the event's pattern, for example 09:30 AM in
                    // 12-hour mode; the subtitle reads start - end.
                    attendee = new Attendee(id, name, DateFormatter.formatParsedWithPattern(startTime, "HH:mm", dateFormat) + " - "
                            + DateFormatter.formatParsedWithPattern(endTime, "HH:mm", dateFormat), speakers, null, null);
                    attendee.setTags(tags);

                    /** Add the labels **/
                    if (showRegistration) {
                        boolean showStatus = false;
                        // Status labels appear only when the registrationrequired column exists
                        // and holds exactly 1; a missing column (-1) or a null value leaves them
                        // off.
                        int pos = cursor.getColumnIndex("registrationrequired");
                        if (pos > -1 && cursor.getString(pos) != null)
                            if (pos > -1 && cursor.getString(pos).equals("1"))
                                showStatus = true;

                        // A persprog row with this session id counts as the user being registered.
                        if (showStatus) {
                            //Check if the user is registered for this session
                            boolean registered = AppDatabase.countWhere("persprog", "sessionid", id) > 0;
                            boolean isClosed = cursor.getString(cursor.getColumnIndex("isclosed")).equals("1");
                            boolean isFull = cursor.getString(cursor.getColumnIndex("isfull")).equals("1");

                            // Full and closed can both show. If the user is registered, the green
                            // label is added; otherwise the orange registration-required label
                            // appears only when the session is neither full nor closed. For
                            // example, a full session with no persprog row shows only the full
                            // label.
                            if (isFull)
                                attendee.addLabel(new StatusLabel(getContext().getApplicationContext(), fullLabel, -1, fullColor));
                            if (isClosed)
                                attendee.addLabel(new StatusLabel(getContext().getApplicationContext(), closedLabel, -1, closedColor));
                            if (registered) {
                                attendee.addLabel(new StatusLabel(getContext().getApplicationContext(), regLabel, -1, regColor));
                            } else {
                                //Add registration required label
                                if (!isFull && !isClosed)
                                    attendee.addLabel(new StatusLabel(getContext().getApplicationContext(),
                                            regReqLabel, -1, regReqColor));
                            }
                        }
                    }


                    // Only the first matching color metavalue is used, and a value without a
                    // leading # gets one, so 3366CC becomes #3366CC.
                    List<DataRow> result = AppDatabase.queryWhere("metavalues", "parentType == 'session' AND type == 'color' AND parentId", id);
                    if (result.size() > 0) {
                        String colorValue = result.get(0).get("value");

                        if (!StringUtil.isBlankOrNull(colorValue)) {
                            if (!colorValue.startsWith("#"))
                                colorValue = "#" + colorValue;

                            attendee.setColor(colorValue);
                        }
                    }

                    items.add(attendee);

                    // Each distinct premium title is added once as a header string, before its
                    // first session; later sessions append to the end of the premium list.
                    if (premiumTitle != null) {
                        attendee.premium = true;

                        // premium sessions are listed first, under one header per premium title
                        if (!premium.contains(premiumTitle))
                            premium.add(premiumTitle);
                        premium.add(attendee);
                    }
                } while (cursor.moveToNext());
            }

            // After the loop, the whole premium block is inserted in one step ahead of everything
            // else.
            items.addAll(0, premium);

            return items;
        }

        /**
         * Counts rows for this event and date over a left join with speaker_session; the pager
         * only tests whether the result is above zero. COUNT without GROUP BY always yields one
         * row, so c.get(0) exists.
         */
        public int getSessionCount() {
            List<DataRow> c = AppDatabase.rawQueryRows("SELECT COUNT(sessions.id)" +
                    " AS count FROM sessions LEFT JOIN speaker_session" +
                    " ON sessions.id == speaker_session.sessionid WHERE sessions.eventid" +
                    " == '" + eventId + "' AND date == '" + date + "'");

            return Integer.parseInt(c.get(0).get("count"));
        }
    }

    /**
     * Serves the prebuilt fragment list: getItem hands back the same instances, and the list alone
     * decides the page count.
     */
    private static class SessionPagerAdapter extends
            FragmentStatePagerAdapter {

        List<Fragment> fragments;

        public SessionPagerAdapter(FragmentManager fm,
                                   List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two arrow views are registered with this listener.
        switch (v.getId()) {
            case R.id.prev:
                previousPage();
                break;
            case R.id.next:
                nextPage();
                break;
        }

    }


    public void nextPage() {

        // Stops at the last index. currentPage is incremented before setCurrentItem, and
        // onPageSelected then stores the same value again.
        if (currentPage != adapter.getCount() - 1) {
            pager.setCurrentItem(++currentPage);
        }
    }

    @Override
    public void onPageSelected(int position) {

        currentPage = position;

        // The size check skips positions that have no label; otherwise the heading updates and
        // each arrow hides at its end, so a single page hides both.
        if (dateLabels.size() > position && dateLabels.get(position) != null) {
            ((TextView) getView().findViewById(R.id.group))
                    .setText(dateLabels.get(position));

            if (position == 0) {
                getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.prev).setVisibility(View.VISIBLE);
            }

            if (position == adapter.getCount() - 1) {
                getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.next).setVisibility(View.VISIBLE);
            }
        }

    }


    public void previousPage() {

        // Stops at the first page, mirroring nextPage.
        if (currentPage != 0) {
            pager.setCurrentItem(--currentPage);
        }
    }

    /**
     * The scroll callbacks are required by OnPageChangeListener but need no handling here.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

}
