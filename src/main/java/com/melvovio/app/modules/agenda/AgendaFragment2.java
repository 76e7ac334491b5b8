/*
 * Hosts the session agenda screen: a pager with an all-sessions page and a My Agenda page, a
 * filter bar above it, and a date strip for the timeline view. Picking a filter type runs
 * setFilterType, which loads candidate values from the local database, stores the chosen value in
 * shared fields and calls notifyAdapter. The ViewPager then calls getItemPosition on each live
 * page, where the current filter is handed to every AgendaFragment. Two selection pairs, one per
 * page, are kept side by side, and many steps copy one into the other when the same location or
 * track exists in both lists.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import calendarcore.DateSelectionListener;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendar;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendarView;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.sisglobalforum20197935.R;
import androidx.core.content.ContextCompat;
import inbox.LoginManager;
import meetings.ToolbarActions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as listener for both filter adapters, the filter bar clicks and the toolbar actions of
 * its pages, so every selection change made in a page or a list flows back into the shared fields
 * of this one object.
 */
public class AgendaFragment2 extends com.melvovio.app.BaseFragment implements FilterItemAdapter.OnItemClickListener, TopicFilterAdapter.SelectionListener, View.OnClickListener, ToolbarActions {

    private TextView filterTypeText, filterNameText, timeLineFilterText, monthYearText;
    private ImageView trackColorImage, downArrow;
    private LinearLayout filterLayout, noContentLayout, timeLineFilterLayout, datesLayout;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private RecyclerView recyclerFilters;
    private HorizontalCalendar calendar;
    private ProgressBar progressBar;
    private HorizontalCalendarView calendarView;
    /**
     * Inner circle layer of the track color icon; only this layer is recolored when a track is
     * chosen, so the other layers of the icon keep their look.
     */
    private GradientDrawable trackCircle;

    /**
     * Layout mode read from agendasettings: "both" gives two pages, "agenda" or "myagenda" one.
     * The default is overwritten in setupViewPager, even with null when the setting is absent.
     */
    private String displayType = "both";
    /**
     * Active filter. It stays null until the first setFilterType call, which is why that first
     * call never returns early on the "same type" test.
     */
    private FilterType filterType;
    private FilterPagerAdapter pagerAdapter;

    /**
     * showMyAgenda is true while the My Agenda page is visible or is the only page; isSecondTab is
     * set by createPageFragment just before createFragment reads it; hasToday records that the
     * loaded session days include today; filterInitialized makes dismiss run its default selection
     * once.
     */
    private boolean filterListOpen, isSecondTab, showMyAgenda, hasToday, isPreviousSpeakerDetail, isPreviousChat, isPreviousCheckIn, filterInitialized;
    //boolean filterListOpen. Set to true and show list items on click filter button else vice versa.
    private DataRow agendaSettings;
    /**
     * posX and posY hold a position pair stored by putValue and forwarded to pages as posx and
     * posy; speakerId is given only to the all-sessions page.
     */
    private String eventId, speakerId, posX, posY;
    /**
     * filterName/selectedFilterId belong to the all-sessions page and
     * myAgendaFilterName/myAgendaFilterId to My Agenda. A null myAgendaFilterName means no My
     * Agenda entry matched, and several steps test exactly that to pick a default. In the timeline
     * view filterName holds comma-joined group ids and selectedFilterId the selected day as
     * yyyy-MM-dd.
     */
    private volatile String filterName, selectedFilterId, myAgendaFilterName, myAgendaFilterId;
    /**
     * A child-screen result can set this to false through AGENDA_KEY_REFRESH_DATA; while it is
     * true, onResume hands the filter to the pages again.
     */
    private boolean refreshData = true;

    /**
     * The Calendar of the loaded session day that matched today, set by loadCalendarDates and used
     * as the preselected strip day.
     */
    private Calendar todayCalendar;
    /**
     * timeZoneId is the event time zone read in onCreateView and used by clear(); sourceType tags
     * pages opened from check-in, chat or speaker detail and stays null otherwise.
     */
    private String launcherId, timeZoneId, sourceType;
    /**
     * locationItems holds locations of My Agenda sessions, plus confirmed meeting locations for
     * remote-only launchers; locationFilters holds locations of all top-level sessions. Either may
     * end with a synthetic not-defined entry. Loaders clear the old list object before assigning a
     * new one, so an adapter still holding the old list sees it emptied.
     */
    private ArrayList<DataRow> locationItems = new ArrayList<>();
    private ArrayList<DataRow> locationFilters = new ArrayList<>();
    /**
     * trackItemsMyAgenda lists tracks used by My Agenda sessions and trackItems tracks used by all
     * top-level non-meeting sessions; in both, the not-defined entry carries a name and a gray
     * color but no id.
     */
    private ArrayList<DataRow> trackItemsMyAgenda = new ArrayList<>();
    private ArrayList<DataRow> trackItems = new ArrayList<>();
    /**
     * Root view used for ViewUtils lookups and as the calendar builder's root; nulled in
     * onDestroyView together with the calendar.
     */
    private View rootView3;
    private View overlayView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("107", "list", null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the search screen started from onOptionsItemSelected; request code 0
        // with result code 6989 carries the refresh flags read below. Other codes are ignored.
        switch (requestCode) {
            case 0:
                if (6989 == resultCode) {
                    if (data != null && data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                        refreshData = data.getBooleanExtra("AGENDA_KEY_REFRESH_DATA", false);
                        // AGENDA_KEY_STATUS tells whether the change came from the My Agenda page;
                        // a missing extra counts as false. While My Agenda is showing and the
                        // change came from elsewhere, the all-sessions pair is realigned to the
                        // reloaded My Agenda pick.
                        boolean isMyAgendaOnMyagenda = data.getBooleanExtra("AGENDA_KEY_STATUS", false);

                        // Reloading locationItems with true first copies the current all-sessions
                        // location into the My Agenda pair; if that location no longer has My
                        // Agenda sessions, myAgendaFilterName becomes null and
                        // updateLocationSelection falls back to the first My Agenda location.
                        if (filterType==FilterType.Location && refreshData) {
                            if (showMyAgenda && !isMyAgendaOnMyagenda) {
                                loadLocationItems(true);
                                if (myAgendaFilterName == null)
                                    updateLocationSelection(true);
                                refreshLocationFilter(true);
                            } else {
                                loadLocationItems(true);
                                if (myAgendaFilterName == null)
                                    updateLocationSelection(true);
                                refreshLocationFilter(false);
                            }

                            updateLocationView();
                        }
                        // Same order for tracks: loadTracks(true) copies filterName into the My
                        // Agenda pair when a My Agenda track has that name, otherwise it nulls the
                        // name so selectTrack(true) takes the first My Agenda track;
                        // loadTrackFilters then realigns the all-sessions pair.
                        if (filterType==FilterType.Track && refreshData) {
                            if (showMyAgenda && !isMyAgendaOnMyagenda) {
                                loadTracks(true, showMyAgenda);
                                if (myAgendaFilterName == null) {
                                    selectTrack(true);
                                }

                                loadTrackFilters(true, showMyAgenda);
                            } else {
                                loadTracks(true, showMyAgenda);

                                if (myAgendaFilterName == null)
                                    selectTrack(true);
                                if (showMyAgenda) loadTrackFilters(true, showMyAgenda);
                            }
                            // Redraws label, color circle and dropdown from the lists just
                            // reloaded; the pages themselves are not notified at this point.
                            updateTrackView();
                        }
                    }
                }
                break;
            case 1:
                // When the search screen returns AGENDA_KEY_SEARCH as true, the pages receive the
                // current filter again; a missing extra or a null intent leaves them unchanged.
                if (data != null && data.getBooleanExtra("AGENDA_KEY_SEARCH", false))
                    notifyAdapter();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is requested before super.onCreate. The AgendaManager exists only to
        // start the meeting sync; no reference to it is kept.
        setHasOptionsMenu(true);
        AgendaManager agendaManager = new AgendaManager(getActivity());
        agendaManager.startMeetingSync(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem search;
        // One tint color is shared by the search and filter icons so both action items match the
        // navigation bar text.
        int color = AppPrefs.getInt("navigationColor");

        // Chat and check-in flows get an inline SearchView that filters the page in place; all
        // other flows get a plain search item that opens a separate search screen.
        if (isPreviousChat || isPreviousCheckIn) {
            inflater.inflate(R.menu.menu_search, menu);
            search = menu.findItem(R.id.search);
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            final SearchView searchView = (SearchView) search.getActionView();
            search.setVisible(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    AgendaFragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null)
                        fragment.searchSessions(query);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    AgendaFragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null)
                        fragment.searchSessions(query);
                    return true;
                }
            });
        } else {
            String title = AppPrefs.getRawString("general_label_search");
            // Item id 8912 is matched in onOptionsItemSelected to start the search screen.
            search = menu.add(0, 8912, 0, title);
            search.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_search, color));
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        String title = AppPrefs.getRawString("session_action_filter");
        // Item id 8911 is matched in onOptionsItemSelected to open the filter type dialog.
        MenuItem menuFilter = menu.add(0, 8911, 0, title);
        menuFilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuFilter.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, color));

        String initFilterOpt = agendaSettings != null ? agendaSettings.get("initialfilteroption") : null;

        String filterRaw = agendaSettings != null ? agendaSettings.getOrDefault("supportedfilteroptions", "") : "";

        // A comma means at least two supported options, e.g.
        // "AGENDA_FILTER_BYDATE,AGENDA_FILTER_BYTRACK"; with one or none there is nothing to
        // switch to. The filter item is also hidden without an initial option, which covers a
        // missing agendasettings row and lets showFilterDialog read agendaSettings without a null
        // check.
        boolean fOptions = filterRaw.contains(",");
        if (initFilterOpt == null || !fOptions)
            menuFilter.setVisible(false);

        // Coming from speaker detail hides both items; chat and check-in keep only the inline
        // search.
        if (isPreviousSpeakerDetail) {
            search.setVisible(false);
            menuFilter.setVisible(false);

        }
        if (isPreviousChat || isPreviousCheckIn) {
            menuFilter.setVisible(false);
        }
    }

    //Options menu on click listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still fall through to super, whose return value is passed back to the
        // menu system.
        switch (item.getItemId()) {

            case 8912:
                // The dropdown is closed before leaving so it is not found open when the search
                // screen returns.
                hideFilterList();
                Intent i = new Intent();
                i.putExtra("issearch", true);
                i.putExtra("eventid", eventId);
                // Request code 1 routes the result to the second case of onActivityResult.
                NavigationUtils.startBaseActivityForResult(getActivity(), i, AgendaFragment.class.getCanonicalName(), "Search", 1);


                break;
            case 8911:

                showFilterDialog();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the choices of the filter dialog. Each ListItem id from 0 to 6 is the index
     * selectFilterByIndex maps back to a FilterType, so both places must change together. The
     * active type is left out, and location, session group, track and meeting choices appear only
     * when the database has rows for them. Options are matched with contains, so their order in
     * the setting does not matter.
     */
    private void showFilterDialog() {
        List<ListItem> listItems = new ArrayList<>();
        String f = agendaSettings.get("supportedfilteroptions");
        if (f != null) {
            if (f.contains("AGENDA_FILTER_BYDATE") && filterType != FilterType.Day)
                listItems.add(new ListItem(0, AppPrefs.getRawString("session_action_date_hour")));
            if (f.contains("AGENDA_FILTER_BYLOCATION") && filterType != FilterType.Location && hasLocations())
                listItems.add(new ListItem(1, AppPrefs.getRawString("session_action_location")));
            // The session group choice needs at least one session joined to a session group of
            // this event; the WHERE on sessiongroups.eventid drops sessions without a group.
            if (f.contains("AGENDA_FILTER_BYTOPIC") && filterType != FilterType.Topic && hasRows("Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == ?  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ", new String[]{String.valueOf(eventId)}))
                listItems.add(new ListItem(2, AppPrefs.getRawString("session_action_type")));
            if (f.contains("AGENDA_FILTER_TIMELINE") && filterType != FilterType.TimeLine) {
                listItems.add(new ListItem(3, AppPrefs.getRawString("session_action_timeline")));
            }
            // The track choice needs at least one sessiontracks row for this event.
            if (f.contains("AGENDA_FILTER_BYTRACK") && filterType != FilterType.Track && hasRows("SELECT  * FROM sessiontracks where eventid == ?", new String[]{String.valueOf(eventId)})) {
                listItems.add(new ListItem(4, AppPrefs.getRawString("session_action_track")));
            }
            if (f.contains("AGENDA_FILTER_BYALPHA") && filterType != FilterType.Alpha) {
                listItems.add(new ListItem(5, AppPrefs.getRawString("session_action_alfabetical")));
            }
            // Meetings are offered only on My Agenda, for a remote-only launcher, when the
            // logged-in attendee has a confirmed meeting; the LIKE pattern accepts any status
            // ending in "onfirmed", such as "Confirmed" or "confirmed".
            if (showMyAgenda && AgendaSettings.hasRemoteOnlyLauncher() && filterType != FilterType.MEETINGS && hasRows("SELECT  * FROM meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==? where meetings.eventid == ?", new String[]{String.valueOf(LoginManager.getAttendeeId(getActivity())), String.valueOf(eventId)})) {
                listItems.add(new ListItem(6, AppPrefs.getRawString("agenda_label_meetings")));
            }
        }
        DialogFactory.showListDialog(getContext(), listItems, new DialogFactory.ItemSelectListener() {
            @Override
            public void onItemSelected(int id, String name) {
                // The old dropdown is closed first so it does not stay over the view of the newly
                // chosen type.
                hideFilterList();
                selectFilterByIndex(id);
            }
        });
    }

    /**
     * Maps dialog ids back to filter types; an id outside 0 to 6 is ignored and the active type
     * stays.
     */
    private void selectFilterByIndex(int index) {
        switch (index) {
            case 0:
                selectFilterType(FilterType.Day);
                break;
            case 1:
                selectFilterType(FilterType.Location);
                break;
            case 2:
                selectFilterType(FilterType.Topic);
                break;
            case 3:
                selectFilterType(FilterType.TimeLine);
                break;
            case 4:
                selectFilterType(FilterType.Track);
                break;
            case 5:
                selectFilterType(FilterType.Alpha);
                break;
            case 6:
                selectFilterType(FilterType.MEETINGS);
                break;
        }
    }

    //inflate XML layout and initialise variables
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an arguments bundle with eventid; getArguments() returning null would throw
        // here. The agendasettings row may be absent, which later code treats as null settings.
        rootView3 = inflater.inflate(R.layout.fragment_agenda, null, false);
        Bundle bundle = getArguments();
        eventId = bundle.getString("eventid");
        agendaSettings = AppDatabase.getRowWhere("agendasettings", "eventid", eventId);

        isPreviousSpeakerDetail = bundle.getBoolean("isPreviousScreenSpeakerDetail");
        isPreviousCheckIn = bundle.getBoolean("isPreviousCheckInScreen");
        isPreviousChat = bundle.getBoolean("isPreviousScreenChat");
        speakerId = bundle.getString("speakerid");

        // bindViews must run before setupViewPager, because setupViewPager reads the bound views
        // and may already apply a filter type.
        bindViews(rootView3);
        setupViewPager(rootView3);
        launcherId = getLauncherId();
        // Only one source type is set, checked in the order check-in, chat, speaker detail; for
        // other entries sourceType stays null.
        if(isPreviousCheckIn)
            sourceType = AgendaManager.checkinType;
        else if(isPreviousChat)
            sourceType = AgendaManager.chatType;
        else if(isPreviousSpeakerDetail)
            sourceType = AgendaManager.speakerType;

        // The time zone is looked up by EventManager's current event id, not the eventid argument,
        // and the events row must exist for get to succeed.
        DataRow event = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId());
        timeZoneId = event.get("timezone");
        return rootView3;
    }

    /**
     * Uses the launcherid argument; when it is blank or absent, looks up the launcher of module
     * type "107" for the current event.
     */
    private String getLauncherId() {
        String lid = getArguments().getString("launcherid", "");
        if (StringUtil.isBlankOrNull(lid))
            lid = LauncherModules.getLauncherIdOfType("107", EventManager.getInstance().getEventId());
        return lid;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the calendar makes setupTimeline build a fresh one against the next layout
        // instead of reusing one bound to views that are gone.
        rootView3 = null;
        calendar = null;
    }

    /**
     * Looks up views, routes clicks on the overlay, filter bar and timeline label to onClick, and
     * applies colors and fonts from AppPrefs.
     */
    private void bindViews(View rootView) {
        FrameLayout frameForFragment = (FrameLayout) rootView.findViewById(R.id.frame_for_fragment);
        RelativeLayout rel_tabs = (RelativeLayout) rootView.findViewById(R.id.rel_tabs);
        View view = rootView.findViewById(R.id.line);
        view.setBackgroundColor(AppPrefs.getInt("cellSeparator"));
        filterLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_Filter);
        filterTypeText = (TextView) rootView.findViewById(R.id.tv_filter_type);
        filterNameText = (TextView) rootView.findViewById(R.id.tv_filter_name);
        trackColorImage = (ImageView) rootView.findViewById(R.id.track_color);
        recyclerFilters = (RecyclerView) rootView.findViewById(R.id.recycle_view_filters);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs_pager);
        downArrow = (ImageView) rootView.findViewById(R.id.iv_down_arrow);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        overlayView = rootView.findViewById(R.id.view_over);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        datesLayout = (LinearLayout) rootView.findViewById(R.id.linear_dates);
        monthYearText = (TextView) rootView.findViewById(R.id.text_month_year);
        calendarView = (HorizontalCalendarView) rootView.findViewById(R.id.calendarView);
        timeLineFilterText = (TextView) rootView.findViewById(R.id.text_view_filter_time_line);
        timeLineFilterLayout = (LinearLayout) rootView.findViewById(R.id.linear_filter_time_line);
        noContentLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_no_content);
        TextView text_no_content = (TextView) rootView.findViewById(R.id.text_view_oops);
        TextView text_no_content_available = (TextView) rootView.findViewById(R.id.text_view_no_content_available);

        overlayView.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        timeLineFilterText.setOnClickListener(this);

        timeLineFilterText.setText(AppPrefs.getRawString("session_action_filter"));
        ViewUtils.setTextColorById(R.id.tv_content_not_available, AppPrefs.getInt("textcolor"), rootView);
        text_no_content_available.setText(AppPrefs.getRawString("empty_label_nothing_found"));
        text_no_content.setText(AppPrefs.getRawString("empty_label_oops"));
        ViewUtils.applyFont(text_no_content);
        ViewUtils.applyFont(text_no_content_available);

        ViewUtils.setTextColorById(R.id.text_view_oops, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.text_view_no_content_available, AppPrefs.getInt("textcolor"), rootView);

        // The track_color image must hold a LayerDrawable with a GradientDrawable layer
        // track_circle; otherwise either cast throws when the view is bound.
        LayerDrawable drawable = (LayerDrawable) trackColorImage.getDrawable();
        trackCircle = (GradientDrawable) drawable.findDrawableByLayerId(R.id.track_circle);

        ViewUtils.applyFont(timeLineFilterText);
        ViewUtils.setTextColorById(R.id.text_month_year, AppPrefs.getInt("navigationColor"), rootView);
        monthYearText.setAlpha(0.3f);
        ViewUtils.applyFont(monthYearText);
        // The dropdown gets its vertical layout and divider here once; later view updates call
        // setupFilterRecycler again.
        setupFilterRecycler();
    }

    /**
     * Checks whether any location choice exists. In "both" or "myagenda" mode the query also
     * unions locations of the attendee's confirmed meetings; otherwise only session locations
     * count. Placeholders take event id, attendee id, event id in that order.
     */
    private boolean hasLocations() {
        String query;
        String[] args;
        if (AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("both") || AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("myagenda")) {
            query = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  ==? \n" +
                    "AND  NULLIF(sessions.locationid, '') IS NOT NULL AND sessions.meeting = '0' " +
                    "UNION Select DISTINCT meetings.location AS locationid,meetings.location AS locationname,Null AS sortorder from sessions meetings JOIN persprog ON persprog.sessionid == meetings.id " +
                    " AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==? WHERE meetings.eventid  ==? AND NULLIF(meetings.location, '') " +
                    "IS NOT NULL AND meetings.meeting = '1' ORDER BY locationid desc ,locationname DESC) GROUP BY locationname COLLATE NOCASE ORDER BY sortorder+0 DESC ,locationname ASC";
            args = new String[]{String.valueOf(eventId), String.valueOf(LoginManager.getAttendeeId(getActivity())), String.valueOf(eventId)};
        } else {
            query = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  ==? " +
                    "AND  NULLIF(sessions.locationid, '') IS NOT NULL ) " +
                    "GROUP BY locationname COLLATE NOCASE ORDER BY  sortorder+0 desc,locationname ASC";
            args = new String[]{String.valueOf(eventId)};
        }
        return hasRows(query, args);
    }

    /**
     * True when the query returns at least one row; a null cursor counts as no rows, and the
     * finally block closes the cursor even if moveToFirst throws.
     */
    private static boolean hasRows(String sql, String[] args) {
        Cursor cursor = AppDatabase.getDatabase().rawQuery(sql, args);
        if (cursor == null)
            return false;
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Loads locations of all top-level sessions (parentid 0 or null, not meetings, with real start
     * and end dates) into locationFilters. A second query derived from the first adds one
     * not-defined entry when such a session has no known location. Selections are untouched;
     * refreshLocationFilter pairs this with selectLocationFilter.
     */
    private void loadLocationFilters() {
        String sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions JOIN locations ON sessions.locationid = locations.id WHERE sessions.eventid  ==? " +
                "AND  NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND   sessions.meeting != '1' AND  (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00') ORDER BY  sortorder+0 desc,locationname ASC";
        String[] args = new String[]{String.valueOf(eventId)};
        Cursor cursor = AppDatabase.getDatabase().rawQuery(sql, args);
        ArrayList<DataRow> locations = new ArrayList<>();
        // Single placeholder row for the not-defined entry; it is added only if the derived query
        // finds a row.
        DataRow dataRow = new DataRow();
        if (cursor != null) {
            // moveToNext on a fresh cursor moves to the first row, so this do-while reads every
            // row and skips an empty result.
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    locations.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // same query turned around to find sessions without a known location
        String sql1 = sql.replace("JOIN locations", "LEFT JOIN locations");
        // Removing every "NOT" turns each "IS NOT NULL" into "IS  NULL" with two spaces, which is
        // why the next replace searches for that double space. Together with the LEFT JOIN, the
        // inner filter now keeps sessions whose location id is null, empty or '0' and whose
        // location name is absent.
        sql1 = sql1.replace("NOT", "");
        sql1 = sql1.replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        Cursor cursor2 = AppDatabase.getDatabase().rawQuery(sql1, args);
        if (cursor2 != null) {
            if (cursor2.moveToNext()) {
                // The entry's id is the label plus "id", so with a label "Not defined" the id is
                // "Not definedid"; selection code compares it like any other location id.
                dataRow.values.put("locationname", AppPrefs.getRawString("session_label_location_not_defined"));
                dataRow.values.put("locationid", AppPrefs.getRawString("session_label_location_not_defined") + "id");
                locations.add(dataRow);
            }
            cursor2.close();
        }

        // The old list object is cleared before the new one is assigned, so any adapter still
        // holding it ends up empty.
        locationFilters.clear();
        locationFilters = locations;

    }

    /**
     * Fills locationItems with locations of My Agenda sessions, for remote-only launchers also
     * trimmed locations of the attendee's confirmed meetings, plus the not-defined entry. Unlike
     * the overload with a flag, it leaves both selection pairs unchanged; setupViewPager uses it
     * for the first load.
     */
    private void loadLocationItems() {
        String sql;
        String[] args;
        if (AgendaSettings.hasRemoteOnlyLauncher()) {
            // Meeting rows use the trimmed location text as both id and name with a null
            // sortorder; under sortorder+0 DESC the nulls sort after numbered locations.
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname, locations.sortorder from sessions JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  ==? " + "AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'UNION Select DISTINCT TRIM(meetings.location) AS locationid, TRIM(meetings.location) AS locationname,Null AS sortorder from sessions meetings JOIN persprog ON persprog.sessionid == meetings.id " +
                    " AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==? WHERE meetings.eventid  ==? " +
                    "AND NULLIF(meetings.location, '') IS NOT NULL GROUP BY locationname COLLATE NOCASE ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";
            // Placeholders take event id, attendee id, event id in that order, matching the two
            // halves of the union.
            args = new String[]{String.valueOf(eventId), String.valueOf(LoginManager.getAttendeeId(getActivity())), String.valueOf(eventId)};

        } else {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid = locations.id WHERE sessions.eventid  ==? " +
                    "AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";
            args = new String[]{String.valueOf(eventId)};
        }
        Cursor cursor = AppDatabase.getDatabase().rawQuery(sql, args);
        ArrayList<DataRow> locations = new ArrayList<>();
        DataRow dataRow = new DataRow();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    locations.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Same derivation as in loadLocationFilters; for the remote-only query the removed "NOT"
        // also changes the meeting location test.
        String sql1 = sql.replace("JOIN locations", "LEFT JOIN locations");
        sql1 = sql1.replace("NOT", "");
        sql1 = sql1.replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        Cursor cursor2 = AppDatabase.getDatabase().rawQuery(sql1, args);
        if (cursor2 != null) {
            if (cursor2.moveToNext()) {
                dataRow.values.put("locationname", AppPrefs.getRawString("session_label_location_not_defined"));
                dataRow.values.put("locationid", AppPrefs.getRawString("session_label_location_not_defined") + "id");
                locations.add(dataRow);
            }
            cursor2.close();
        }

        locationItems.clear();
        locationItems = locations;
    }

    /**
     * Resets the dropdown to a vertical list with a 1 px divider in the cellSeparator color. The
     * adapter is dropped and callers set a new one. Removing decoration 0 before adding keeps
     * repeated calls from stacking dividers and assumes index 0 is a DividerItemDecoration.
     */
    private void setupFilterRecycler() {
        recyclerFilters.setAdapter(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerFilters.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerFilters.getContext(), layoutManager.getOrientation());
        GradientDrawable itemDivider = new GradientDrawable();
        int sept = 1;
        itemDivider.setSize(sept, sept);
        itemDivider.setShape(GradientDrawable.RECTANGLE);
        int line = AppPrefs.getInt("cellSeparator");
        itemDivider.setColor(line);
        dividerItemDecoration.setDrawable(itemDivider);
        if (recyclerFilters.getItemDecorationCount() > 0) {
            DividerItemDecoration d = (DividerItemDecoration) recyclerFilters.getItemDecorationAt(0);
            recyclerFilters.removeItemDecoration(d);
        }
        recyclerFilters.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Chooses the page layout from displaytype, builds the pager and tab strip, hooks page
     * changes, loads location lists and applies the initial filter type.
     */
    private void setupViewPager(final View rootView) {
        noContentLayout.setVisibility(View.GONE);
        if (null != agendaSettings)
            displayType = agendaSettings.get("displaytype");
        // Screens opened from speaker detail, chat or check-in always show just the all-sessions
        // page.
        if (isPreviousSpeakerDetail || isPreviousChat || isPreviousCheckIn)
            displayType = "agenda";

        // The adapter counts pages from the displayType field, so the field has to be assigned
        // before this line.
        pagerAdapter = new FilterPagerAdapter(getChildFragmentManager(), displayType);
        // Clearing the adapter first makes the pager drop pages held for an earlier adapter.
        viewPager.setAdapter(null);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(viewPager);
        View tabscontainer = rootView.findViewById(R.id.tabscontainer);
        tabStrip.applyTheme(getActivity(), tabscontainer);
        tabscontainer.setVisibility(View.VISIBLE);
        // With no displaytype and no remote-only launcher the screen shows only the empty state
        // and returns before the page listener and the initial filter are set up.
        if (displayType == null) {
            if (!AgendaSettings.hasRemoteOnlyLauncher()) {
                tabscontainer.setVisibility(View.GONE);
                hideProgress(true);
                return;
            } else {
                displayType = "both";
                // The pages are counted from displayType, so the pager is set up again
                pagerAdapter = new FilterPagerAdapter(getChildFragmentManager(), displayType);
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
            }
        }
        // With a single page the tabs are hidden and showMyAgenda is fixed by the mode; the page
        // listener changes it only when pages are swiped.
        if (displayType.equalsIgnoreCase("both")) {
            tabscontainer.setVisibility(View.VISIBLE);
        } else {
            tabscontainer.setVisibility(View.GONE);
            if (displayType.equalsIgnoreCase("agenda")) {
                showMyAgenda = false;
            } else if (displayType.equalsIgnoreCase("myagenda")) {
                showMyAgenda = true;
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // In two-page mode position 1 is always My Agenda and position 0 the all-sessions
                // page.
                showMyAgenda = position == 1;
                if (showMyAgenda) {
                    //My Agenda Selected
                    Analytics.tracker.trackView("launcher", getArguments().getString("launcherid", ""), "myagenda");
                } else {
                    //Agenda Selected
                    Analytics.tracker.trackView("launcher", getArguments().getString("launcherid", ""), "agenda");
                }
                // When the My Agenda pair names a different location, the My Agenda list is
                // reloaded, which copies the all-sessions pick over if it exists there or nulls
                // the name; the inner null test reads the field after that reload.
                if (FilterType.Location == filterType) {

                    if (showMyAgenda) {
                        if (myAgendaFilterName != null && !myAgendaFilterName.equalsIgnoreCase(filterName)) {
                            loadLocationItems(true);
                            if (myAgendaFilterName == null) {
                                updateLocationSelection(true);
                                selectLocationFilter(true);
                            }
                            notifyAdapter();
                        } else if (myAgendaFilterName == null) {
                            updateLocationSelection(true);
                            selectLocationFilter(true);
                            notifyAdapter();
                        }
                    } else {
                        // On the all-sessions page only the label changes; its stored pair is
                        // reused as is.
                        filterNameText.setText(filterName);
                    }
                    updateLocationView();
                    hideFilterList();
                }

                // Same flow for tracks; in the branch without a selection, selectTrack(false)
                // first resets both pairs to first entries and loadTrackFilters then realigns the
                // all-sessions pair.
                if (FilterType.Track == filterType) {
                    if (showMyAgenda) {
                        if (myAgendaFilterName != null && !myAgendaFilterName.equalsIgnoreCase(filterName)) {
                            loadTracks(true, showMyAgenda);
                            if (myAgendaFilterName == null) {
                                selectTrack(true);
                                loadTrackFilters(true, showMyAgenda);
                            }
                            loadTrackFilters(true, showMyAgenda);
                            notifyAdapter();
                        } else if (myAgendaFilterName == null) {
                            selectTrack(false);
                            loadTrackFilters(true, showMyAgenda);
                            notifyAdapter();
                        }
                    } else {
                        filterNameText.setText(filterName);
                    }

                    updateTrackView();
                    hideFilterList();

                    AppConstants.Logger.debug("NTRACK mFilterNameStringMyAgenda ", myAgendaFilterName);
                    AppConstants.Logger.debug("NTRACK mFilterNameString ", filterName);
                }
                // Meetings belong to My Agenda, so leaving that page reapplies the configured
                // initial type; force makes it run even when that type is MEETINGS.
                if (filterType == FilterType.MEETINGS && !showMyAgenda) {
                    setFilterType(AgendaSettings.getCurrentSettings().getInitialFilterType(), true);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // Both location lists are loaded up front only when at least one location choice exists.
        if (hasLocations()) {
            loadLocationFilters();
            loadLocationItems();
        }
        if (isPreviousSpeakerDetail || isPreviousChat || isPreviousCheckIn)
            selectFilterType(FilterType.Day);
        else {
            String filterOption = agendaSettings != null ? agendaSettings.get("initialfilteroption") : null;
            if (filterOption != null) {
                // Unrecognised option names fall back to the date view; without any option the
                // AgendaSettings default type is used.
                if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYDATE"))
                    selectFilterType(FilterType.Day);
                else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYALPHA"))
                    selectFilterType(FilterType.Alpha);
                else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYLOCATION"))
                    selectFilterType(FilterType.Location);
                else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_TIMELINE"))
                    selectFilterType(FilterType.TimeLine);
                else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYTOPIC"))
                    selectFilterType(FilterType.Topic);

                else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYTRACK"))
                    selectFilterType(FilterType.Track);

                else selectFilterType(FilterType.Day);
            } else {
                selectFilterType(AgendaSettings.getCurrentSettings().getInitialFilterType());
            }
            try {
                // Tracks with an empty or literal "null" color get the hex of R.color.black, so
                // later Color.parseColor calls get a color string. Integer.toHexString of an
                // opaque ARGB int gives eight digits, e.g. 0xFF112233 becomes "#ff112233", read as
                // alpha first. Any failure is ignored.
                ContentValues value = new ContentValues();
                int black = getActivity().getResources().getColor(R.color.black);
                value.put("color", "#" + Integer.toHexString(black));
                AppDatabase.updateWhere("tracks", value, "NULLIF(tracks.color, '') IS NULL OR tracks.color like 'null' ");
            } catch (Exception e) {

            }
        }
    }

    /**
     * Case-sensitive compare of the row's locationid with myAgendaFilterId; a row without
     * locationid compares as an empty string.
     */
    private boolean hasMyAgendaLocation(final DataRow item) {
        if (item.getOrDefault("locationid", "").equals(myAgendaFilterId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Case-sensitive compare of the row's locationid with selectedFilterId, used to find the
     * all-sessions pick inside the My Agenda list.
     */
    private boolean matchesSelectedLocation(final DataRow item) {
        if (item.getOrDefault("locationid", "").equals(selectedFilterId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used by selectLocationItem right after myAgendaFilterId has been reassigned, so it compares
     * against the new value.
     */
    private boolean isMyAgendaLocation(final DataRow item) {
        if (item.getOrDefault("locationid", "").equals(myAgendaFilterId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Regular switch from the dialog or startup; it does nothing when the type is already active.
     */
    private void selectFilterType(FilterType filterType) {
        setFilterType(filterType, false);
    }

    /**
     * Switches the filter type: resets bars and dropdown, clears the all-sessions pair, loads
     * values and default picks for the new type, then notifies the pages. With force false a
     * repeat of the active type does nothing; force true reapplies it.
     */
    private void setFilterType(FilterType filterTypeNew, boolean force) {
        if (filterType == filterTypeNew && !force)
            return;

        timeLineFilterLayout.setVisibility(View.GONE);
        datesLayout.setVisibility(View.GONE);
        filterType = filterTypeNew;
        recyclerFilters.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        trackColorImage.setVisibility(View.GONE);
        // Only location, session group and track use the filter bar; every other type hides it.
        if (filterTypeNew == FilterType.Location || filterTypeNew == FilterType.Topic || filterTypeNew==FilterType.Track) {

            filterLayout.setVisibility(View.VISIBLE);
            filterLayout.setBackgroundColor(AppPrefs.getInt("navbarColor"));
            ViewUtils.setTextColorById(R.id.tv_filter_type, AppPrefs.getInt("navigationColor"), rootView3);
            ViewUtils.setTextColorById(R.id.tv_filter_name, AppPrefs.getInt("navigationColor"), rootView3);
            ViewUtils.setImageColor(R.id.iv_down_arrow, AppPrefs.getInt("navigationColor"), rootView3);

        } else
            filterLayout.setVisibility(View.GONE);
        // The all-sessions pair is cleared for every type, so Day, Alpha and Meetings reach the
        // pages with an empty name and id; the timeline sets its date later.
        filterName = "";
        selectedFilterId = "";
        switch (filterType) {
            case Day:
                Analytics.tracker.trackAction("switchviewtype", "launcher", launcherId, "datetime");
                break;
            case Alpha:
                Analytics.tracker.trackAction("switchviewtype", "launcher", launcherId, "alphabetical");
                break;
            case Location:
                Analytics.tracker.trackAction("switchviewtype", "launcher", launcherId, "location");
                filterTypeText.setText(AppPrefs.getRawString("session_title_by_location"));
                // On My Agenda in two-page mode both lists are reloaded so the pairs align;
                // otherwise both pairs take first entries, using locationFilters as last loaded.
                if (AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("both") && showMyAgenda) {

                    loadLocationItems(true);
                    if (myAgendaFilterName == null)
                        updateLocationSelection(true);
                    refreshLocationFilter(true);
                } else {
                    loadLocationItems(false);
                    updateLocationSelection(false);
                }

                updateLocationView();

                break;
            case MEETINGS:
                Analytics.tracker.trackAction("switchviewtype", "launcher", launcherId, "meetings");
                break;
            case Topic:
                Analytics.tracker.trackAction("switchviewtype", "launcher", launcherId, "type");
                filterTypeText.setText(AppPrefs.getRawString("session_title_by_sessiongroup"));
                // The session group view builds its own chip list and starts with all groups
                // selected.
                setupTopicFilter(false);
                break;
            case Track:
                Analytics.tracker.trackAction("switchviewtype", "launcher", launcherId, "track");
                filterTypeText.setText(AppPrefs.getRawString("session_action_track"));
                if (AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("both") && showMyAgenda) {
                    loadTracks(true, showMyAgenda);
                    if (myAgendaFilterName == null) {
                        selectTrack(true);
                    }

                    loadTrackFilters(true, showMyAgenda);
                } else {
                    // loadFilterData loads all-sessions tracks, then My Agenda tracks; with the
                    // flag false neither copies a selection, and selectTrack(false) then sets both
                    // pairs to first entries.
                    loadFilterData(false);
                    selectTrack(false);
                }

                updateTrackView();

                break;


            case TimeLine:
                Analytics.tracker.trackAction("switchviewtype", "launcher", launcherId, "timeline");

                datesLayout.setVisibility(View.VISIBLE);
                timeLineFilterLayout.setVisibility(View.VISIBLE);
                datesLayout.setBackgroundColor(AppPrefs.getInt("navbarColor"));
                setupTimeline();
                break;
        }

        // Every switch ends by handing the new type and selection to the pages that already exist.
        notifyAdapter();
    }

    /**
     * Loads all-sessions tracks first, then My Agenda tracks, so the My Agenda step can compare
     * against a filterName set by the first.
     */
    private void loadFilterData(boolean isLoadIdisplay) {
        loadTrackFilters(isLoadIdisplay, showMyAgenda);
        loadTracks(isLoadIdisplay, showMyAgenda);
    }

    /**
     * Aligns the all-sessions pair with the My Agenda one: if locationFilters contains
     * myAgendaFilterId, both pairs name that location; otherwise, with isMyAgenda true, the first
     * all-sessions location is taken. With false nothing changes. API 24+ uses a stream; older
     * versions loop and also require showMyAgenda.
     */
    private void selectLocationFilter(boolean isMyAgenda) {

        DataRow locationItem = new DataRow();
        locationItem.put("locationname", myAgendaFilterName);
        locationItem.put("locationid", myAgendaFilterId);

        boolean equalName = false;
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.N) {
            if (isMyAgenda&&locationFilters.size()>0&& locationFilters.stream()
                    .filter(e -> hasMyAgendaLocation(e))
                    .findFirst().isPresent()) {
                equalName = true;

                filterName = locationItem.getOrDefault("locationname", "");
                selectedFilterId = locationItem.getOrDefault("locationid", "");
                filterNameText.setText(myAgendaFilterName);
            }
        } else {
            for (DataRow item : locationFilters) {
                if (isMyAgenda && showMyAgenda && item.getOrDefault("locationid", "").equalsIgnoreCase(myAgendaFilterId)) {
                    equalName = true;

                    filterName = item.getOrDefault("locationname", "");
                    selectedFilterId = item.getOrDefault("locationid", "");
                    filterNameText.setText(myAgendaFilterName);
                    break;
                }
            }
        }
        if (!equalName && isMyAgenda && locationFilters.size() > 0) {
            filterName = locationFilters.get(0).get("locationname");
            selectedFilterId = locationFilters.get(0).get("locationid");
        }

    }

    /**
     * Reverse of selectLocationFilter: if locationItems contains selectedFilterId, the My Agenda
     * pair is set to that location; otherwise myAgendaFilterName becomes null while
     * myAgendaFilterId keeps its earlier value, and callers read the null to pick a default.
     */
    private void selectLocationItem(boolean isMyAgenda) {

        DataRow locationItem = new DataRow();
        locationItem.put("locationname", filterName);
        locationItem.put("locationid", selectedFilterId);

        boolean equalName = false;
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.N) {

            if (locationItems.size()>0&& locationItems.stream()
                    .filter(e -> matchesSelectedLocation(e))
                    .findFirst().isPresent()) {
                myAgendaFilterName = locationItem.getOrDefault("locationname", "");
                myAgendaFilterId = locationItem.getOrDefault("locationid", "");
                filterNameText.setText(filterName);
                if (locationItems.size()>0&& locationItems.stream()
                        .filter(e -> isMyAgendaLocation(e))
                        .findFirst().isPresent()) {
                    equalName = true;
                }
            }
        } else {
            for (DataRow locationsDataRow : locationItems) {
                if (locationsDataRow.getOrDefault("locationid", "").equalsIgnoreCase(selectedFilterId)) {
                    myAgendaFilterName = locationsDataRow.getOrDefault("locationname", "");
                    myAgendaFilterId = locationsDataRow.getOrDefault("locationid", "");
                    filterNameText.setText(filterName);
                    if (locationsDataRow.getOrDefault("locationid", "").equalsIgnoreCase(myAgendaFilterId)) {
                        equalName = true;
                    }
                    break;
                }
            }
        }

        if (!equalName)
            myAgendaFilterName = null;
    }


    /**
     * Same load as the overload without a flag, followed by selectLocationItem, so each reload
     * also copies the current all-sessions location into the My Agenda pair or nulls the name.
     */
    private void loadLocationItems(boolean isLoadIdisplay) {
        String sql;
        String[] args;
        if (AgendaSettings.hasRemoteOnlyLauncher()) {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname, locations.sortorder from sessions JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  ==? " +
                    "AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'UNION Select DISTINCT TRIM(meetings.location) AS locationid, TRIM(meetings.location) AS locationname,Null AS sortorder from sessions meetings JOIN persprog ON persprog.sessionid == meetings.id " +
                    " AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==? WHERE meetings.eventid  ==? " +
                    "AND NULLIF(meetings.location, '') IS NOT NULL GROUP BY locationname COLLATE NOCASE ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";
            args = new String[]{String.valueOf(eventId), String.valueOf(LoginManager.getAttendeeId(getActivity())), String.valueOf(eventId)};
        } else {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid = locations.id WHERE sessions.eventid  ==? " +
                    "AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";
            args = new String[]{String.valueOf(eventId)};
        }
        Cursor cursor = AppDatabase.getDatabase().rawQuery(sql, args);
        ArrayList<DataRow> locations = new ArrayList<>();
        DataRow dataRow = new DataRow();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    locations.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        String sql1 = sql.replace("JOIN locations", "LEFT JOIN locations");
        sql1 = sql1.replace("NOT", "");
        sql1 = sql1.replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        Cursor cursor2 = AppDatabase.getDatabase().rawQuery(sql1, args);
        if (cursor2 != null) {
            if (cursor2.moveToNext()) {
                dataRow.values.put("locationname", AppPrefs.getRawString("session_label_location_not_defined"));
                dataRow.values.put("locationid", AppPrefs.getRawString("session_label_location_not_defined") + "id");
                locations.add(dataRow);
            }
            cursor2.close();
        }

        locationItems.clear();
        locationItems = locations;
        selectLocationItem(isLoadIdisplay);
    }

    /**
     * Returns the distinct session days for the date strip in query order. "both" with a
     * remote-only launcher adds confirmed meeting days, "myagenda" limits to the user's My Agenda
     * sessions, and "agenda" uses all sessions. Meeting rows are kept out of the session part and
     * zero placeholder dates are skipped.
     */
    private ArrayList<Calendar> loadCalendarDates() {
        // Today is formatted with the same "yyy-M-dd" pattern as each row below, month without a
        // leading zero, so both sides of the comparison share one form.
        String todayDate = new SimpleDateFormat("yyy-M-dd").format(new Date());
        ArrayList<Calendar> calendars = new ArrayList<>();
        String query = "";
        String[] args = null;
        if (AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("both") && AgendaSettings.hasRemoteOnlyLauncher()) {
            query = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where meeting='0' AND sessions.eventid= ? " +
                    "AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL  UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==? ORDER BY startdate,starttime \n";
            args = new String[]{String.valueOf(eventId), String.valueOf(LoginManager.getAttendeeId(getActivity()))};

        } else if (AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("myagenda") && AgendaSettings.hasRemoteOnlyLauncher()) {
            query = " Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid=? AND sessions.meeting='0' AND sessions.eventid= ? " +
                    "AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL  UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==? ORDER BY startdate,starttime \n";
            args = new String[]{String.valueOf(AgendaManager.getUserId()), String.valueOf(eventId), String.valueOf(LoginManager.getAttendeeId(getActivity()))};


        } else if (!AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("agenda") && !AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("both")) {

            if (AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("myagenda")) {
                query = " Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid=? AND sessions.meeting='0' AND sessions.eventid= ? " +
                        "AND sessions.startdate  NOT like '0000-00-00%'AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL";
                args = new String[]{String.valueOf(AgendaManager.getUserId()), String.valueOf(eventId)};
            }
            else query = "";
        } else {
            query = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where meeting='0' AND eventid= ? " +
                    "AND sessions.startdate  NOT like '0000-00-00%'AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL ORDER BY startdate,starttime  ";
            args = new String[]{String.valueOf(eventId)};
        }
        Cursor cursor;
        cursor = AppDatabase.getDatabase().rawQuery(query, args);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow dataRow = new DataRow(cursor);
                    // SQLite date() yields yyyy-MM-dd; the lenient "yyy-M-dd" parser reads it, and
                    // the re-formatted text is what is compared with today.
                    String datesFromCursor = dataRow.get("startdate");
                    SimpleDateFormat currentformat = new SimpleDateFormat("yyy-M-dd");
                    Date date;
                    try {
                        date = currentformat.parse(datesFromCursor);
                    } catch (ParseException e) {
                        AppConstants.Logger.error("AgendaFragment", "getSessionAndMeetingDates() : " + e.getMessage());
                        date = null;
                    }
                    String dateconverted = currentformat.format(date);
                    if (todayDate.equals(dateconverted)) {
                        hasToday = true;
                        todayCalendar = Calendar.getInstance();
                        todayCalendar.setTime(date);

                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Parsed days are midnight instants and Calendar.equals compares instant and
                    // calendar settings, so a day with several start times appears once.
                    if (!calendars.contains(cal)) {
                        calendars.add(cal);
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();

        }
        return calendars;

    }

    /**
     * Shows the date strip for the timeline and the session group list under it. With no dates
     * both bars are hidden and nothing else runs. The first call builds the calendar limited to
     * the first and last session days with those days marked; later calls reuse it and reselect.
     * The chosen day goes to selectedFilterId as yyyy-MM-dd.
     */
    private void setupTimeline() {
        LinkedHashMap<String, String> sessionsNamesMap = new LinkedHashMap<>();
        Calendar calendars[];
        ArrayList<Calendar> dates = loadCalendarDates();
        calendars = dates.toArray(new Calendar[dates.size()]);
        if (dates.size() == 0) {
            datesLayout.setVisibility(View.GONE);
            timeLineFilterLayout.setVisibility(View.GONE);
            return;
        }
        datesLayout.setVisibility(View.VISIBLE);
        timeLineFilterLayout.setVisibility(View.VISIBLE);
        datesLayout.setBackgroundColor(AppPrefs.getInt("navbarColor"));
        Calendar firstDate = dates.get(0);
        Calendar lastDate = dates.get(dates.size() - 1);

        Calendar finalDate;
        // Reused calendar: jump back to the first session day, then prefer today when today has
        // sessions.
        if (calendar != null) {
            monthYearText.setVisibility(View.VISIBLE);
            calendar.selectDate(firstDate, true);
            monthYearText.setText(DateFormat.format("MMMM yyyy", firstDate.getTime()).toString().toUpperCase());
            if (hasToday) {
                Calendar now = Calendar.getInstance();
                calendar.setTodaySelected(true);
                // Today overrides the first-date pick, and putValue clears the position that pages
                // receive with the next notify.
                selectedFilterId = DateFormat.format("yyyy-MM-dd", now.getTime()).toString();
                putValue("", "");
                finalDate = todayCalendar;
            } else {
                finalDate = firstDate;
            }
        } else if (hasToday) {
            finalDate = todayCalendar;
        } else {
            finalDate = firstDate;
        }

        // finalDate is today's session day when there is one, otherwise the first session day.
        monthYearText.setText(DateFormat.format("MMMM yyyy", finalDate.getTime()).toString().toUpperCase());
        selectedFilterId = DateFormat.format("yyyy-MM-dd", finalDate.getTime()).toString();

        if (calendar == null) {
            // Built once per view; its range and marked dates come from the session days loaded
            // above.
            calendar = new HorizontalCalendar.Builder(rootView3, calendarView.getId())
                    .setRange(firstDate, lastDate)
                    .setDaysPerWeek(7)
                    .useDefaults()
                    .setDayFormat("EEE").setDayNumberFormat("d").setWeekdayFormat("EEE")
                    .setShowWeekdayHeader(true)
                    .setHighlightToday(false)
                    .setColors(AppPrefs.getInt("navigationColor"), AppPrefs.getInt("navigationColor"))
                    .setSelectedColor(AppPrefs.getInt("navigationColor"))
                    .setTextColor(Color.WHITE)
                    .enableSelection()
                    .setSelectedDate(finalDate)
                    .setMarkedDates(calendars)
                    .setMarkerColor(Color.WHITE)
                    .build();

            monthYearText.setVisibility(View.VISIBLE);
            if (hasToday) {
                Calendar now = Calendar.getInstance();
                calendar.setTodaySelected(true);
                monthYearText.setText(DateFormat.format("MMMM yyyy", now.getTime()).toString().toUpperCase());
                selectedFilterId = DateFormat.format("yyyy-MM-dd", now.getTime()).toString();
                putValue("", "");
            }

            // Each tap stores the day, clears the stored position and notifies the pages so they
            // show that day.
            calendar.setOnDateSelectedListener(new DateSelectionListener() {
                @Override
                public void onDateSelected(Calendar date, int position) {
                    DateFormat.format("EEE, MMM d, yyyy", date).toString();
                    monthYearText.setText(DateFormat.format("MMMM yyyy", date).toString().toUpperCase());
                    selectedFilterId = DateFormat.format("yyyy-MM-dd", date).toString();
                    putValue("", "");
                    notifyAdapter();
                }

                @Override
                public void onCalendarReset() {
                }
            });
        }

        // Session groups used by this event, ordered by order_value then case-insensitive name.
        String query = "Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == ?  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ";

        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(eventId)});
        ArrayList<DataRow> types = new ArrayList<>();
        boolean isNotDefined = false;
        DataRow dataRow = new DataRow();

        if (cursor != null) {

            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);

                    // Groups with a blank name merge into one not-defined entry, which is appended
                    // after the named ones.
                    if (StringUtil.isBlankOrNull(row.get("name"))) {
                        isNotDefined = true;
                        dataRow.values.put("id", row.get("id"));
                        dataRow.values.put("name", AppPrefs.getRawString("session_label_sessiongroup_not_defined"));
                    } else {
                        sessionsNamesMap.put(row.get("id"), row.get("name"));
                        types.add(row);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (isNotDefined) {
                types.add(dataRow);
                sessionsNamesMap.put(dataRow.get("id"), dataRow.get("name"));
            } else {
                // With no unnamed group, logged-in users of a remote-only launcher still get a
                // not-defined entry without an id.
                if (LoginManager.isLoggedIn(getActivity()) && AgendaSettings.hasRemoteOnlyLauncher()) {
                    dataRow.values.put("name", AppPrefs.getRawString("session_label_sessiongroup_not_defined"));
                    sessionsNamesMap.put(dataRow.get("id"), dataRow.get("name"));
                    types.add(dataRow);
                }
            }
            // Without any group the filter label hides, but the date strip stays.
            if (types.size() == 0) {
                timeLineFilterLayout.setVisibility(View.GONE);
                return;
            }
            timeLineFilterLayout.setVisibility(View.VISIBLE);
            // All groups start selected; in timeline mode this writes the joined ids to filterName
            // without notifying the pages.
            onSelectionChanged(sessionsNamesMap, false);
            setupFilterRecycler();
            recyclerFilters.setAdapter(null);
            recyclerFilters.setAdapter(new TopicFilterAdapter(types, this, filterType));
            // A single group leaves nothing to filter, so the filter label is hidden.
            if (types.size() == 1) {
                timeLineFilterText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the event's session groups, ordered by numeric order_value then name, into a
     * horizontal chip list. Unnamed groups collapse into one not-defined entry as in
     * setupTimeline, and all groups start selected through onSelectionChanged. With no groups the
     * filter bar is hidden.
     */
    private void setupTopicFilter(boolean isLoadIdisplay) {
        ArrayList<DataRow> types;
        LinkedHashMap<String, String> sessionsNamesMap = new LinkedHashMap<>();
        String query = "Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == ?  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value+0 DESC,sessiongroups.name COLLATE NOCASE ASC ";

        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(eventId)});
        types = new ArrayList<>();
        boolean isNotDefined = false;
        DataRow dataRow = new DataRow();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    if (StringUtil.isBlankOrNull(row.get("name"))) {
                        isNotDefined = true;
                        dataRow.values.put("id", row.get("id"));
                        dataRow.values.put("name", AppPrefs.getRawString("session_label_sessiongroup_not_defined"));
                    } else {
                        sessionsNamesMap.put(row.get("id"), row.get("name"));
                        types.add(row);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (isNotDefined) {
                types.add(dataRow);
                sessionsNamesMap.put(dataRow.get("id"), dataRow.get("name"));
            } else {
                if (LoginManager.isLoggedIn(getActivity()) && AgendaSettings.hasRemoteOnlyLauncher()) {
                    types.add(dataRow);
                    dataRow.values.put("name", AppPrefs.getRawString("session_label_sessiongroup_not_defined"));
                    sessionsNamesMap.put(dataRow.get("id"), dataRow.get("name"));
                }
            }
            // Tested on the map, where the logged-in not-defined entry is stored under a null key
            // and still counts.
            if (sessionsNamesMap.size() == 0) {
                filterLayout.setVisibility(View.GONE);
                return;
            }
            filterLayout.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.VISIBLE);
            onSelectionChanged(sessionsNamesMap, isLoadIdisplay);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            recyclerFilters.setLayoutManager(linearLayoutManager);
            // Fixed light background and 15 px left padding for the chip row; clipToPadding false
            // lets chips scroll under that padding.
            recyclerFilters.setBackgroundColor(Color.parseColor("#F4F6F8"));
            recyclerFilters.setClipToPadding(false);
            recyclerFilters.setPadding(15, 0, 0, 0);
            recyclerFilters.setAdapter(null);
            recyclerFilters.setAdapter(new TopicFilterAdapter(types, this, filterType));
        }
    }

    /**
     * Builds trackItemsMyAgenda from tracks that have My Agenda sessions, ordered by numeric
     * sortorder then name, plus a gray not-defined entry. With isLoadIdisplay true it copies the
     * all-sessions track into the My Agenda pair when names match; otherwise it nulls
     * myAgendaFilterName. isMyAgenda only reaches the debug log.
     */
    private void loadTracks(boolean isLoadIdisplay, boolean isMyAgenda) {
        String query = "SELECT * FROM tracks where tracks.id IN (Select sessiontracks.trackid from sessiontracks JOIN  myagenda ON sessiontracks.sessionid= myagenda.sessionid) AND tracks.eventid == ? ORDER BY tracks.sortorder+0 DESC,tracks.name";
        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(eventId)});
        ArrayList<DataRow> tracks = new ArrayList<>();
        DataRow dataRow = new DataRow();
        boolean isTrackInvisible = false;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    tracks.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Any My Agenda session of this event without a track, and with real dates, adds the gray
        // not-defined entry.
        query = "Select * from sessions  JOIN myagenda ON sessions.id=myagenda.sessionid where  sessions.id NOT IN  (Select sessionid from sessiontracks where sessiontracks.eventid  ==? ) " +
                " AND sessions.eventid  ==? " +
                " AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'";
        cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(eventId), String.valueOf(eventId)});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                isTrackInvisible = true;
                dataRow.values.put("name", AppPrefs.getRawString("session_action_track_not_defined"));
                dataRow.values.put("color", "#EEEEEE");
            }
            cursor.close();
        }
        if (isTrackInvisible) {
            tracks.add(dataRow);
        } else {
            // Without such sessions, logged-in users of a remote-only launcher still get the
            // not-defined entry.
            if (LoginManager.isLoggedIn(getActivity()) && AgendaSettings.hasRemoteOnlyLauncher()) {
                dataRow.values.put("name", AppPrefs.getRawString("session_action_track_not_defined"));
                dataRow.values.put("color", "#EEEEEE");
                tracks.add(dataRow);

            }
        }
        trackItemsMyAgenda.clear();
        trackItemsMyAgenda = tracks;

        boolean isTrackExistInList = false;
        // Names are compared case-insensitively against filterName; when no track matches, or the
        // flag is false, myAgendaFilterName ends up null.
        for (DataRow track : tracks) {

            if (isLoadIdisplay && track.getOrDefault("name", "").equalsIgnoreCase(filterName)) {
                myAgendaFilterName = track.getOrDefault("name", "");
                myAgendaFilterId = track.getOrDefault("id", "");
                filterNameText.setText(filterName);
                AppConstants.Logger.debug("Selected Track ismyagenda ", isMyAgenda + " " + myAgendaFilterName + " REFRESH MYAGENDA");

                if (track.getOrDefault("name", "").equalsIgnoreCase(myAgendaFilterName)) {
                    isTrackExistInList = true;
                }


            }

        }

        if (!isTrackExistInList) {
            myAgendaFilterName = null;
            AppConstants.Logger.debug("Selected Track isTrackExistInList", "" + isTrackExistInList);
        }
    }

    /**
     * Builds trackItems from tracks used by top-level non-meeting sessions, plus a gray
     * not-defined entry when some non-meeting session of this event has no track. With both flags
     * true the all-sessions pair follows the My Agenda track if it is in the list; with
     * isLoadIdisplay true and no match, the first track is taken.
     */
    private void loadTrackFilters(boolean isLoadIdisplay, boolean isMyAgenda) {

        String query = "SELECT * FROM tracks where tracks.id IN (Select sessiontracks.trackid from sessiontracks JOIN  sessions ON sessiontracks.sessionid= sessions.id  AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND   sessions.meeting != '1' ) AND  tracks.eventid == ? ORDER BY tracks.sortorder+0 DESC,tracks.name";
        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(eventId)});
        ArrayList<DataRow> tracks = new ArrayList<>();
        DataRow dataRow = new DataRow();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    tracks.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        query = "Select * from sessions where  sessions.id NOT IN  (Select sessionid from sessiontracks where sessiontracks.eventid  ==? ) " +
                " AND sessions.eventid  ==?" +
                " AND   sessions.meeting != '1' " +
                " AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'";
        cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(eventId), String.valueOf(eventId)});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                dataRow.values.put("name", AppPrefs.getRawString("session_action_track_not_defined"));
                dataRow.values.put("color", "#EEEEEE");
                tracks.add(dataRow);
            }
            cursor.close();
        }
        trackItems.clear();
        trackItems = tracks;
        boolean isTrackExistInList = false;
        if (isLoadIdisplay&&isMyAgenda) {
            for (DataRow track : tracks) {
                if (track.getOrDefault("name", "").equalsIgnoreCase(myAgendaFilterName)) {
                    filterName = myAgendaFilterName;
                    selectedFilterId = myAgendaFilterId;
                    if(!isMyAgenda) {
                        filterNameText.setText(myAgendaFilterName);
                    }
                    AppConstants.Logger.debug("Selected Track ismyagenda ", isMyAgenda + " " + filterName + " REFRESH Agenda");
                    isTrackExistInList = true;

                }

            }

        }
        // Fallback only runs when reloading for display; with the flag false the all-sessions pair
        // keeps its value.
        if (!isTrackExistInList&&isLoadIdisplay&&trackItems.size()>0) {

            filterName = trackItems.get(0).get("name");
            selectedFilterId = trackItems.get(0).get("id");


        }
    }

    /**
     * Default picks: true sets only the My Agenda pair to the first My Agenda track; false sets
     * the all-sessions pair to the first track and the My Agenda pair to the first My Agenda
     * track. The label follows the visible page.
     */
    private void selectTrack(boolean isMyAgenda) {

        if (isMyAgenda) {
            if(trackItemsMyAgenda.size()>0) {
                myAgendaFilterName = trackItemsMyAgenda.get(0).get("name");
                myAgendaFilterId = trackItemsMyAgenda.get(0).get("id");
            }
            if (showMyAgenda)
                filterNameText.setText(myAgendaFilterName);

        } else {
            // No tracks at all hides the filter bar and leaves both pairs untouched.
            if (trackItems.size() == 0) {
                filterLayout.setVisibility(View.GONE);
                AppConstants.Logger.debug("Notify ", "Track blacnk");
                return;
            }
            filterLayout.setVisibility(View.VISIBLE);
            filterName = trackItems.get(0).get("name");
            selectedFilterId = trackItems.get(0).get("id");
            if(trackItemsMyAgenda.size()>0) {
                myAgendaFilterName = trackItemsMyAgenda.get(0).get("name");
                myAgendaFilterId = trackItemsMyAgenda.get(0).get("id");
            }
            if (showMyAgenda)
                filterNameText.setText(myAgendaFilterName);
            else
                filterNameText.setText(filterName);
        }

    }

    /**
     * Reloads locationFilters, then aligns the all-sessions pair to the My Agenda location; with
     * false only the list is reloaded.
     */
    private void refreshLocationFilter(boolean isLoadIdisplay) {
        loadLocationFilters();
        selectLocationFilter(isLoadIdisplay);
    }

    /**
     * Default picks: true sets only the My Agenda pair to its first location; false sets the
     * all-sessions pair to the first all-sessions location and the My Agenda pair to the first My
     * Agenda one. Empty lists leave the pair unchanged. The label follows the visible page.
     */
    private void updateLocationSelection(boolean isMyAgenda) {
        if (isMyAgenda) {
            if(locationItems.size()>0) {
                myAgendaFilterName = locationItems.get(0).get("locationname");
                myAgendaFilterId = locationItems.get(0).get("locationid");
            }
            if (showMyAgenda)
                filterNameText.setText(myAgendaFilterName);

        } else {
            if(locationFilters.size()>0) {
                filterName = locationFilters.get(0).get("locationname");
                selectedFilterId = locationFilters.get(0).get("locationid");
            }
            if(locationItems.size()>0) {
                myAgendaFilterName = locationItems.get(0).get("locationname");
                myAgendaFilterId = locationItems.get(0).get("locationid");
            }
            if (showMyAgenda)
                filterNameText.setText(myAgendaFilterName);
            else
                filterNameText.setText(filterName);
        }

    }

    /**
     * Called by a page: refresh() always lifts the spinner and touch block; loading true then
     * hides the spinner without the empty state, false hands the filter to the pages again.
     */
    @Override
    public void setLoading(boolean loading) {
        refresh();
        if (loading)
            hideProgress(false);

        else
            notifyAdapter();
    }

    /**
     * The month label stays visible only in the timeline view; the empty state is shown only on
     * request.
     */
    private void hideProgress(boolean shouldShowNoContenet) {
        progressBar.setVisibility(View.GONE);
        if (filterType != FilterType.TimeLine) {
            monthYearText.setVisibility(View.GONE);
        }
        if (shouldShowNoContenet) {
            noContentLayout.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Redraws the location bar for the visible page: label, hidden bar when that page's list is
     * empty, no dropdown with a single entry, otherwise a fresh FilterItemAdapter that marks the
     * page's selected id.
     */
    private void updateLocationView() {

        ArrayList<DataRow> locations = locationItems;
        ArrayList<DataRow> locationsAgenda = locationFilters;
        String value = "";

        if (showMyAgenda) {
            filterNameText.setText(myAgendaFilterName);
            value = myAgendaFilterId;
            filterLayout.setVisibility(View.VISIBLE);
            if (locations.size() == 0) {
                filterLayout.setVisibility(View.GONE);
                return;
            }
        } else {
            if (locationsAgenda.size() == 0) {
                filterLayout.setVisibility(View.GONE);
                return;
            }
            filterLayout.setVisibility(View.VISIBLE);
            filterNameText.setText(filterName);
            value = selectedFilterId;
        }
        locations = showMyAgenda ? locations : locationsAgenda;
        if (locations.size() == 1) {
            downArrow.setVisibility(View.GONE);
            recyclerFilters.setVisibility(View.GONE);
            recyclerFilters.setAdapter(null);
            return;
        }

        setupFilterRecycler();
        downArrow.setVisibility(View.VISIBLE);

        // An open list stays open with its overlay across the adapter swap below.
        if (filterListOpen) {
            recyclerFilters.setVisibility(View.VISIBLE);
            if (recyclerFilters.getAdapter() != null)
                recyclerFilters.getAdapter().notifyDataSetChanged();

            overlayView.setVisibility(View.VISIBLE);
        }
        recyclerFilters.setAdapter(null);
        recyclerFilters.setAdapter(new FilterItemAdapter(this, locations, filterType, value));
    }

    /**
     * Redraws the track bar for the visible page like updateLocationView, and also colors the
     * circle with the selected track's color. Matching is by name; the not-defined entry has no
     * id.
     */
    private void updateTrackView() {
        ArrayList<DataRow> tracks = trackItemsMyAgenda;
        ArrayList<DataRow> trackItemsRX = trackItems;
        if (showMyAgenda) {
            filterLayout.setVisibility(View.VISIBLE);
            filterNameText.setText(myAgendaFilterName);
            if (tracks.size() == 0) {
                filterLayout.setVisibility(View.GONE);
                return;
            }
        } else {
            filterLayout.setVisibility(View.VISIBLE);
            filterNameText.setText(filterName);
            if (trackItemsRX.size() == 0) {
                filterLayout.setVisibility(View.GONE);
                return;
            }
        }

        trackColorImage.setVisibility(View.VISIBLE);
        String value = showMyAgenda ? myAgendaFilterName : filterName;
        tracks = showMyAgenda ? tracks : trackItemsRX;
        AppConstants.Logger.debug("Selected Track ismyagenda ", showMyAgenda + " " + value);
        if(tracks.size()<1) {

            return;

        }

        if(tracks.size()>0) {

            // The circle takes the color of the first track whose name matches; every non-matching
            // track before it sets black, so no match leaves black. Color.parseColor throws
            // IllegalArgumentException on a string it cannot read.
            for (DataRow track : tracks) {

                if (track.getOrDefault("name", "").equalsIgnoreCase(value)) {
                    if (track.hasKey("color")) {
                        trackCircle.setColor(Color.parseColor(track.get("color")));

                    } else {
                        int black = ContextCompat.getColor(getActivity(), R.color.black);
                        trackCircle.setColor(black);
                    }
                    break;
                }else{
                    int black = ContextCompat.getColor(getActivity(), R.color.black);
                    trackCircle.setColor(black);
                }


            }
        }else{
            int black = ContextCompat.getColor(getActivity(), R.color.black);
            trackCircle.setColor(black);
        }
        // A single track leaves nothing to choose, so the arrow and dropdown are hidden.
        if (tracks.size() == 1) {
            downArrow.setVisibility(View.GONE);
            recyclerFilters.setVisibility(View.GONE);
            recyclerFilters.setAdapter(null);
            return;
        }

        setupFilterRecycler();
        downArrow.setVisibility(View.VISIBLE);

        if (filterListOpen) {
            recyclerFilters.setVisibility(View.VISIBLE);
            if (recyclerFilters.getAdapter() != null)
                recyclerFilters.getAdapter().notifyDataSetChanged();
            overlayView.setVisibility(View.VISIBLE);
        }
        recyclerFilters.setAdapter(null);
        recyclerFilters.setAdapter(new FilterItemAdapter(this, tracks, filterType, value));
    }

    /**
     * Shows the spinner and makes the whole window ignore touches until refresh() clears the flag,
     * so every reset needs a later refresh.
     */
    @Override
    public void reset() {
        progressBar.setVisibility(View.VISIBLE);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Hides the spinner and restores touch input on the window.
     */
    @Override
    public void refresh() {
        progressBar.setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * notifyDataSetChanged makes the ViewPager call getItemPosition for each live page;
     * FilterPagerAdapter uses that call to hand over the current filter. Pages are kept, not
     * recreated, because the default position result leaves them in place.
     */
    private void notifyAdapter() {
        viewPager.getAdapter().notifyDataSetChanged();
        AppConstants.Logger.debug("Notify View PAGER iSMYFragment ", showMyAgenda + "");
    }

    /**
     * Stores a position pair that the next notifyAdapter forwards as posx and posy; setupTimeline
     * passes empty strings to clear it.
     */
    @Override
    public void putValue(String X, String Y) {
        posX = X;
        posY = Y;
    }

    /**
     * Posts the reload to this thread's looper so it runs after the current callback. Location and
     * track lists are reloaded and both pairs realigned for the visible page before the pages are
     * notified; other filter types change nothing.
     */
    @Override
    public void setVisible(boolean shouldShow) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (filterType == FilterType.Location) {
                    if (showMyAgenda) {
                        loadLocationItems(true);
                        if (myAgendaFilterName == null) {
                            updateLocationSelection(true);

                        }
                        refreshLocationFilter(true);
                    } else {
                        refreshLocationFilter(false);
                        loadLocationItems(true);
                        if (myAgendaFilterName == null)
                            updateLocationSelection(true);
                    }

                    updateLocationView();
                }

                if (filterType == FilterType.Track) {
                    if (showMyAgenda) {

                        loadTracks(true, showMyAgenda);
                        if (myAgendaFilterName == null)
                            selectTrack(true);
                        loadTrackFilters(true, showMyAgenda);

                    } else {
                        loadTrackFilters(false, showMyAgenda);
                        loadTracks(true, showMyAgenda);
                        if (myAgendaFilterName == null)
                            selectTrack(true);

                    }
                    updateTrackView();
                }

                if (filterType == FilterType.Location || filterType == FilterType.Track) {
                    notifyAdapter();
                }
            }
        });
    }

    /**
     * Applies a pick from the dropdown to the visible page's pair, mirrors it into the other pair
     * when the same entry exists there, and notifies the pages. The overlay is hidden in every
     * case.
     */
    @Override
    public void onItemClick(DataRow row) {
        //Location Selection
        if (filterType == FilterType.Location) {
            filterListOpen = false;
            String name = row.get("locationname");
            String idd = row.get("locationid");
            if (showMyAgenda) {
                myAgendaFilterName = name;
                myAgendaFilterId = idd;
                filterNameText.setText(myAgendaFilterName);
                selectLocationFilter(true);
            } else {
                filterName = name;
                selectedFilterId = idd;
                filterNameText.setText(filterName);
                selectLocationItem(true);
            }
            notifyAdapter();
        } else {
            //Track Selection
            filterListOpen = false;
            String name = row.get("name");
            String idd = row.get("id");
            // Tapping the track already shown on the label changes nothing beyond closing the
            // overlay.
            if (!row.get("name").equalsIgnoreCase(this.filterNameText.getText().toString())) {

                // Picking the not-defined track clears filterName; on the all-sessions page it is
                // set again to that entry's name just below.
                if (row.get("name").equalsIgnoreCase(AppPrefs.getRawString("session_action_track_not_defined")))
                    filterName = "";

                trackColorImage.setVisibility(View.VISIBLE);
                if (row.hasKey("color")) {
                    trackCircle.setColor(Color.parseColor(row.get("color")));
                } else {
                    int black = ContextCompat.getColor(getActivity(), R.color.black);
                    trackCircle.setColor(black);

                }
                if (showMyAgenda) {
                    myAgendaFilterName = name;
                    myAgendaFilterId = idd;
                    filterNameText.setText(myAgendaFilterName);
                    // The other list is reloaded so its pair follows the new pick when the same
                    // track exists there.
                    loadTrackFilters(true, showMyAgenda);

                    AppConstants.Logger.debug("Selected Track ismyagenda ", showMyAgenda + " " + myAgendaFilterName + " ON CHANGE mFilterNameStringMyAgenda");
                } else {
                    filterName = name;
                    selectedFilterId = idd;
                    filterNameText.setText(filterName);
                    loadTracks(true, showMyAgenda);
                    AppConstants.Logger.debug("Selected Track ismyagenda ", showMyAgenda + " " + filterName + " ON CHANGE mFilterNameString");
                }
                notifyAdapter();
            }

        }
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Closing in timeline mode notifies the pages, since group toggles made in the list only
     * updated filterName.
     */
    private void hideFilterList() {
        if (filterListOpen) {
            filterListOpen = false;
            recyclerFilters.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            if (filterType == FilterType.TimeLine) notifyAdapter();
        }
    }

    /**
     * Opens or closes the dropdown. A list with exactly one entry does not open, except for
     * session groups, where one chip can still be toggled.
     */
    private void toggleFilterList() {
        if (filterListOpen) {
            filterListOpen = false;
            recyclerFilters.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            if (filterType == FilterType.TimeLine) notifyAdapter();
        } else {
            if (recyclerFilters.getAdapter() != null && recyclerFilters.getAdapter().getItemCount() == 1 && filterType != FilterType.Topic) {
                return;
            }
            filterListOpen = true;
            recyclerFilters.setVisibility(View.VISIBLE);
            if (recyclerFilters.getAdapter() != null) {
                recyclerFilters.getAdapter().notifyDataSetChanged();
                overlayView.setVisibility(View.VISIBLE);

            }
        }

    }

    @Override
    public void clear() {
        // Resets the strip to today in the event time zone when one is known, otherwise in the
        // device zone. The timeline calendar must exist, and the pages are not notified here.
        Calendar now = Calendar.getInstance();
        if (!StringUtil.isBlankOrNull(timeZoneId))
            now.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        calendar.setTodaySelected(true);
        selectedFilterId = DateFormat.format("yyyy-MM-dd", now.getTime()).toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sends the filter after returning from a child screen unless a result turned
        // refreshData off; the page view is tracked either way.
        if (refreshData)
            notifyAdapter();
        if (showMyAgenda) {
            Analytics.tracker.trackView("launcher", launcherId, "myagenda");
        } else {
            Analytics.tracker.trackView("launcher", launcherId, "agenda");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In two-page mode the bar title is the localized sessions title; otherwise the existing
        // title is re-parsed as HTML. Both paths need a TCActivity host with a support action bar,
        // and the second an existing title.
        String mode = AgendaSettings.getCurrentSettings().getDisplayType();
        if (mode == null) mode = "both";
        if (mode.equalsIgnoreCase("both")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(AppPrefs.getRawString("agenda_title_sessions")));
            } else {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(AppPrefs.getRawString("agenda_title_sessions"),Html.FROM_HTML_MODE_LEGACY));
            }

        } else {
            String title=((TCActivity) getActivity()).getSupportActionBar().getTitle().toString();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title));
            }else{
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title,Html.FROM_HTML_MODE_LEGACY));
            }


        }
    }


    @Override
    public void dismiss() {
        // Runs the default selection once, only when the active and configured initial types are
        // both Track or both Location; filterInitialized keeps later calls from resetting the
        // user's choice.
        FilterType value = AgendaSettings.getCurrentSettings().getInitialFilterType();
        if (filterType == FilterType.Track && value == FilterType.Track&&!filterInitialized) {
            filterInitialized = true;
            loadTracks(false, showMyAgenda);
            selectTrack(false);
            updateTrackView();
            notifyAdapter();
        }
        if (filterType == FilterType.Location && value == FilterType.Location&&!filterInitialized) {
            filterInitialized = true;
            loadLocationItems(false);
            updateLocationSelection(false);
            updateLocationView();
            notifyAdapter();
        }

    }
    @Override
    public void onClick(View v) {
        // The filter bar and timeline label toggle the list; a visible overlay tap closes it the
        // same way hideFilterList does.
        switch (v.getId()) {
            case R.id.linear_layout_Filter:
            case R.id.text_view_filter_time_line:
                toggleFilterList();
                break;
            case R.id.view_over:
                if (v.getVisibility() == View.VISIBLE) {
                    overlayView.setVisibility(View.GONE);
                    recyclerFilters.setVisibility(View.GONE);
                    filterListOpen = false;
                    if (filterType == FilterType.TimeLine) notifyAdapter();
                }
                break;
        }
    }

    @Override
    public void onSelectionChanged(LinkedHashMap<String, String> sessionsNamesMap, boolean isLoadIdisplay) {
        if (sessionsNamesMap == null)
            return;

        if (sessionsNamesMap.size() == 0)
            return;
        int position = 0;
        String names = "", ids = "";
        for (Map.Entry<String, String> entry : sessionsNamesMap.entrySet()) {
            String id = entry.getKey();
            String name = entry.getValue();
            if (sessionsNamesMap.size() > 1) {
                if (position != sessionsNamesMap.size() - 1) {
                    names = names + name + ",";
                    ids = ids + id + ",";
                } else {
                    names = names + name;
                    ids = ids + id;
                }
            } else {
                names = name;
                ids = id;
            }
            position++;
        }
        // In timeline mode filterName carries the ids, with the not-defined label appended when
        // that entry is selected and not yet present; the pages are not notified here.
        if (filterType == FilterType.TimeLine) {
            filterName = ids;

            if (names.contains(AppPrefs.getRawString("session_label_sessiongroup_not_defined"))) {
                if (StringUtil.isBlankOrNull(filterName)) {
                    filterName = filterName + AppPrefs.getRawString("session_label_sessiongroup_not_defined");
                }
                if (!filterName.contains(AppPrefs.getRawString("session_label_sessiongroup_not_defined"))) {
                    filterName = filterName + AppPrefs.getRawString("session_label_sessiongroup_not_defined");
                }
            }
        } else {

            // Elsewhere the joined names become the label and the ids the selection; pages are
            // notified only when the label changed and isLoadIdisplay is true.
            filterName = names;

            selectedFilterId = ids;
            if (!filterName.equalsIgnoreCase(this.filterNameText.getText().toString())) {
                filterNameText.setText(filterName);
                if (isLoadIdisplay)
                    notifyAdapter();
            }

        }


    }

    /**
     * Filter modes handed to pages and both filter adapters; showFilterDialog's ListItem ids reach
     * them through selectFilterByIndex.
     */
    enum FilterType {
        Day, Alpha, Location, Topic, Track, TimeLine, MEETINGS
    }

    /**
     * Builds the agenda pages and, on each notify, pushes the shared filter into them.
     * currentFragment is the page last built by getItem.
     */
    public class FilterPagerAdapter extends FragmentStatePagerAdapter {
        private int pageCount;
        private AgendaFragment currentFragment;

        /**
         * The page count is read from the enclosing fragment's displayType field, not from the
         * parameter; a null or unknown mode leaves it at 0 pages.
         */
        public FilterPagerAdapter(FragmentManager fm, String displayType) {
            super(fm);
            if (AgendaFragment2.this.displayType != null) {
                if (AgendaFragment2.this.displayType.equalsIgnoreCase("both")) {
                    pageCount = 2;
                } else if (AgendaFragment2.this.displayType.equalsIgnoreCase("myagenda")) {
                    pageCount = 1;
                } else if (AgendaFragment2.this.displayType.equalsIgnoreCase("agenda")) {
                    pageCount = 1;
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof AgendaFragment) {
                DataRow extras = new DataRow();
                if (filterType == FilterType.Location || FilterType.Track == filterType) {
                    if (((AgendaFragment) object).isMyAgendaOnly()) {
                        extras.values.put("filtername", myAgendaFilterName);
                        extras.values.put("filterid", myAgendaFilterId);
                    } else {
                        extras.values.put("filtername", filterName);
                        extras.values.put("filterid", selectedFilterId);
                    }
                } else {
                    extras.values.put("filtername", filterName);
                    extras.values.put("filterid", selectedFilterId);
                }
                extras.values.put("posx", posX);
                extras.values.put("posy", posY);
                ((AgendaFragment) object).setFilter(filterType, extras);
            }
            return super.getItemPosition(object);
        }

        private void setCurrentFragment(Fragment f) {
            currentFragment = (AgendaFragment) f;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * Returns the page last built by getItem, which may not be the page on screen; null before
         * any page is built.
         */
        public AgendaFragment getCurrentFragment() {
            return currentFragment;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is the all-sessions title and 1 the My Agenda title, both localized from
            // AppPrefs; other positions have no title.
            switch (position) {
                case 0:
                    AppDatabase.getFirstMatch("launchers", "moduletypeid =? AND eventid =?",
                            new String[]{"107", eventId}).get("title");
                    return AppPrefs.getRawString("agenda_title_sessions");
                case 1:
                    return AppPrefs.getRawString("agenda_title_myagenda");
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            if (pageCount == 1) {
                if (displayType.equalsIgnoreCase("myagenda")) {
                    Fragment activeFragment = createPageFragment(1);
                    setCurrentFragment(activeFragment);
                    return activeFragment;
                } else if (displayType.equalsIgnoreCase("agenda")) {
                    Fragment activeFragment = createPageFragment(0);
                    setCurrentFragment(activeFragment);
                    return activeFragment;
                } else return null;
            } else {
                Fragment activeFragment = createPageFragment(position);
                setCurrentFragment(activeFragment);
                return activeFragment;
            }
        }

    }

    /**
     * Sets isSecondTab for createFragment; positions other than 0 and 1 return null.
     */
    private Fragment createPageFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                isSecondTab = false;
                fragment = createFragment();
                break;
            case 1:
                isSecondTab = true;
                fragment = createFragment();
                break;
        }
        return fragment;
    }

    /**
     * Builds one page from the current shared filter: My Agenda pages get the My Agenda pair for
     * Location and Track and the all-sessions pair otherwise, and the all-sessions page also gets
     * speakerId. Every page has its title locked.
     */
    private Fragment createFragment() {
        com.melvovio.app.BaseFragment agendaFragment;
        DataRow agendaExtrasRow = new DataRow();

        if (isSecondTab) {
            String selectedFilterName, selectedFilterId;
            if (filterType == FilterType.Location || filterType == FilterType.Track) {
                selectedFilterName = myAgendaFilterName;
                selectedFilterId = myAgendaFilterId;
            } else {
                selectedFilterName = filterName;
                selectedFilterId = this.selectedFilterId;
            }
            agendaExtrasRow.values.put("filtername", selectedFilterName);
            agendaExtrasRow.values.put("filterid", selectedFilterId);
            agendaFragment = new AgendaFragment().newInstance(filterType, selectedFilterName, selectedFilterId, eventId, true, this, agendaExtrasRow, null, isPreviousChat, sourceType);
            agendaFragment.lockTitle();

        } else {
            agendaFragment = new AgendaFragment().newInstance(filterType, filterName, selectedFilterId, eventId, false, this, agendaExtrasRow, speakerId, isPreviousChat, sourceType);
            agendaFragment.lockTitle();

        }
        return agendaFragment;
    }
}
