/*
 * Lets a user pick what to ask a question about: a list of sessions from the local database, an
 * embedded SpeakerListFragment, or a "content unavailable" message when neither applies. onCreate
 * reads the event and module type from the arguments. onCreateView then builds one of four session
 * SQL queries from the module type and whether launcher "10" is present, and calls updateContent.
 * updateContent decides through hasQaSessions, hasQaSpeakers and, for module "106", the ratings
 * flags; it sets showSpeakerList, which showSelectedContent and onCreateOptionsMenu later read.
 * The session list, speaker list and no-content paths each lock the surrounding pager against
 * swiping.
 */
package app.askquestion;

import askquestion.SessionListAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import app.follow.SpeakerListFragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.CustomViewPager;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class AskAQuestionFragment  extends BaseFragment {

    private RecyclerView sessionsRecyclerView;
    private FrameLayout fragmentContainer;
    private SessionListAdapter sessionsAdapter;
    private TextView notAvailableText;
    private MenuItem searchItem;
    private View separatorLine;
    /**
     * SQL chosen in onCreateView; hasQaSessions and showSelectedContent both run it, so it must be
     * set before updateContent.
     */
    private String sessionsQuery;
    /**
     * Set only on the module "106" path, when both rating and review are off for sessions;
     * speakersDisabled is the same for speakers.
     */
    private boolean sessionsDisabled;
    private boolean speakersDisabled;
    /**
     * Chosen by updateContent; showSelectedContent swaps views on it, and onCreateOptionsMenu adds
     * the search box only while it is false.
     */
    private boolean showSpeakerList;
    private SpeakerListFragment speakerFragment;
    /**
     * Settings strings, compared with "0"; assigned only for module "106", whose updateContent
     * branch is their only reader.
     */
    private String sessionRatingsAllowed;
    private String sessionReviewsAllowed;
    private String speakerRatingsAllowed;
    private String speakerReviewsAllowed;
    private String eventId;
    private DataRow questionSettings;
    private String speakerId;
    private String speakerName;
    private String moduleTypeId;
    private DataRow ratingsSettings;
   /**
    * Reused for every load: cleared and refilled from the cursor, then handed to a fresh
    * SessionListAdapter.
    */
   private List<DataRow> sessions = new ArrayList<>();
    /**
     * Set only by newInstance, not carried in the argument bundle.
     */
    View placeholderView;

    CustomViewPager viewPager;
    /**
     * Binds the views the show* methods later toggle, so it must run before updateContent. It
     * draws each row divider as a 2x2 px rectangle in the "cellSeparator" colour.
     */
    private void setupViews(View t) {
        sessionsRecyclerView =
                t.findViewById(R.id.recycle_view_sessions_speaker);
        fragmentContainer =
                t.findViewById(R.id.frame_layout_session_list);
        separatorLine = t.findViewById(R.id.line);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        sessionsRecyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerDecoration =
                new DividerItemDecoration(sessionsRecyclerView.getContext(),
                        mLayoutManager.getOrientation());
        GradientDrawable dividerDrawable = new GradientDrawable();
        dividerDrawable.setSize(2,2);
        dividerDrawable.setShape(GradientDrawable.RECTANGLE);
        dividerDrawable.setColor(AppPrefs.getInt("cellSeparator"));
        dividerDecoration.setDrawable(dividerDrawable);
        sessionsRecyclerView.addItemDecoration(dividerDecoration);

        t.findViewById(R.id.line)
                .setBackgroundColor(AppPrefs.getInt("cellSeparator"));
        notAvailableText = t.findViewById(R.id.tv_content_not_available);
        ViewUtils.applyFont(notAvailableText);
        ViewUtils.setTextColorById(R.id.tv_content_not_available,AppPrefs.getInt("textcolor"), t);

    }


    /**
     * Treats the all-zero timestamp as "no date" and returns "". Otherwise it parses with
     * yyyy-MM-dd HH:mm:ss and prints MMM d in upper case, e.g. "2019-03-05 09:30:00" becomes "MAR
     * 5" in an English locale.
     */
    private String formatDate(String date){
        if(date.equalsIgnoreCase("0000-00-00 00:00:00")){
            return "";
        }
        return DateFormatter.formatParsedWithPattern(date,"yyyy-MM-dd HH:mm:ss","MMM d").toUpperCase();
    }
    /**
     * Speaker questions also need launcher "40"; hasQaSpeakers checks it only after finding at
     * least one eligible speaker.
     */
    private boolean isSpeakerQaEnabled(){
        return LauncherModules.hasLauncher("40");
    }
   /**
    * The bundle must carry "eventid" and "moduletypeid", which onCreate reads; the placeholder and
    * pager are stored straight on the instance.
    */
   public static    AskAQuestionFragment newInstance(Bundle bundle,View placeholderView,  PagerSlidingTabStrip tabStrip, CustomViewPager viewPager)
   {
       AskAQuestionFragment fragment = new AskAQuestionFragment();
       fragment.placeholderView = placeholderView;
       fragment.viewPager = viewPager;

       fragment.setArguments(bundle);
       return  fragment;

   }
    private void updateContent() {
        if(!LauncherModules.hasLauncher("107")){
            LauncherModules.hasLauncher("10");
        }
        // With nothing to ask about, show the unavailable message and stop before any list is
        // built.
        if(hasQaSpeakers()||hasQaSessions()){

        }
        else{
            showNoContent();
            return;
        }

        // Only one source available: show that one. If both exist, showSpeakerList keeps its
        // current value, which starts false, so sessions are shown.
        if(!hasQaSessions()){
            if(hasQaSpeakers()){
                showSpeakerFragment();
            }
        }else if(!hasQaSpeakers()){
            showSessionList();
        }

        // For module "106", ratings settings override the choice above, and the later call wins.
        // Example: session flags "0"/"0" and speaker flags "1"/"0" select the speaker list with
        // sessionsDisabled true.
        if("106".equals(moduleTypeId)){
            if(sessionRatingsAllowed.equalsIgnoreCase("0")&&sessionReviewsAllowed.equalsIgnoreCase("0")){
                showSpeakerFragment();
                sessionsDisabled = true;
            }
            if(speakerRatingsAllowed.equalsIgnoreCase("0")&&speakerReviewsAllowed.equalsIgnoreCase("0")){
                showSessionList();
                speakersDisabled = true;

            }
            // Both kinds switched off leaves nothing to rate, so the unavailable message replaces
            // any list.
            if(sessionsDisabled&&speakersDisabled){

                showNoContent();
                return;
            }
        }



        // Runs both database checks again before building the chosen view.
        if(hasQaSpeakers()||hasQaSessions()){

            showSelectedContent();
        }
    }
    /**
     * Selects the session list. It hides the placeholder and locks the pager, but builds no views;
     * showSelectedContent does that.
     */
    private void showSessionList() {
        showSpeakerList = false;
       LinearLayout.LayoutParams params =    new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        placeholderView.setVisibility(View.GONE);
        lockPager(this.viewPager);
    }
    /**
     * Acts on showSpeakerList. The speaker branch embeds a SpeakerListFragment under the tag
     * "speaker" in the frame layout and hides search. The session branch removes that tagged
     * fragment if present, runs sessionsQuery and rebuilds the adapter.
     */
    private void showSelectedContent() {

        Bundle bundle =new Bundle();
        bundle.putString("eventid",eventId);
        bundle.putBoolean("coming_from_askAQuestion",true);
        bundle.putString("moduletypeid",moduleTypeId);
        speakerFragment = new SpeakerListFragment();

        if(showSpeakerList){
            fragmentContainer.setVisibility(View.VISIBLE);
            sessionsRecyclerView.setVisibility(View.GONE);
            speakerFragment.enableEmbeddedMode();
            speakerFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_layout_session_list,speakerFragment,"speaker")
                    .commit();
            if (searchItem != null) { searchItem.setVisible(false);}

        }else{

            fragmentContainer.setVisibility(View.GONE);
            sessionsRecyclerView.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("speaker");
            if(frag!= null) {
               ft.remove(frag);
               ft.commit();
               ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }
               if (searchItem != null) { searchItem.setVisible(true);}

            // The cursor is closed in the finally block, even if formatting a row throws.
            Cursor c = AppDatabase.getDatabase().rawQuery(sessionsQuery,null);
            try {

            sessions.clear();
            // moveToNext before the do-while keeps the first row. The adapter is replaced only
            // when at least one row came back, so an empty result leaves the previous adapter in
            // place.
            if (c != null && c.moveToNext()) {
                do {

                    DataRow speaker = new DataRow(c);
                    String startdate = speaker.get("startdate");
                    // Replaces the raw date in the row with the display form from formatDate, e.g.
                    // "MAR 5", or "" for the all-zero value.
                    if(startdate!=null) {
                        String formattedDate = formatDate(startdate);
                        speaker.values.put("startdate",formattedDate);
                    }

                    String startTime = speaker.get("starttime");
                    String endTime = speaker.get("endtime");
                    if(startTime!=null){
                        // Times are rewritten with the pattern HH'h'mm, so 09:30 is shown as
                        // "09h30".
                        startTime =  DateFormatter.formatParsedEventDate(getContext(), startTime, "HH'h'mm");
                        speaker.values.put("starttime",startTime);
                    }
                    if(endTime!=null){
                        endTime =  DateFormatter.formatParsedEventDate(getContext(), endTime, "HH'h'mm");
                        speaker.values.put("endtime",endTime);
                    }
                    sessions.add(speaker);

                } while (c.moveToNext());
                // Detaches the old adapter before attaching one built from the refreshed list and
                // question settings.
                sessionsRecyclerView.setAdapter(null);
                sessionsAdapter =   new SessionListAdapter(sessions,this,questionSettings);
                sessionsAdapter.setListType(moduleTypeId);
                sessionsRecyclerView.setAdapter(sessionsAdapter);

            }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
    /**
     * Selects the embedded speaker list, hides the placeholder and locks the pager;
     * showSelectedContent creates the fragment.
     */
    private void showSpeakerFragment() {
        showSpeakerList = true;
        LinearLayout.LayoutParams params =    new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        placeholderView.setVisibility(View.GONE);
        lockPager(this.viewPager);
    }
    /**
     * True only if sessionsQuery returns at least one row and canAskQuestion allows it. The
     * finally block closes the cursor after the return value is computed. Each call runs the full
     * query again.
     */
    private boolean hasQaSessions() {
        Cursor c = AppDatabase.getDatabase().rawQuery(sessionsQuery,null);

        if(c!=null){
            try{
                return c.moveToNext()&&canAskQuestion();
            }finally{
                c.close();
            }
        }

        return false;
    }
    /**
     * For module "102", a "1" in disableaskaquestionforspeakers in questionsettings turns speaker
     * questions off. Otherwise it needs a speaker of this event with allowQandA = 1 and launcher
     * "40". The cursor is closed on both the found and not-found paths.
     */
    private boolean hasQaSpeakers() {
        boolean disableAskAQuestionForSpeakers;
        if("102".equals(moduleTypeId)  ){

            DataRow question = AppDatabase.getRowWhere( "questionsettings","eventid", eventId);
            disableAskAQuestionForSpeakers =   question.getOrDefault("disableaskaquestionforspeakers","0").equals("1");
            if(disableAskAQuestionForSpeakers){
                return   false;
            }

        }
        String sql = "SELECT * FROM speakers where eventid = "+ eventId+ " AND allowQandA = 1";

        Cursor c = AppDatabase.getDatabase().rawQuery(sql,null);

        if(c!=null){
            if(c.moveToNext()){
                c.close();
                return isSpeakerQaEnabled();
            }
            c.close();
        }
        return  false;
     }
    /**
     * Hides the placeholder, separator, speaker frame and session list, and shows the configured
     * "content unavailable" label.
     */
    private void showNoContent() {
        placeholderView.setVisibility(View.GONE);
        lockPager(viewPager);
        separatorLine.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.GONE);
        sessionsRecyclerView.setVisibility(View.GONE);
        notAvailableText.setVisibility(View.VISIBLE);
        notAvailableText.setText(AppPrefs.getRawString(Constants.labelContentUnavailable));

    }
    /**
     * The touch listener returns true, so every touch is consumed before the pager can react.
     * disableSwipe and setSwipeLocked also stop swiping through the pager's own flags.
     */
    private void lockPager(CustomViewPager viewPager) {
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewPager.disableSwipe();
        viewPager.setSwipeLocked(true);
    }
    /**
     * Sessions can take questions when either launcher "107" or launcher "10" is present.
     */
    private boolean canAskQuestion(){

            return LauncherModules.hasLauncher("107") || LauncherModules.hasLauncher("10");

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView builds its queries and adapter from these, before onActivityCreated runs
        eventId = getArguments().getString("eventid");
        moduleTypeId = getArguments().getString("moduletypeid", "");
        // Only modules other than "106" use question settings; they go to SessionListAdapter when
        // the list is built.
        if (!"106".equals(moduleTypeId)) questionSettings = AppDatabase.getRowWhere("questionsettings", "eventid", eventId);

        // Tracks the screen under a name built from the module type and "list".
        Analytics.trackScreen(this, Analytics.buildScreenName(moduleTypeId, "list", null));

    }

    /**
     * Reads the arguments again. For module "106" it records a launcher page view. Otherwise it
     * reloads question settings and, if a speakerid was passed, opens that speaker's detail screen
     * and finishes the host activity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Bundle b = getArguments();
        eventId  = b.getString("eventid");
        moduleTypeId = b.getString( "moduletypeid", "");
        if("106".equals(moduleTypeId)) {
            AnalyticsTracker.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
        }else{

            questionSettings = AppDatabase.getRowWhere("questionsettings","eventid", eventId);
            if(b.containsKey("speakerid")&&b.getString("speakerid" )!= null){

                speakerId = b.getString("speakerid");
                speakerName = b.getString("speakername");
                Intent extras = new Intent();
                extras.putExtra("speakerid", speakerId);
                extras.putExtra("eventid", eventId);
                extras.putExtra("speakername",speakerName);

                NavigationUtils.startWithTarget(getActivity(), extras, NavigationUtils.SPEAKER_DETAIL_CLASS,speakerName , NavigationUtils.NavigationTarget.Activity, false);
                getActivity().finish();

            }

        }
        // Without this call onCreateOptionsMenu is never invoked, and the search box never
        // appears.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs after onCreateView, so showSpeakerList already reflects updateContent's choice. Search
     * is added only for the session list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        if(!showSpeakerList){
            menuInflater.inflate(R.menu.menu_search, menu);
            searchItem = menu.findItem(R.id.search);
            searchItem.setTitle(AppPrefs.getRawString("general_label_search"));
            searchItem.setIcon(ViewUtils.tintDrawable(searchItem.getIcon(), AppPrefs.getInt("navigationColor")));
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView searchView = (SearchView) searchItem
                    .getActionView();
            searchItem.setVisible(true);
            // Filters on every keystroke and on submit. The adapter null check is needed because
            // the adapter exists only after at least one session row loaded. Returning true marks
            // the event handled.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (sessionsAdapter != null) {
                        sessionsAdapter.filter(query);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (sessionsAdapter != null) {
                        sessionsAdapter.filter(newText);
                    }

                    return true;
                }
            });}
        else {
            if (searchItem != null) { searchItem.setVisible(false);}


        }

    }

    /**
     * Builds sessionsQuery before updateContent, which depends on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View   t = inflater.inflate(R.layout.fragment_ask_a_question,
                null, false);
        setupViews(t);
        // Module "106" lists sessions allowing rating or review; other modules list sessions with
        // allowQandA = 1. With launcher "10" the location comes from the sessions columns; without
        // it, it is joined from the locations table.
        if("106".equals(moduleTypeId)){
            if(LauncherModules.hasLauncher("10")){
                // The speakernames subquery joins each session's speakers as "firstname name",
                // sorted case-insensitively by name then first name and separated by ", ".
                sessionsQuery = "SELECT distinct sessions.name,sessions.id, " +
                        "sessions.location, sessions.locationid," +
                        "sessions.allowsessionreview, " +
                        "sessions.allowSessionRating, " +
                        "sessions.starttime, sessions.endtime," +
                        "sessions.startdate,sessions.eventid,\n" +
                        " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n" +
                        "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n " +
                        "WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM (sessions LEFT JOIN persprog ON sessions.id = persprog.sessionid) \n Where sessions.meeting = 0 AND sessions.eventid="+(eventId )+" and (allowSessionRating = 1 OR allowsessionreview = 1 )  ORDER BY\n " +
                        "sessions.startdate COLLATE NOCASE, sessions.starttime, name\n ";

            }else{
                sessionsQuery = "SELECT distinct sessions.name,sessions.id, sessions.allowsessionreview, sessions.allowSessionRating, sessions.starttime, sessions.endtime, sessions.startdate, sessions.eventid, locations.name as location, locations.id as locationid, (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM sessions LEFT OUTER JOIN persprog ON sessions.id = persprog.sessionid LEFT OUTER  JOIN locations ON sessions.locationid=locations.id Where sessions.meeting = 0 AND sessions.eventid = "+(eventId )+" and (allowSessionRating = 1 OR allowsessionreview = 1 ) ORDER BY sessions.startdate COLLATE NOCASE, sessions.starttime, sessions.name";

            }

            // Missing settings default to "0", so an absent key counts as disabled in
            // updateContent.
            ratingsSettings = AppDatabase.getFirstRow("ratingsnreviewssettings");

            sessionRatingsAllowed = ratingsSettings.getOrDefault("allowsessionratings", "0");
            sessionReviewsAllowed = ratingsSettings.getOrDefault("allowsessionreviews", "0");
            speakerRatingsAllowed = ratingsSettings.getOrDefault("allowspeakerratings","0");
            speakerReviewsAllowed = ratingsSettings.getOrDefault("allowspeakerreviews","0");
        }else{

            if(LauncherModules.hasLauncher("10")){
                sessionsQuery = "SELECT  sessions.name,sessions.id, sessions.location, sessions.locationid," +
                        "sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n" +
                        " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n" +
                        "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames " +
                        "FROM sessions \n Where sessions.eventid="+(eventId )+" and sessions.meeting = 0 and sessions.allowQandA = 1  ORDER BY\n sessions.startdate COLLATE NOCASE,sessions.starttime,name\n ";
            }
            else{
                sessionsQuery = " SELECT  sessions.name,sessions.id,sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid, locations.name as location, locations.id as locationid, (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id Where sessions.eventid = "+(eventId )+" and sessions.meeting = 0 and sessions.allowQandA = 1  ORDER BY sessions.startdate COLLATE NOCASE,sessions.starttime, sessions.name";
            }
        }

        // Decides which view to show, now that the query and, for "106", the ratings flags are
        // set.
        updateContent();

        return t;
    }

    /**
     * Records a launcher page view on each resume whenever a launcherid argument exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle b = getArguments();
        if (b != null && b.containsKey("launcherid")) {
            AnalyticsTracker.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));

        }

    }
}
