/*
 * Shows an event agenda either as a grouped RecyclerView list (by day, letter, location, topic,
 * track, meetings or search) or as a horizontal timeline with one block of rows per location.
 * setFilter or onCreateView picks groupMode. updateQuery then builds the SQL text held in
 * sessionsQuery, myAgendaQuery and the search query fields. reloadData, requestAgenda and
 * loadAgenda start loaders, and onLoadFinished dispatches on the loader id: sync ids (100024,
 * 100025, 100027) trigger local query loads; query ids run groupSessions and buildListItems into
 * the adapter or the timeline; add and remove ids (100020, 100021) update ismyagenda on the shown
 * rows. drawTimeline must run before timeline sessions are placed, because it fills the hour text
 * fields they are measured from.
 */
package com.melvovio.app.modules.agenda;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaFragment2.FilterType;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.StatusLabel;
import com.melvovio.sisglobalforum20197935.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;
import loaders.AgendaLoader;
import meetings.HeaderItem;
import meetings.ItemActionListener;
import meetings.ItemsCallback;
import meetings.ListItem;
import meetings.PendingMeetingsFragment;
import meetings.SectionHeader;
import meetings.SessionItem;
import meetings.ToolbarActions;

/**
 * Class that creates UI for Agenda module
 */
@SuppressLint("ValidFragment")
public class AgendaFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Object>, ItemActionListener {
    /**
     * Set only through newInstance. When true the fragment reads myAgendaQuery and uses loader ids
     * 100025, 100026 and 100029 instead of the full-agenda ids 100024, 100019 and 100028; it also
     * enables pull-to-refresh and the meeting button.
     */
    private boolean myAgendaOnly;
    private String registeredLabel;
    /**
     * Filter row handed to the adapter on every create or update; replaced by setFilter.
     */
    private volatile DataRow sessionFilter;
    /**
     * Created on the first list result and reused afterwards through updateData, so the
     * RecyclerView keeps one adapter and one scroll listener.
     */
    private AgendaAdapter adapter;
    private Drawable locationIcon2;
    private Drawable speakerIcon2;
    /**
     * Toolbar hooks supplied by newInstance; several paths test it for null, but positionNowLine,
     * saveScrollPosition and the timeline branch of onLoadFinished call it directly.
     */
    private ToolbarActions callback;
    private Drawable speakerIcon;
    private RelativeLayout linearAgendaListing;
    private Drawable locationIcon;
    private Drawable meetingIcon;
    private int grayColor;
    private int dimNavbarColor;
    private LinearLayout timeLineLayout;
    private RelativeLayout MeetingRe;
    private LinearLayout locationLayout;
    private RelativeLayout rlNowView;
    private ProgressBar progressBar;
    private String speakerId;
    private SwipeRefreshLayout refreshLayout;
    private String notification;
    private boolean isSearch;
    private ProgressBar pbLoadingAddRemove;
    private MenuItem searchItem;
    private String searchQueryAll;
    private String searchQuery;
    private String eventTimeZone;
    private RelativeLayout pendingMeetingsRelativeLayout;
    private TextView pendingTextView;
    /**
     * Result of the last pending-meetings count query; it keeps its old value if the count cursor
     * is null.
     */
    private int pendingCount;
    private ImageView createMeeting;
    private TextView textViewNow;
    private LinearLayout linearLayoutNoContent;
    private HorizontalScrollView hsvTimeline;
    private LinearLayout viewCurrentTime;
    private String searchText;
    private int premiumBgColor;
    private int premiumTextColor;
    private int textColor;
    private Drawable starOutlineIcon;
    private Drawable starFilledIcon;
    private Drawable premiumStarIcon;
    private Drawable speakerIconPremium;
    private Drawable locationIconPremium;
    private String eventId;
    private int navbarColor;
    private RecyclerView recyclerView;
    private int timelineColor;
    private RecyclerViewFastScroller fastScroller;
    private String fullLabel;
    /**
     * Rebuilt on every groupSessions call and filled only in Alpha mode, where each entry records
     * the data index and letter of a new group for the fast scroller.
     */
    private List<SectionHeader> sections;
    /**
     * Current grouping. A null value with no search makes onCreateView and setFilter show the
     * empty state, or switch to MEETINGS for a personal agenda with a remote-only launcher.
     */
    private FilterType groupMode;
    private String closedLabel;
    private String filterName;
    private String filterId;
    private View rootView;
    private String registrationRequiredLabel;
    private List<ListItem> listItems;
    private ItemsCallback itemsListener;
    /**
     * SQL text for the full agenda built by updateQuery; null until a mode that sets it has run.
     */
    private String sessionsQuery = null;
    /**
     * SQL text for the personal agenda built by updateQuery; in most modes it is a union with the
     * meetings query when a remote-only launcher exists.
     */
    private String myAgendaQuery = null;
    /**
     * Hour texts use a dot between hour and minutes: queryStartHour sets firstHourText such as
     * "09.00", drawTimeline sets lastHourText such as "17.30", and currentTimeText is "HH.mm" in
     * the event time zone. onLoadFinished splits all three on the dot to get minutes of the day.
     */
    String firstHourText = "";
    String lastHourText = "";
    String currentTimeText = "";
    /**
     * One minute of timeline is minuteWidth pixels and every 15-minute tick adds separatorWidth,
     * so one hour spans minuteWidth * 60 + separatorWidth * 4; the same sum is used for positions,
     * widths and scroll offsets.
     */
    int minuteWidth = AgendaManager.dpToPx(5);
    int separatorWidth = AgendaManager.dpToPx(1);
    /**
     * Groups of the last timeline load in display order; its keys drive the location rows and its
     * emptiness chooses the empty state.
     */
    HashMap<String, List<DataRow>> groupedSessions = new HashMap<>();
    /**
     * Saved timeline scroll as strings so they can come from filter rows; they are parsed with
     * Integer.parseInt when restored and default to "5" and "1" when blank.
     */
    private String posX = "5";
    private String posY = "1";
    /**
     * Pixel position of the now line and the scroll offset toward it; 0 means not yet computed, so
     * positionNowLine keeps the first values and setFilter resets both when leaving the timeline.
     */
    private int nowLinePosition = 0;
    private int nowScrollOffset = 0;
    private int fullLabelColor = Color.rgb(231, 76, 60);
    /**
     * A text color of -1 is the int form of 0xFFFFFFFF, opaque white; each status label pairs a
     * text color with a fill color.
     */
    private int closedTextColor = -1;
    private int closedLabelColor = Color.rgb(231, 76, 60);
    private int registrationRequiredTextColor = -1;
    private int registrationRequiredLabelColor = Color.rgb(243, 156, 18);
    private int registeredTextColor = -1;
    private int registeredLabelColor = Color.rgb(46, 204, 113);
    /**
     * df2 reads the date part of database values and df3 writes the month-day-year form that
     * formatDate returns; both use the default locale and time zone.
     */
    private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat df3 = new SimpleDateFormat("MMM-d-yyyy");
    /**
     * Fixed pixel height of a session card in the timeline, also used for the meeting side line.
     */
    private int FirstSessionPosition;
    /**
     * List position that Day mode scrolls to after loading, or -1 when buildListItems found none.
     */
    private int firstSessionIndex;
    /**
     * Becomes true after the first automatic Day scroll so later reloads keep the user's position;
     * setFilter clears it when the filter type changes.
     */
    private boolean isFilterDayClick;
    /**
     * Kept so the old listener can be removed before a new one is added on API levels below 23,
     * where listeners stack on the ViewTreeObserver.
     */
    private ViewTreeObserver.OnScrollChangedListener timelineScrollListener;

    public AgendaFragment() {
        new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        // Card height of 125 dp converted to pixels once per fragment.
        FirstSessionPosition = AgendaManager.dpToPx(125);
        firstSessionIndex = -1;
        isFilterDayClick = false;
    }

    /**
     * Bind view with session data
     */
    private void bindSession(final SessionViewHolder holder, final DataRow session) {

        // A missing meeting value counts as "0", so any row that is not marked as a meeting is
        // drawn as a session with star, tags and track circles.
        if (session.getOrDefault("meeting", "0").equals("0")) {

            /*Displays session details from cursor*/
            holder.titleText.setText(session.get("name"));

            // A row counts as premium whenever its premium value is non-null; premium rows switch
            // text, icons and background to the premium colors.
            if (session.get("premium") != null) {
                holder.sessionLayout.setBackgroundColor(premiumBgColor);
                holder.titleText.setTextColor(premiumTextColor);
                holder.timeText.setTextColor(premiumTextColor);
                holder.locationText.setTextColor(premiumTextColor);
                holder.speakersText.setTextColor(premiumTextColor);
                holder.speakerImage.setImageDrawable(speakerIconPremium);
                holder.locationImage.setImageDrawable(locationIconPremium);

                // The extra line is only shown for premium rows that carry one; every other path
                // hides it.
                if (session.get("extraline") != null) {
                    holder.extraLineText.setVisibility(View.VISIBLE);
                    holder.extraLineText.setText(session.get("extraline"));
                    holder.extraLineText.setTextColor(premiumTextColor);
                } else {
                    holder.extraLineText.setVisibility(View.GONE);
                }

                // The star drawable follows the ismyagenda value at bind time, filled for "1" and
                // outline otherwise.
                if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                    holder.starImage.setImageDrawable(premiumStarIcon);
                    holder.starImage.setContentDescription("general_label_remove_agenda");
                } else {
                    holder.starImage.setImageDrawable(starOutlineIcon);
                    holder.starImage.setContentDescription("general_label_add_agenda");
                }
            } else {
                // Non-premium rows set every text and icon color explicitly, so a holder bound
                // earlier as premium does not keep premium colors.
                holder.extraLineText.setVisibility(View.GONE);
                holder.sessionLayout.setBackgroundColor(dimNavbarColor);
                holder.titleText.setTextColor(textColor);
                holder.extraLineText.setTextColor(textColor);
                holder.timeText.setTextColor(textColor);
                holder.locationText.setTextColor(textColor);
                holder.speakersText.setTextColor(textColor);
                holder.speakerImage.setImageDrawable(speakerIcon2);
                holder.locationImage.setImageDrawable(locationIcon2);

                if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                    holder.starImage.setImageDrawable(starFilledIcon);
                    holder.starImage.setContentDescription("general_label_remove_agenda");
                } else {
                    holder.starImage.setImageDrawable(starOutlineIcon);
                    holder.starImage.setContentDescription("general_label_add_agenda");
                }
            }

            /*Manage registration requirement functionality*/
            if (session.get("registrationrequired").equalsIgnoreCase("1")
                    && AgendaSettings.getCurrentSettings().isSessionRegistrationEnabled()
                    && !AgendaSettings.getCurrentSettings().isStoreLocally()) {
                // Status tags appear only for registration-required sessions when registration is
                // enabled on the server side (not store-locally) and the agenda is editable; a
                // read-only agenda hides them.
                if (!AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);

                    // The isRegistered flag is read from isfull. Worked case: isfull=1 and
                    // ismyagenda=1 give the full label followed by the registered label;
                    // isclosed=1 alone gives the closed label; all three at 0 give the
                    // registration-required label.
                    boolean isRegistered = session.get("isfull").equalsIgnoreCase("1");
                    boolean isClosed = session.get("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");

                    // Tags are cleared first because the dialogs rebind the same holder after a
                    // change, and adding without clearing would stack labels.
                    holder.tagContainer.removeAllViews();

                    if (isRegistered) {
                        holder.tagContainer.addView(new StatusLabel(getActivity(), fullLabel, -1, fullLabelColor));
                        if (isMyAgenda) {
                            holder.tagContainer.addView(new StatusLabel(getActivity(), registeredLabel, registeredTextColor,
                                    registeredLabelColor));
                        }
                    } else if (isClosed) {
                        holder.tagContainer.addView(new StatusLabel(getActivity(), closedLabel, closedTextColor, closedLabelColor));
                    } else if (isMyAgenda) {
                        holder.tagContainer.addView(new StatusLabel(getActivity(), registeredLabel, registeredTextColor,
                                registeredLabelColor));
                    } else if (!isClosed && !isRegistered && !isMyAgenda) {
                        holder.tagContainer.addView(new StatusLabel(getActivity(), registrationRequiredLabel,
                                registrationRequiredTextColor, registrationRequiredLabelColor));
                    } else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                    // When registration tags are shown the star is hidden, so membership in this
                    // case is shown by the tags only.
                    holder.starImage.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);

                // Without registration tags the star is shown unless the personal agenda is
                // read-only.
                if (AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {
                    holder.starImage.setVisibility(View.GONE);
                } else {
                    holder.starImage.setVisibility(View.VISIBLE);
                }
            }

            /*Adds or removes the session from my agenda based on user action*/
            final boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");
            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Times may be stored as "09:30" or "09h30"; replacing ":" with "h" gives
                    // "09h30" in both cases, and the part after h ("30") is passed with it to
                    // AgendaManager.convertTime to build the slot bounds for the conflict lookup.
                    String sessionDate = session.get("date");
                    String sessionStartTime = session.get("starttime");
                    String sessionEndTime = session.get("endtime");
                    String mStartTime = sessionStartTime.replace(":", "h");
                    String modifiedStartMin = mStartTime.split("h")[1];
                    String mEndTime = sessionEndTime.replace(":", "h");
                    String modifiedEndMin = mEndTime.split("h")[1];
                    String mSessionStartTime = AgendaManager.convertTime(mStartTime, modifiedStartMin);
                    String mSessionEndTime = AgendaManager.convertTime(mEndTime, modifiedEndMin);
                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    // Store-locally mode writes the personal agenda table directly through
                    // onSelected and onUpdated, with no network call and no login check.
                    if (AgendaSettings.getCurrentSettings().isStoreLocally()) {
                        if (AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {
                            Snackbar.make(view,
                                    AppPrefs.getLabel("agenda_info_msg_not_allow_to_perform_this_action"),
                                    Snackbar.LENGTH_LONG).show();
                        } else if (!isMyAgenda) {
                            // When parallel sessions are not allowed and the slot is taken, the
                            // user is asked to drop the sessions found there; confirming removes
                            // them and adds this session through showRemoveDialogForSession.
                            if (!AgendaSettings.getCurrentSettings().allowParallelSessions()
                                    && AgendaSettings.getCurrentSettings().hasSessionAt(sessionDate, mSessionStartTime,
                                    mSessionEndTime)) {
                                List<DataRow> sessions = AgendaSettings.getCurrentSettings()
                                        .getSessionsAt(sessionDate, mSessionStartTime, mSessionEndTime);
                                showRemoveDialogForSession(holder, sessions, true,
                                        AppPrefs.getLabel("persprog_alert_message_already_scheduled_session_delete_prev"),
                                        session);
                                return;
                            }
                            // The full check comes after the conflict check, so a full session
                            // that clashes still opens the replace dialog.
                            if (isFull) {
                                Snackbar.make(view, AppPrefs.getLabel("session_label_full"), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            // The row is marked as added before onSelected so the model matches
                            // the table write and the toolbar refresh that follows.
                            session.values.put("ismyagenda", "1");
                            onSelected(session);
                            // Stores the timeline scroll position so the next reload can restore
                            // it.
                            saveScrollPosition();
                        } else {
                            List<DataRow> sessions = new ArrayList<>();
                            sessions.add(session);
                            showRemoveDialog(holder, sessions, true, AppPrefs.getLabel("agenda_remove_alert_message"));
                            saveScrollPosition();
                        }
                    } else if (NetworkState.isOnline(getActivity())) {
                        if (AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {
                            Snackbar.make(view,
                                    AppPrefs.getLabel("agenda_info_msg_not_allow_to_perform_this_action"),
                                    Snackbar.LENGTH_LONG).show();
                        } else if (LoginManager.getLoggedInUser(getActivity()) != null
                                && LoginManager.getLoggedInUser(getActivity()).get("id") != null) {
                            if (!isMyAgenda) {
                                if (!AgendaSettings.getCurrentSettings().allowParallelSessions()
                                        && AgendaSettings.getCurrentSettings().hasSessionAt(sessionDate, mSessionStartTime,
                                        mSessionEndTime)) {
                                    List<DataRow> sessions = AgendaSettings.getCurrentSettings()
                                            .getSessionsAt(sessionDate, mSessionStartTime, mSessionEndTime);
                                    showRemoveDialogForSession(holder, sessions, false,
                                            AppPrefs.getLabel("persprog_alert_message_already_scheduled_session_delete_prev"),
                                            session);
                                    return;
                                }
                                if (isFull) {
                                    Snackbar.make(view, AppPrefs.getLabel("session_label_full"), Snackbar.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                // Marks the row, blocks touches with the progress bar and starts
                                // loader 100020 through onRemoved; onLoadFinished later applies
                                // the server's ismyagenda value to the matching row.
                                session.values.put("ismyagenda", "1");
                                showProgressBar();
                                onRemoved(session);
                                saveScrollPosition();
                            } else {
                                List<DataRow> sessions = new ArrayList<>();
                                sessions.add(session);
                                showRemoveDialog(holder, sessions, false,
                                        AppPrefs.getLabel("agenda_remove_alert_message"));
                                saveScrollPosition();
                            }
                        } else {
                            startLogin();
                        }
                    } else {
                        // Offline and not storing locally: the change is refused with a connection
                        // message.
                        Snackbar.make(view, AppPrefs.getLabel("general_alert_message_please_check_your_connection"), Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
            // Sessions show track circles instead of the meeting icon.
            holder.meetingImage.setVisibility(View.GONE);
            holder.circleContainer.setVisibility(View.VISIBLE);
        } else {
            /*Meetings are shown with their own colors and icons*/
            holder.titleText.setText(AppPrefs.getLabel("meeting_label_meeting") + ": " + session.get("name"));
            holder.extraLineText.setVisibility(View.GONE);
            // Builds a translucent navbar color: Integer.toHexString of an opaque ARGB such as
            // 0xFF2196F3 gives "ff2196f3", substring(2) drops the alpha to "2196f3", and "#1A" in
            // front sets about 10% opacity.
            holder.sessionLayout.setBackgroundColor(Color.parseColor("#1A"
                    + Integer.toHexString(AppPrefs.getColor("navbarColor")).substring(2)));
            holder.titleText.setTextColor(navbarColor);
            holder.extraLineText.setTextColor(textColor);
            holder.timeText.setTextColor(textColor);
            holder.locationText.setTextColor(textColor);
            holder.speakersText.setTextColor(textColor);
            holder.speakerImage.setImageDrawable(speakerIcon);
            holder.locationImage.setImageDrawable(locationIcon);
            holder.starImage.setVisibility(View.GONE);
            holder.tagContainer.setVisibility(View.GONE);
            holder.starImage.setVisibility(View.GONE);
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(meetingIcon);
            holder.circleContainer.setVisibility(View.GONE);
            holder.sideLine.getLayoutParams().height = FirstSessionPosition;
            holder.sideLine.setBackground(ViewUtils.createBackground(0x66CCCCCC));
            holder.sideLine.requestLayout();
        }

        // Times are formatted with a pattern that puts a literal h between hours and minutes, then
        // joined as start, dash, end and the event time zone abbreviation.
        String startTimeText = DateFormatter.formatParsedEventDate(getActivity(), session.getOrDefault("starttime", ""), "HH'h'mm");
        String endTimeText = DateFormatter.formatParsedEventDate(getActivity(), session.getOrDefault("endtime", ""), "HH'h'mm");
        holder.timeText.setText(StringUtil.joinWithSpace(startTimeText, "-", endTimeText, eventTimeZone));

        // Sessions read the location from locationname while meetings read it from location;
        // without a value the location row is hidden.
        if (session.getOrDefault("meeting", "0").equals("0")) {
            if (session.hasValue("locationname")) {
                holder.showLocation(session.get("locationname"));
            } else {
                holder.hideLocation();
            }
        } else if (session.hasValue("location")) {
            holder.showLocation(session.get("location"));
        } else {
            holder.hideLocation();
        }

        // The speaker row is shown only when speakernames is present.
        if (session.get("speakernames") != null) {
            holder.speakerRow.setVisibility(View.VISIBLE);
            holder.speakersText.setText(session.get("speakernames"));
        } else {
            holder.speakerRow.setVisibility(View.GONE);
        }

        // Both kinds of rows open the session detail screen; meetings pass isFromAgendaMeeting,
        // sessions pass their my-agenda flag and module flags.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.getOrDefault("meeting", "0").equals("1")) {
                    Intent intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    NavigationUtils.navigate(getActivity(), intent, NavigationUtils.SESSION_DETAIL,
                            AppPrefs.getLabel("session_title_detail"), NavigationUtils.NavigationTarget.Activity, true);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("myagenda", session.get("ismyagenda"));
                    intent.putExtra("isModuleAgenda", true);
                    NavigationUtils.navigate(getActivity(), intent, NavigationUtils.SESSION_DETAIL,
                            AppPrefs.getLabel("session_title_detail"), NavigationUtils.NavigationTarget.Activity, true);
                }
            }
        });

        // Measuring with an unspecified spec (mode 0, size 0) gives the natural height of the card
        // content, used below to size the side line.
        holder.sessionLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int sessionLayoutHeight = holder.sessionLayout.getMeasuredHeight();

        // trackscolor is a comma-separated list of color strings. Worked case: "#FF0000, #00FF00"
        // gives two entries; the second is trimmed before Color.parseColor, and a blank entry is
        // painted black.
        String trcksClr = session.get("trackscolor");

        String[] trksClr = null;
        if (trcksClr != null) {
            trksClr = trcksClr.split(",");
        }
        List<String> trackscolorList = new LinkedList<String>();
        if (trksClr != null && trksClr.length > 0) {
            trackscolorList = new LinkedList<String>(Arrays.asList(trksClr));
        }

        int trackSize = trackscolorList.size();
        if (trackSize > 0) {
            int blackColor = ContextCompat.getColor(getActivity(), R.color.black);
            // Up to five circles are shown; colors after the fifth are ignored.
            if (trackSize >= 5) {
                holder.track1Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(0)) ? blackColor : Color.parseColor(trackscolorList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(1)) ? blackColor : Color.parseColor(trackscolorList.get(1).trim()));
                holder.track3Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(2)) ? blackColor : Color.parseColor(trackscolorList.get(2).trim()));
                holder.track4Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(3)) ? blackColor : Color.parseColor(trackscolorList.get(3).trim()));
                holder.track5Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(4)) ? blackColor : Color.parseColor(trackscolorList.get(4).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.VISIBLE);
                holder.trackColor5Image.setVisibility(View.VISIBLE);
            } else if (trackSize == 4) {
                holder.track1Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(0)) ? blackColor : Color.parseColor(trackscolorList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(1)) ? blackColor : Color.parseColor(trackscolorList.get(1).trim()));
                holder.track3Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(2)) ? blackColor : Color.parseColor(trackscolorList.get(2).trim()));
                holder.track4Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(3)) ? blackColor : Color.parseColor(trackscolorList.get(3).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.VISIBLE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else if (trackSize == 3) {
                holder.track1Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(0)) ? blackColor : Color.parseColor(trackscolorList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(1)) ? blackColor : Color.parseColor(trackscolorList.get(1).trim()));
                holder.track3Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(2)) ? blackColor : Color.parseColor(trackscolorList.get(2).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else if (trackSize == 2) {
                holder.track1Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(0)) ? blackColor : Color.parseColor(trackscolorList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(1)) ? blackColor : Color.parseColor(trackscolorList.get(1).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else if (trackSize == 1) {
                holder.track1Circle.setColor(StringUtil.isBlankOrNull(trackscolorList.get(0)) ? blackColor : Color.parseColor(trackscolorList.get(0).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.GONE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else {
                holder.track1Circle.setColor(grayColor);
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.GONE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
            }
        } else {
            // With no track colors a single grey circle is shown.
            holder.track1Circle.setColor(grayColor);
            holder.trackColor1Image.setVisibility(View.VISIBLE);
            holder.trackColor2Image.setVisibility(View.GONE);
            holder.trackColor3Image.setVisibility(View.GONE);
            holder.trackColor4Image.setVisibility(View.GONE);
            holder.trackColor5Image.setVisibility(View.GONE);
        }

        // The border layer of the first circle is painted white on every bind.
        LayerDrawable bgDrawable1 = (LayerDrawable) holder.trackColor1Image.getDrawable();
        GradientDrawable shape5 = (GradientDrawable) bgDrawable1.findDrawableByLayerId(R.id.track_border_circle);
        shape5.setColor(ContextCompat.getColor(getActivity(), R.color.white));
        // The side line is made 30 px taller than the larger of the card and circle heights, while
        // the card itself is fixed to FirstSessionPosition.
        holder.circleContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int circleLayoutHeight = holder.circleContainer.getMeasuredHeight();
        sessionLayoutHeight = sessionLayoutHeight > circleLayoutHeight ? sessionLayoutHeight : circleLayoutHeight;
        holder.sessionLayout.getLayoutParams().height = FirstSessionPosition;
        holder.sideLine.getLayoutParams().height = sessionLayoutHeight + 30;
        holder.sideLine.requestLayout();
    }

    /**
     * Shows the NOW button
     */
    private void showNowMarker() {
        // Shows the floating NOW button used when the now line is off screen.
        rlNowView.setVisibility(View.VISIBLE);
        textViewNow.setVisibility(View.VISIBLE);
    }

    /**
     * Positions the current time line and scrolls the timeline towards it
     *
     * @param diff Minutes between the first hour of the timeline and now
     * @param hs   Current time line view
     */
    private void positionNowLine(int diff, LinearLayout hs) {
        // Pixel width of one hour, including its four 15-minute ticks.
        int scrollWidth = (minuteWidth * 60 + separatorWidth * 4);

        hs.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) hs.getLayoutParams();

        // Pixel offset of now from the first hour. Worked case: diff=135 minutes gives 135 *
        // minuteWidth + 9 * separatorWidth.
        int pos = minuteWidth * diff + separatorWidth * (diff / 15);

        // Only the first computed position is kept; the scroll listeners compare against this
        // cached value.
        if (nowLinePosition == 0) {
            nowLinePosition = pos;
        }
        // The top margin of 20 dp places the line below the hour scale.
        frameLayoutParams.setMargins(pos, AgendaManager.dpToPx(20), 0, 0);
        hs.setLayoutParams(frameLayoutParams);
        // Scrolling happens only when now is at least an hour after the first hour; the offset is
        // the now position minus one hour, leaving about an hour of timeline left of the line.
        // Worked case: diff=135 gives an offset of 135 * minuteWidth + 9 * separatorWidth minus
        // one hour width.
        if (diff >= 60) {
            if (nowScrollOffset == 0) {
                nowScrollOffset = diff * minuteWidth + (diff / 15) * separatorWidth - scrollWidth;
            }
            final int scrollTo = nowScrollOffset;
            // If the view is already scrolled past the target it is reset to 0 before the smooth
            // scroll.
            if (hsvTimeline.getScrollX() > scrollTo) {
                hsvTimeline.setScrollX(0);
            }
            // The scroll is posted so it runs after the newly added views are laid out; it jumps
            // to x=5 and then scrolls smoothly by the offset, then ends loading.
            hsvTimeline.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hsvTimeline.scrollTo(5, 0);
                    hsvTimeline.smoothScrollBy(scrollTo, 0);
                    hideProgressBar();
                    callback.refresh();
                }
            }, 10);
        } else {
            // Within the first hour the saved scroll position is restored instead.
            hideProgressBar();
            hsvTimeline.scrollTo(Integer.parseInt(posX), Integer.parseInt(posY));
        }
    }

    /**
     * Builds the list items from the grouped sessions. In the day view it also finds the position of
     * the first running or upcoming session.
     */
    private List<ListItem> buildListItems(HashMap<String, List<DataRow>> groups) {
        // The search for the first current or upcoming session only runs in Day mode and only
        // until the first automatic scroll has happened.
        boolean findCurrentSession = FilterType.Day == groupMode && !isFilterDayClick;
        SimpleDateFormat dayFormat;
        Date today;
        long currentTimeMillis;
        SimpleDateFormat dateTimeFormat;
        if (findCurrentSession) {
            firstSessionIndex = -1;
            currentTimeMillis = System.currentTimeMillis();
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                // Formatting and parsing the current date drops the time of day, giving today's
                // midnight for comparing session start days.
                today = dayFormat.parse(dayFormat.format(new Date()));
            } catch (ParseException e) {
                today = new Date();
            }
        } else {
            dayFormat = null;
            today = null;
            currentTimeMillis = -1L;
            dateTimeFormat = null;
        }
        List<ListItem> items = new ArrayList<>();
        int todayIndex = -1;
        // groupSessions returns a LinkedHashMap, so groups come in order of first appearance, or
        // sorted order for the timeline; each group adds a header followed by its sessions.
        for (String key : groups.keySet()) {
            HeaderItem header = new HeaderItem();
            header.setTitle(key);
            items.add(header);
            for (DataRow session : groups.get(key)) {
                SessionItem item = new SessionItem();
                item.setSession(session);
                items.add(item);
                // Only the first matching session is recorded; later sessions skip the date
                // parsing.
                if (findCurrentSession && -1 == firstSessionIndex) {
                    try {
                        long startTime = dateTimeFormat.parse(session.getOrDefault("startdate", "0000-00-00 00:00:00")).getTime();
                        long endTime = dateTimeFormat.parse(session.getOrDefault("enddate", "0000-00-00 00:00:00")).getTime();
                        // A session matches if it runs now or starts later. Placeholder dates of
                        // zeros parse to times before 1970, which are not positive, so those rows
                        // never match.
                        if (0L < startTime && 0L < endTime
                                && (startTime < currentTimeMillis && currentTimeMillis < endTime
                                || startTime > currentTimeMillis)) {
                            // The stored index is the item just before the matching session,
                            // either its header or the previous session. Worked case: items
                            // header, S1, S2 with S2 matching give index 1.
                            if (items.size() > 1) {
                                firstSessionIndex = items.size() - 2;
                            }
                        } else if (-1 == todayIndex && today.compareTo(dayFormat.parse(session.getOrDefault("startdate",
                                "0000-00-00 00:00:00"))) == 0) {
                            todayIndex = items.size() - 1;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // With no running or upcoming session, Day mode scrolls to the first session of today.
        if (findCurrentSession && -1 == firstSessionIndex && -1 != todayIndex) {
            firstSessionIndex = todayIndex;
        }
        return items;
    }

    /**
     * Load agenda from local db with the given query
     *
     * @param strQuery query to agenda
     * @param id       specify the loader id
     */
    private void loadAgenda(String strQuery, int id) {
        try {
            // Wraps the SQL text in a request and passes it to the loader through the bundle.
            AgendaRequestObject inputObject = new AgendaRequestObject(strQuery);
            AsyncInputOperations operation = new AsyncInputOperations(id, inputObject);
            Bundle b = new Bundle();
            b.putParcelable("agendaRequestObject", operation);
            // An existing loader is restarted because initLoader would reuse the old loader and
            // its old arguments; forceLoad starts loading in both cases. Any exception while doing
            // this is caught and dropped.
            if (LoaderManager.getInstance(this).getLoader(id) != null) {
                LoaderManager.getInstance(this).restartLoader(id, b, this).forceLoad();
                return;
            }
            LoaderManager.getInstance(this).initLoader(id, b, this).forceLoad();
        } catch (Exception Ex) {
        }
    }

    /**
     * Get event timezone from db and return the current time in it
     */
    private String currentTimeInZone() {
        // Reads the event's time zone; when it is blank the device zone is used. Worked case:
        // 14:05 local event time returns "14.05".
        String timeZone = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId())
                .get("timezone");
        SimpleDateFormat sdf = new SimpleDateFormat("HH.mm", Locale.ENGLISH);
        if (!StringUtil.isBlankOrNull(timeZone)) {
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * To get end time of the sessions of the selected day
     *
     * @param myagenda to check if it is for myagenda or agenda
     */
    private String queryEndTime(boolean myagenda) {
        String mQuery;
        // The first query only looks at sessions of the selected day that end at 00h00; for the
        // personal agenda it joins myagenda and, with a remote-only launcher, unions meetings of
        // that day.
        if (myagenda) {
            mQuery = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from sessions JOIN myagenda ON sessions.id=myagenda.sessionid where startdate LIKE '"
                    + filterId + "%'  AND sessions.eventid= '" + eventId + "' AND meeting=='0' AND endtime=='00h00'";
            String meetingDateQuery = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from meetings where startdate LIKE '"
                    + filterId + "%'  AND eventid= '" + eventId + "'";
            String mMeetingDateQuery = meetingDateQuery + "AND endtime=='00h00'";
            if (AgendaSettings.hasRemoteOnlyLauncher()) {
                mQuery = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from(" + mQuery + " Union "
                        + mMeetingDateQuery + " )";
            }
        } else {
            mQuery = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from sessions where startdate LIKE '"
                    + filterId + "%'  AND eventid= '" + eventId + "' AND meeting=='0' AND endtime=='00h00'";
        }
        boolean first = false;
        Cursor cursor = AppDatabase.getDatabase().rawQuery(mQuery, null);
        String date;
        String endTime;
        String enddate;
        if (cursor != null) {
            // The aggregate query returns one row; the loop keeps the values of the last row read.
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    endTime = row.get("endtime");
                    date = row.get("startdate");
                    enddate = row.get("enddate");
                } while (cursor.moveToNext());
                first = true;
            } else {
                enddate = "";
                endTime = "";
                date = "";
            }
            cursor.close();
        } else {
            enddate = "";
            endTime = "";
            date = "";
        }
        // used when the sessions of the day run past midnight
        String fullEndTime = "24h00";
        // When a session of the day ends at midnight and the row has a start date, the timeline
        // ends at 24h00.
        if (first && !StringUtil.isBlankOrNull(date)) {
            endTime = "24h00";
        } else {
            // Otherwise the same query runs again with the midnight condition removed, giving the
            // latest end time of the day.
            String allEndTimesQuery = mQuery.replaceAll("AND endtime=='00h00'", "");
            Cursor allEndTimesCursor = AppDatabase.getDatabase().rawQuery(allEndTimesQuery, null);
            if (allEndTimesCursor != null) {
                if (allEndTimesCursor.moveToNext()) {
                    do {
                        DataRow row = new DataRow(allEndTimesCursor);
                        endTime = row.get("endtime");
                        date = row.get("startdate");
                        enddate = row.get("enddate");
                    } while (allEndTimesCursor.moveToNext());
                }
                allEndTimesCursor.close();
            }
        }
        // A null end time is returned unchanged, which drawTimeline treats as no timeline.
        if (endTime == null) {
            return endTime;
        }

        // formatDate keeps only the date part, so start and end dates can be compared day to day.
        if (!StringUtil.isBlankOrNull(date)) {
            date = formatDate(date);
        }

        if (!StringUtil.isBlankOrNull(enddate)) {
            enddate = formatDate(enddate);
        }

        // If the latest session ends on the day it starts, its own end time is used; if it ends on
        // a later day, the timeline runs to 24h00.
        if (date.equalsIgnoreCase(enddate)) {
            fullEndTime = endTime;
        }
        return fullEndTime;
    }

    /**
     * Creates a new row of the timeline for one location
     *
     * @param session session data
     * @param top     margin of the row in dp
     */
    private RelativeLayout createTimeBlock(DataRow session, int top) {
        // The row's tag holds the list of sessions placed in it; findOrCreateRow reads and extends
        // that list.
        List<DataRow> la = new ArrayList<DataRow>();
        la.add(session);
        RelativeLayout relativeSlot = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams relativeSlotParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same dp margin is applied on all four sides of the row.
        relativeSlotParam.setMargins(AgendaManager.dpToPx(top), AgendaManager.dpToPx(top),
                AgendaManager.dpToPx(top), AgendaManager.dpToPx(top));
        relativeSlot.setLayoutParams(relativeSlotParam);
        relativeSlot.setTag(la);
        return relativeSlot;
    }

    /**
     * Finds a row of the location whose sessions don't overlap the given session, or creates a new one
     *
     * @param session session data
     * @param ll      layout holding the rows of the location
     * @param top     margin of a new row in dp
     */
    @SuppressWarnings("unchecked")
    private RelativeLayout findOrCreateRow(DataRow session, LinearLayout ll, int top) {
        // A location with no rows yet gets a new row holding this session.
        int childs = ll.getChildCount();
        if (childs <= 0) {
            RelativeLayout free = createTimeBlock(session, top);
            ll.addView(free);
            return free;
        }
        for (int r = 0; r < childs; r++) {
            RelativeLayout row = (RelativeLayout) ll.getChildAt(r);
            Object tag = row.getTag();

            // Rows are scanned in order and the session goes into the first row where it does not
            // overlap.
            if (tag != null && tag instanceof ArrayList) {
                ArrayList<DataRow> sessions = (ArrayList<DataRow>) tag;
                boolean overlapsRow = false;

                for (DataRow eventSession : sessions) {
                    String[] startTimeArray = eventSession.get("starttime").split("h");
                    String[] endTimeArray = eventSession.get("endtime").split("h");
                    // Sessions whose formatted start and end days differ are treated as running
                    // until 24h00, so no later session of that day shares their row.
                    String formattedStartDate = eventSession.getOrDefault("formattedStartDate", "");
                    String formattedEndDate = eventSession.getOrDefault("formattedEndDate", "");
                    if (!StringUtil.isBlankOrNull(formattedStartDate) && !StringUtil.isBlankOrNull(formattedEndDate)
                            && !formattedStartDate.equalsIgnoreCase(formattedEndDate)) {
                        endTimeArray[0] = "24"; // Set all day long events to prevent grouping
                        endTimeArray[1] = "00"; // Set all day long events to prevent grouping
                    }
                    // An end hour of "00" means midnight and becomes 24, so the end is 1440
                    // minutes, not 0.
                    if (endTimeArray[0].equalsIgnoreCase("00")) {
                        endTimeArray[0] = "24";
                    }
                    // Minutes of the day come from the hour part times 60 plus the first two
                    // digits after h.
                    int eventSessStart = Integer.parseInt(startTimeArray[0]) * 60 + Integer.parseInt(startTimeArray[1].substring(0, 2));
                    int eventSessEnd = Integer.parseInt(endTimeArray[0]) * 60 + Integer.parseInt(endTimeArray[1].substring(0, 2));

                    String[] evntStrtTime = session.get("starttime").split("h");
                    int sesStrtTime = Integer.parseInt(evntStrtTime[0]) * 60 + Integer.parseInt(evntStrtTime[1].substring(0, 2));

                    // Only the new session's start is tested against each placed session. Worked
                    // case: a placed 09h00 to 10h30 session spans 540 to 630; a new 10h00 start
                    // (600) overlaps, a new 10h30 start (630) fits.
                    if (eventSessStart <= sesStrtTime && eventSessEnd > sesStrtTime) {
                        // New session and session in time slot block overlap.
                        overlapsRow = true;
                        break;
                    }
                }
                if (!overlapsRow) {
                    // This time slot block is free for our new event
                    sessions.add(session);
                    return row;
                }
            }
        }
        // When every row overlaps, a new row is added under the others.
        RelativeLayout free = createTimeBlock(session, top);
        ll.addView(free);
        return free;
    }

    /**
     * Stores the horizontal and vertical scroll position of the timeline
     */
    private void saveScrollPosition() {
        // Stores both scroll values as strings and passes them to the toolbar callback.
        if (hsvTimeline != null) {
            posX = "" + hsvTimeline.getScrollX();
            String y = posY = "" + hsvTimeline.getScrollY();
            callback.putValue(posX, y);
        }
    }

    /**
     * Get start hour of the sessions of the selected day
     *
     * @param myagenda flag to check myagenda
     */
    private int queryStartHour(boolean myagenda) {
        String mQuery;
        // Asks for the earliest start time of the selected day, limited to the personal agenda
        // and, with a remote-only launcher, including that day's meetings.
        if (myagenda) {
            mQuery = "Select min(starttime) as starttime from sessions JOIN myagenda ON sessions.id = myagenda.sessionid where startdate LIKE '"
                    + filterId + "%'  AND sessions.eventid= '" + eventId + "'  AND meeting=='0'";
            String meetingsDateQuery = "Select min(starttime) as starttime from meetings where startdate LIKE '" + filterId
                    + "%'  AND eventid= '" + eventId + "'";
            if (AgendaSettings.hasRemoteOnlyLauncher()) {
                mQuery = "Select min(starttime) as starttime from(" + mQuery + " Union " + meetingsDateQuery + " )";
            }
        } else {
            mQuery = "Select min(starttime) as starttime from sessions where startdate LIKE '" + filterId
                    + "%'  AND eventid= '" + eventId + "'  AND meeting=='0'";
        }

        Cursor cursor = AppDatabase.getDatabase().rawQuery(mQuery, null);
        String startddate = "";
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    startddate = new DataRow(cursor).get("starttime");
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        int firsthour = 0;
        // Keeps the hour and drops the minutes. Worked case: "09h30" gives firstHourText "09.00"
        // and a first hour of 9; with no start time the result is 0 and firstHourText keeps its
        // earlier value.
        if (!StringUtil.isBlankOrNull(startddate)) {
            String[] firstHourArr = startddate.split("h");
            firstHourText = firstHourArr[0] + ".00";
            firsthour = Integer.parseInt(firstHourArr[0]);
        }
        return firsthour;
    }

    /**
     * Generic data group based on location, track, sessions or alphabetically
     *
     * @param data     list of sessions
     * @param backIcon type of group
     * @param topic    loader id
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, List<DataRow>> groupSessions(List<DataRow> data, FilterType backIcon, int topic) {
        // Sections are reset on each call and filled only in Alpha mode.
        sections = new ArrayList<>();
        LinkedHashMap<String, List<DataRow>> groupedSessions = new LinkedHashMap<>();
        for (int i = 0; i < data.size(); i++) {
            DataRow session = data.get(i);

            /*Sessions are grouped as per user input*/
            String grouper = "";
            // Modes outside the listed ones, including Alpha, group by name letter or into one
            // group; the listed modes group by location for the timeline or by date.
            if (backIcon != FilterType.Day && backIcon != FilterType.Location && backIcon != FilterType.Topic
                    && backIcon != FilterType.Track && backIcon != FilterType.TimeLine
                    && backIcon != FilterType.MEETINGS) {
                // Alpha groups use the uppercased first character; a digit maps to "#", and rows
                // with a blank name are left out of every group.
                if (backIcon == FilterType.Alpha) {
                    String name = session.get("name");
                    if (name != null && !name.trim().isEmpty()) {
                        String startSes = name.substring(0, 1).toUpperCase();
                        if (startSes.matches(".*\\d+.*")) {
                            startSes = "#";
                        }
                        if (groupedSessions.containsKey(startSes)) {
                            groupedSessions.get(startSes).add(session);
                        } else {
                            List<DataRow> r = new ArrayList<DataRow>();
                            r.add(session);
                            groupedSessions.put(startSes, r);
                            // A section records the index in the data list where a new letter
                            // begins and the letter itself.
                            sections.add(new SectionHeader(i, startSes, false));
                        }
                    }
                } else {
                    // Loader 100030 puts everything under the popular-sessions label; any other id
                    // uses one group with an empty title.
                    if (topic == 100030) {
                        grouper = AppPrefs.getLabel("agenda_label_popular_sessions");
                    }
                    if (groupedSessions.containsKey(grouper)) {
                        groupedSessions.get(grouper).add(session);
                    } else {
                        List<DataRow> sessions = new ArrayList<>();
                        sessions.add(session);
                        groupedSessions.put(grouper, sessions);
                    }
                }
            } else {
                // Timeline keys are the uppercased location name, with ",meet" for meetings or
                // ",locationid" for sessions, so two locations with the same name stay apart; the
                // text before the comma is what the row shows.
                if (backIcon == FilterType.TimeLine) {
                    if (session.getOrDefault("meeting", "0").equals("1")) {
                        if (session.hasValue("location")) {
                            grouper = session.get("location").toUpperCase() + ",meet";
                        }
                    } else if (session.hasValue("locationname") && session.hasValue("locationid")) {
                        grouper = session.getOrDefault("locationname", "").toUpperCase()
                                + "," + session.getOrDefault("locationid", "");
                    } else if (session.hasValue("location")) {
                        // A location id of "0" counts as no location and goes into the undefined
                        // group.
                        if (session.hasValue("locationid")
                                && session.getOrDefault("locationid", "1").equalsIgnoreCase("0")) {
                            grouper = AppPrefs.getLabel("session_label_location_not_defined");
                        } else {
                            grouper = session.get("location").toUpperCase();
                        }
                    } else {
                        grouper = AppPrefs.getLabel("session_label_location_not_defined");
                    }
                } else {
                    // Every non-timeline mode in this branch groups by the date value, using
                    // "00/00/0000" when it is missing.
                    grouper = session.getOrDefault("date", "00/00/0000");
                }
                if (groupedSessions.containsKey(grouper)) {
                    groupedSessions.get(grouper).add(session);
                } else {
                    List<DataRow> sessions = new ArrayList<>();
                    sessions.add(session);
                    groupedSessions.put(grouper, sessions);
                }
            }
        }

        // A TreeMap orders the location keys by string order; the undefined-location group is then
        // moved after all others.
        if (backIcon == FilterType.TimeLine) {
            // Locations are sorted by name, the undefined location goes last
            TreeMap<String, List<DataRow>> sortedGroupedSession = new TreeMap<>(groupedSessions);
            groupedSessions.clear();

            String undefined = AppPrefs.getLabel("session_label_location_not_defined");
            for (String key : sortedGroupedSession.keySet()) {
                if (key != null && !key.equals(undefined)) {
                    groupedSessions.put(key, sortedGroupedSession.get(key));
                }
            }
            if (sortedGroupedSession.containsKey(undefined)) {
                groupedSessions.put(undefined, sortedGroupedSession.get(undefined));
            }
        }
        return groupedSessions;
    }

    /**
     * Hides the NOW button
     */
    private void hideNowMarker() {
        rlNowView.setVisibility(View.GONE);
        textViewNow.setVisibility(View.GONE);
    }

    /**
     * Hide progress bar and make the window touchable again
     */
    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Clears the touch block set by showProgressBar even when there is no progress bar.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Creates the hour scale of the timeline
     */
    private void drawTimeline() {
        // Switches the screen to the timeline and hides the now line until onLoadFinished decides
        // whether to show it.
        linearLayoutNoContent.setVisibility(View.GONE);
        hsvTimeline.setVisibility(View.VISIBLE);
        linearAgendaListing.setVisibility(View.GONE);
        pendingMeetingsRelativeLayout.setVisibility(View.GONE);
        viewCurrentTime.setVisibility(View.GONE);

        // Both queries must run before the hour scale is drawn, since they set firstHourText and
        // the end time used for lastHourText.
        int start = queryStartHour(myAgendaOnly);
        String mEnd = queryEndTime(myAgendaOnly);

        currentTimeText = currentTimeInZone();

        LinearLayout lin_time = (LinearLayout) rootView.findViewById(R.id.ll_time);
        // The hour scale uses the navbar color at about 30% opacity, built the same way as the
        // meeting background.
        lin_time.setBackgroundColor(Color.parseColor("#4D" + Integer.toHexString(navbarColor).substring(2)));
        TextView textviewNowWithLine = (TextView) rootView.findViewById(R.id.text_view_now_with_line);
        textviewNowWithLine.setText(AppPrefs.getLabel("sessions_label_now").toUpperCase());
        viewCurrentTime.findViewById(R.id.view_now_line).setBackgroundColor(textColor);
        textviewNowWithLine.setTextColor(textColor);
        GradientDrawable shape41 = (GradientDrawable) viewCurrentTime.findViewById(R.id.view_now_point).getBackground();
        shape41.setColor(textColor);
        shape41.setStroke(0, 0);
        // Old ticks, rows and location labels are removed so a reload does not draw them twice.
        lin_time.removeAllViews();
        lin_time.setPadding(0, 0, 0, 0);

        if (timeLineLayout != null) {
            timeLineLayout.removeAllViews();
        }
        if (locationLayout != null) {
            locationLayout.removeAllViews();
        }
        lin_time.setPadding(AgendaManager.dpToPx(8), 0, 0, 0);

        int begin = Math.round(start);

        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        separatorParams.gravity = Gravity.BOTTOM;
        separatorParams.width = separatorWidth;
        separatorParams.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams fifteenParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fifteenParams.gravity = Gravity.BOTTOM;
        fifteenParams.width = separatorWidth;

        // Hour ticks are 28 dp tall, half-hour ticks 14 dp, quarter ticks 7 dp; the shorter ticks
        // carry a right margin of 15 minutes so each tick is followed by a quarter hour of space.
        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(separatorWidth, AgendaManager.dpToPx(28));
        horizontalParams.gravity = Gravity.BOTTOM;

        LinearLayout.LayoutParams horizontalParams2 = new LinearLayout.LayoutParams(separatorWidth, AgendaManager.dpToPx(14));
        horizontalParams2.gravity = Gravity.BOTTOM;
        horizontalParams2.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams horizontalParams3 = new LinearLayout.LayoutParams(separatorWidth, AgendaManager.dpToPx(7));
        horizontalParams3.gravity = Gravity.BOTTOM;
        horizontalParams3.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        int fin;
        int mins;
        // The end time sets the last hour drawn. Worked case: "17h30" gives fin 18 and mins 30,
        // "17h00" gives fin 17 and mins 0; lastHourText becomes "17.30" or "17.00".
        if (!StringUtil.isBlankOrNull(mEnd)) {
            String[] endHourArr = mEnd.split("h");
            if (!endHourArr[1].equalsIgnoreCase("00")) {
                fin = Integer.parseInt(endHourArr[0]) + 1;
                mins = Integer.parseInt(endHourArr[1]);
                lastHourText = endHourArr[0] + "." + endHourArr[1];
            } else {
                fin = Integer.parseInt(endHourArr[0]);
                lastHourText = endHourArr[0] + "." + endHourArr[1];
                mins = 0;
            }
        } else {
            fin = 0;
            mins = 0;
        }
        // With no end time nothing is drawn.
        if (fin <= 0) {
            return;
        }

        /*Drawing Horizontal lines with timeframe*/
        for (int i = begin; i < fin; i++) {

            View separator = new View(getActivity());
            separator.setBackgroundColor(navbarColor);
            separator.setLayoutParams(horizontalParams);
            lin_time.addView(separator);

            TextView tv = new TextView(getActivity());
            tv.setWidth(minuteWidth * 15);
            tv.setText(DateFormatter.formatParsedEventDate(getActivity(), i + ":00", "HH:mm"));
            tv.setTextColor(navbarColor);
            tv.setPadding(AgendaManager.dpToPx(4), 0, 0, 0);
            tv.setLayoutParams(layoutParams);
            tv.setTextSize(12);
            lin_time.addView(tv);

            // In the last hour only the quarter ticks up to the end minute are drawn. Worked case:
            // mins 30 draws :15 and :30 but not :45.
            if (mins == 0 || i + 1 < fin || (i + 1 == fin && 15 <= mins)) {
                View separatorWith15 = new View(getActivity());
                separatorWith15.setBackgroundColor(navbarColor);
                separatorWith15.setLayoutParams(horizontalParams3);
                lin_time.addView(separatorWith15);
            }

            if (mins == 0 || i + 1 < fin || (i + 1 == fin && 30 <= mins)) {
                View separatorWith30 = new View(getActivity());
                separatorWith30.setBackgroundColor(navbarColor);
                separatorWith30.setLayoutParams(horizontalParams2);
                lin_time.addView(separatorWith30);
            }

            if (mins == 0 || i + 1 < fin || (i + 1 == fin && 45 <= mins)) {
                View separatorWith45 = new View(getActivity());
                separatorWith45.setBackgroundColor(navbarColor);
                separatorWith45.setLayoutParams(horizontalParams3);
                lin_time.addView(separatorWith45);
            }
        }
    }

    /**
     * Bind views and set up their colors, texts and listeners
     */
    private void bindViews(View x) {
        recyclerView = (RecyclerView) x.findViewById(R.id.recycle_view_agenda_sessions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        fastScroller = (RecyclerViewFastScroller) x.findViewById(R.id.fast_scroller);
        progressBar = (ProgressBar) x.findViewById(R.id.pb_loading);
        pbLoadingAddRemove = (ProgressBar) x.findViewById(R.id.pb_loading_add_remove);
        linearAgendaListing = (RelativeLayout) x.findViewById(R.id.rel_agenda_list);
        // These views are looked up through rootView, which is the same view passed in from
        // onCreateView.
        timeLineLayout = (LinearLayout) rootView.findViewById(R.id.ll_time_layout);
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_location);
        refreshLayout = (SwipeRefreshLayout) x.findViewById(R.id.swipeRefreshLayout);
        pendingTextView = (TextView) x.findViewById(R.id.text_view_pending_meeting_count);
        pendingMeetingsRelativeLayout = (RelativeLayout) x.findViewById(R.id.rel_pending_meetings);
        createMeeting = (ImageView) x.findViewById(R.id.image_view_add_meetings);
        textViewNow = (TextView) x.findViewById(R.id.text_view_now);
        ImageView imageViewEmptyContent = (ImageView) x.findViewById(R.id.image_view_empty_content);
        linearLayoutNoContent = (LinearLayout) x.findViewById(R.id.linear_layout_no_content);
        TextView textViewOops = (TextView) x.findViewById(R.id.text_view_oops);
        TextView textViewEmptyContent = (TextView) x.findViewById(R.id.text_view_no_content_available);
        hsvTimeline = (HorizontalScrollView) rootView.findViewById(R.id.hsv_timeline);
        viewCurrentTime = (LinearLayout) rootView.findViewById(R.id.view_current_time);
        ViewUtils.applyFont(pendingTextView);
        ViewUtils.setTextColorById(R.id.text_view_pending_meeting_count, textColor, x);
        ViewUtils.setTextColorById(R.id.text_view_now, AppPrefs.getColor("navigationColor"), x);
        ViewUtils.applyFont(textViewOops);
        ViewUtils.applyFont(textViewEmptyContent);
        ViewUtils.setTextColorById(R.id.text_view_oops, textColor, x);
        ViewUtils.setTextColorById(R.id.text_view_no_content_available, textColor, x);
        pendingMeetingsRelativeLayout.setVisibility(View.GONE);
        textViewEmptyContent.setText(AppPrefs.getLabel("empty_label_nothing_found"));
        textViewOops.setText(AppPrefs.getLabel("empty_label_oops"));

        /*Finding and setting up background for the round buttons*/
        MeetingRe = (RelativeLayout) x.findViewById(R.id.rel_oval_meeting);
        createMeeting.setContentDescription(AppPrefs.getLabel("meetingrequest_action_create"));
        rlNowView = (RelativeLayout) x.findViewById(R.id.rel_oval_now);
        rlNowView.setContentDescription(AppPrefs.getLabel("sessions_label_now"));
        // cardDrawable is shared by the meeting and NOW backgrounds, while the create-meeting icon
        // gets its own oval.
        ShapeDrawable cardDrawable = new ShapeDrawable(new OvalShape());
        cardDrawable.getPaint().setColor(navbarColor);
        ShapeDrawable bottomcard = new ShapeDrawable(new OvalShape());
        bottomcard.getPaint().setColor(navbarColor);
        // With a white navbar the meeting icon is tinted with the navigation color; otherwise the
        // plain resource is used.
        if (navbarColor == Color.WHITE) {
            createMeeting.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_create_meeting, AppPrefs.getColor("navigationColor")));
        } else {
            createMeeting.setImageResource(R.drawable.icon_create_meeting);
        }
        createMeeting.setBackground(bottomcard);
        MeetingRe.setBackground(cardDrawable);
        rlNowView.setBackground(cardDrawable);
        textViewNow.setText(AppPrefs.getLabel("sessions_label_now"));
        textViewNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The NOW button hands control to the toolbar callback's clear action.
                callback.clear();
            }
        });

        /*Based on agenda status visibility of the views are changed*/
        if (!myAgendaOnly) {
            MeetingRe.setVisibility(View.GONE);
            createMeeting.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        } else {
            if (AgendaSettings.hasRemoteOnlyLauncher()) {
                MeetingRe.setVisibility(View.VISIBLE);
                createMeeting.setVisibility(View.VISIBLE);
            } else {
                MeetingRe.setVisibility(View.GONE);
                createMeeting.setVisibility(View.GONE);
            }
            refreshLayout.setEnabled(true);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts a server sync (100024 or 100025) without the progress bar; its
                // result then loads the local query in onLoadFinished.
                if (NetworkState.isOnline(getActivity())) {
                    if (!myAgendaOnly) {
                        requestAgenda(false, 100024);
                    } else {
                        requestAgenda(false, 100025);
                    }
                } else {
                    refreshLayout.setRefreshing(false);
                    Snackbar.make(rootView, AppPrefs.getLabel("general_alert_message_please_check_your_connection"), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        createMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a meeting needs a logged-in user; otherwise the login flow starts.
                if (isUserLoggedIn()) {
                    Intent intent = new Intent();
                    intent.putExtra("eventid", eventId);
                    NavigationUtils.navigate(getActivity(), intent, NavigationUtils.MEETING_REQUEST,
                            LauncherModules.getLauncherTitle("95", eventId), NavigationUtils.NavigationTarget.Activity, false);
                } else {
                    startLogin();
                }
            }
        });
    }

    /**
     * Checks whether a session of the current day is running now
     */
    private boolean hasSessionNow() {
        // Today's date in month-day-year form, compared below with each row's start date.
        String date = formatDate(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));
        String mQuery;
        // Lists distinct start and end times of the sessions, skipping zero placeholder dates; the
        // personal agenda joins myagenda by user id and, with a remote-only launcher, adds
        // confirmed meetings of the logged-in attendee.
        if (myAgendaOnly) {
            if (AgendaSettings.hasRemoteOnlyLauncher()) {
                mQuery = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid='" + AgendaManager.getUserId() + "' AND sessions.meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate NOT like '0000-00-00%' AND sessions.enddate NOT like '0000-00-00%' " +
                        "  UNION Select distinct date(startdate) as startdate,starttime,endtime,enddate from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==" + "'" + LoginManager.getAttendeeId(getActivity()) + "' ORDER BY startdate,starttime \n";
            } else {
                mQuery = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid='" + AgendaManager.getUserId() + "' AND sessions.meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  ";
            }
        } else {
            mQuery = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions where meeting='0' AND eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  ORDER BY startdate,starttime ";
        }

        if (StringUtil.isBlankOrNull(mQuery)) {
            return false;
        }

        boolean hasSession = false;
        Cursor cursor = AppDatabase.getDatabase().rawQuery(mQuery, null);
        if (cursor != null) {
            // The current event time such as "14.05" is split on the dot for hours and minutes.
            String[] zonetimeArr = currentTimeInZone().split("\\.");
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    String startddate = row.get("startdate");
                    String strtTime = row.get("starttime");
                    String ednTime = row.get("endtime");
                    String mEndDate = row.get("enddate");

                    if (!StringUtil.isBlankOrNull(startddate)) {
                        startddate = formatDate(startddate);
                    }
                    if (!StringUtil.isBlankOrNull(mEndDate)) {
                        mEndDate = formatDate(mEndDate);
                    }
                    // Only rows starting today are checked; a row ending on a later day runs until
                    // 24h00.
                    if (date.equals(startddate)) {
                        String[] time = strtTime.split("h");
                        String[] time2 = ednTime.split("h");
                        int time_current = Integer.parseInt(zonetimeArr[0]) * 60 + Integer.parseInt(zonetimeArr[1].substring(0, 2));
                        if (!startddate.equalsIgnoreCase(mEndDate)) {
                            time2[0] = "24"; // Set all day long events to prevent grouping
                            time2[1] = "00"; // Set all day long events to prevent grouping
                        }
                        int sessionStrtTime = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1].substring(0, 2));
                        int sessionEndTime = Integer.parseInt(time2[0]) * 60 + Integer.parseInt(time2[1].substring(0, 2));
                        // Strict bounds: a session is running only after its start minute and
                        // before its end minute. Worked case: 14.05 is minute 845, inside a 14h00
                        // to 15h00 session (840 to 900).
                        if (time_current > sessionStrtTime && time_current < sessionEndTime) {
                            hasSession = true;
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return hasSession;
    }

    /**
     * Checking for user login
     */
    private boolean isUserLoggedIn() {
        return LoginManager.isLoggedIn(getContext());
    }

    /**
     * Shows progress bar and blocks touches while loading
     */
    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // FLAG_NOT_TOUCHABLE blocks all touches on the window until hideProgressBar clears it.
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Builds the session queries for the selected filter
     */
    private void updateQuery() {
        linearLayoutNoContent.setVisibility(View.GONE);
        // Agenda settings are requested before the queries are rebuilt.
        fetchAgendaSettings();
        if (isSearch) {
            // Recent session ids are turned into a quoted IN list. Worked case: "a,b,c" becomes
            // "'a','b','c'".
            String popularSessionIds = AgendaManager.getRecentAgenda();
            StringBuilder modifiedString = new StringBuilder();
            if (popularSessionIds.contains(",")) {
                modifiedString.append("'" + popularSessionIds.replaceAll(",", "','") + "'");
            } else {
                modifiedString.append("'" + popularSessionIds + "'");
            }
            searchQueryAll = AgendaManager.buildSessionsQuery() + " AND sessions.id IN (" + modifiedString + ") ORDER BY  sessions.name COLLATE NOCASE";
            // Removing the parent condition lets child sessions appear in the popular list.
            searchQueryAll = searchQueryAll.replace("AND (sessions.parentid = 0 OR sessions.parentid IS NULL)", "");
            if (AgendaSettings.getCurrentSettings().getDisplayType().equalsIgnoreCase("both")) {
                if (AgendaSettings.hasRemoteOnlyLauncher()) {
                    // The search query is a template; reloadData and the search listeners replace
                    // each "word" in it with the escaped search text.
                    searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause
                            + " UNION " + AgendaManager.buildMeetingsQuery() + AgendaManager.meetingSearchClause;
                } else {
                    searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause;
                }
            } else {
                searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause;
            }
            // Search mode does not build the grouping queries.
            return;
        }
        switch (groupMode) {
            case Day:
                // Day mode without a chat, check-in or speaker notification lists top-level
                // sessions ordered by date, time and name.
                if (!AgendaManager.chatType.equalsIgnoreCase(notification)
                        && !AgendaManager.checkinType.equalsIgnoreCase(notification)
                        && !AgendaManager.speakerType.equalsIgnoreCase(notification)) {
                    sessionsQuery = AgendaManager.buildSessionsQuery()
                            + " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                } else if (searchText != null) {
                    searchSessions(searchText);
                } else {
                    String sessionsWithChildren = AgendaManager.buildSessionsQuery()
                            .replace("AND (sessions.parentid = 0 OR sessions.parentid IS NULL)", "");
                    // Commas on both sides make the LIKE match whole ids. Worked case: speakerids
                    // "3,12" becomes ",3,12," which matches "%,12,%" but not "%,2,%".
                    if (speakerId != null) {
                        sessionsQuery = sessionsWithChildren + "  AND (',' || speakerids || ',') LIKE '%," + speakerId
                                + ",%' ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                    } else {
                        sessionsQuery = sessionsWithChildren
                                + " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                    }
                }
                if (AgendaSettings.hasRemoteOnlyLauncher()) {
                    myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " UNION " + AgendaManager.buildMeetingsQuery()
                            + "ORDER BY  stdate asc, starttime, endtime, name COLLATE NOCASE";
                } else {
                    myAgendaQuery = AgendaManager.buildMyAgendaQuery()
                            + " ORDER BY  stdate asc, starttime, endtime, name COLLATE NOCASE";
                }
                break;
            case Alpha:
                sessionsQuery = AgendaManager.buildSessionsQuery() + " GROUP BY sessions.id ORDER BY sessions.name COLLATE NOCASE";
                if (AgendaSettings.hasRemoteOnlyLauncher()) {
                    myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " GROUP BY sessions.id UNION "
                            + AgendaManager.buildMeetingsQuery() + " ORDER BY name COLLATE NOCASE";
                } else {
                    myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " ORDER BY name COLLATE NOCASE";
                }
                break;
            case Location:
                if (filterId != null) {
                    // The undefined-location entry is identified by its label followed by "id" and
                    // selects sessions with an empty or zero location id.
                    if (filterId.equalsIgnoreCase(AppPrefs.getLabel("session_label_location_not_defined") + "id")) {
                        sessionsQuery = AgendaManager.buildSessionsQuery()
                                + " AND  (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid='0') \nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                        if (AgendaSettings.hasRemoteOnlyLauncher()) {
                            myAgendaQuery = AgendaManager.buildMyAgendaQuery()
                                    + " AND (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid='0') UNION "
                                    + AgendaManager.buildMeetingsQuery()
                                    + "\nAND NULLIF(meetings.location, '')  IS NULL AND NULLIF(meetings.locationid, '')  IS NULL ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        } else {
                            myAgendaQuery = AgendaManager.buildMyAgendaQuery()
                                    + " AND (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid='0') ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        }
                        break;
                    }
                    if (!StringUtil.isBlankOrNull(filterId) && !StringUtil.isBlankOrNull(filterName)) {
                        try {
                            // Quotes in the filter values are replaced with the HTML entities
                            // &#39; and &#34; before they are placed in the SQL text.
                            filterName = filterName.replaceAll("'", "&#39;");
                            filterId = filterId.replaceAll("'", "&#39;");
                            filterName = filterName.replaceAll("\"", "&#34;");
                            filterId = filterId.replaceAll("\"", "&#34;");
                        } catch (Exception ex) {
                        }
                    }
                    sessionsQuery = AgendaManager.buildSessionsQuery() + " AND (locationid ='" + filterId
                            + "' )\nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                    if (AgendaSettings.hasRemoteOnlyLauncher()) {
                        // When the filter id equals its name, the personal agenda query lists
                        // meetings matched by location id or by location name, case-insensitively.
                        if (filterId.equalsIgnoreCase(filterName)) {
                            myAgendaQuery = AgendaManager.buildMeetingsQuery() + "\nAND (locationid ='" + filterId
                                    + "' OR location =='" + filterName
                                    + "'COLLATE NOCASE) ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        } else {
                            myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND (locationid ='" + filterId
                                    + "') ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        }
                    } else {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND (locationid ='" + filterId
                                + "') ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                    }
                } else {
                    sessionsQuery = AgendaManager.buildSessionsQuery()
                            + " AND  (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid='0') \nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                    if (AgendaSettings.hasRemoteOnlyLauncher()) {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery()
                                + " AND (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid='0') UNION "
                                + AgendaManager.buildMeetingsQuery()
                                + "\nAND NULLIF(meetings.location, '')  IS NULL AND NULLIF(meetings.locationid, '')  IS NULL ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                    } else {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery()
                                + " AND (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid='0') ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                    }
                }
                break;
            case Topic:
                // filterId is used as the list inside IN, so it may hold several group ids
                // separated by commas.
                sessionsQuery = AgendaManager.buildSessionsQuery() + " AND sessions.sessiongroupid IN (" + filterId
                        + ") \nORDER BY date(sessions.startdate), sessions.starttime, sessions.name COLLATE NOCASE";
                // The undefined-topic entry also brings in meetings when a remote-only launcher
                // exists.
                if (filterName.contains(AppPrefs.getLabel("session_label_sessiongroup_not_defined"))) {
                    if (AgendaSettings.hasRemoteOnlyLauncher()) {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND sessions.sessiongroupid IN (" + filterId
                                + ") UNION " + AgendaManager.buildMeetingsQuery()
                                + " \nORDER BY  stdate , starttime, name COLLATE NOCASE";
                    } else {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND sessions.sessiongroupid IN (" + filterId
                                + ") ORDER BY  stdate , starttime, name COLLATE NOCASE";
                    }
                } else {
                    myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND sessions.sessiongroupid IN (" + filterId
                            + ") \nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                }
                break;
            case Track:
                // A null track id selects sessions with no track.
                if (filterId != null) {
                    sessionsQuery = AgendaManager.buildSessionsQuery() + " AND sessiontracks.trackid='" + filterId
                            + "'\nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                    myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND sessiontracks.trackid='" + filterId
                            + "'\nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                } else {
                    sessionsQuery = AgendaManager.buildSessionsQuery()
                            + " AND sessiontracks.sessionid is NULL \nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                    if (AgendaSettings.hasRemoteOnlyLauncher()) {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND sessiontracks.sessionid is NULL  UNION "
                                + AgendaManager.buildMeetingsQuery()
                                + "\nORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                    } else {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery()
                                + " AND sessiontracks.sessionid is NULL ORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                    }
                }
                break;
            case TimeLine:
                // In the timeline filterId is the day prefix for LIKE and filterName holds the
                // topic id list; without a name no query is built.
                if (filterName == null) {
                    break;
                }

                boolean topicsUndefined = false;
                // The undefined-topic label is removed from filterName so only the id list remains
                // for the IN clause.
                if (filterName.contains(AppPrefs.getLabel("session_label_sessiongroup_not_defined"))) {
                    topicsUndefined = true;
                    filterName = filterName.replace(AppPrefs.getLabel("session_label_sessiongroup_not_defined"), "");
                }
                sessionsQuery = AgendaManager.buildSessionsQuery() + " AND sessions.startdate LIKE '" + filterId
                        + "%'  AND sessions.sessiongroupid IN (" + filterName
                        + ") ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                if (topicsUndefined) {
                    if (AgendaSettings.hasRemoteOnlyLauncher()) {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery() + "  AND sessions.startdate LIKE '" + filterId
                                + "%' AND sessions.sessiongroupid IN (" + filterName + ")  UNION "
                                + AgendaManager.buildMeetingsQuery() + " AND meetings.startdate LIKE '" + filterId
                                + "%'\n  ORDER BY  stdate , starttime, endtime, name  COLLATE NOCASE";
                    } else {
                        myAgendaQuery = AgendaManager.buildMyAgendaQuery() + "  AND sessions.startdate LIKE '" + filterId
                                + "%' AND sessions.sessiongroupid IN (" + filterName
                                + ") ORDER BY  stdate , starttime, endtime, name  COLLATE NOCASE";
                    }
                } else {
                    myAgendaQuery = AgendaManager.buildMyAgendaQuery() + " AND sessions.startdate LIKE '" + filterId
                            + "%'  AND sessions.sessiongroupid IN (" + filterName
                            + ") ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                }
                break;
            case MEETINGS:
                // Meetings mode builds only the personal agenda query; the full agenda shows the
                // empty state in this mode.
                myAgendaQuery = AgendaManager.buildMeetingsQuery() + "ORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                break;
            default:
                break;
        }

        // The fast scroller is only visible in Alpha mode.
        if (groupMode != FilterType.Alpha) {
            fastScroller.setVisibility(View.GONE);
        } else {
            fastScroller.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the user to confirm removing the sessions from the agenda
     */
    private void showRemoveDialog(final SessionViewHolder holder, final List<DataRow> sessions,
            final boolean removeLocally, String message) {
        InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                // Confirming marks each session as removed and then deletes it from the local
                // table (onUpdated) or asks the server through loader 100021 (onChanged),
                // rebinding the holder after each.
                for (DataRow session : sessions) {
                    session.values.put("ismyagenda", "0");
                    if (removeLocally) {
                        onUpdated(session, null);
                    } else {
                        onChanged(session, null);
                    }
                    bindSession(holder, session);
                    dialog.dismiss();
                }
            }
        };
        InfoDialog.NegativeListener negativeListener = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View view, InfoDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    // Cancelling also hides the progress bar so touches are allowed again.
                    hideProgressBar();
                }
            }
        };
        DialogFactory.showDialog(getActivity(), false, message, "",
                AppPrefs.getLabel("general_alert_button_yes"),
                AppPrefs.getLabel("general_alert_button_no"), positiveListener, negativeListener);
    }

    /**
     * Asks the user to replace the conflicting sessions by the given session
     */
    private void showRemoveDialogForSession(final SessionViewHolder holder, final List<DataRow> sessions,
            final boolean removeLocally, String message, final DataRow sessionToAdd) {
        InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                // The session to add is passed on: locally onUpdated adds it right away, while
                // onChanged stores its id so the add starts after the server confirms the removal.
                for (DataRow session : sessions) {
                    session.values.put("ismyagenda", "0");
                    if (removeLocally) {
                        onUpdated(session, sessionToAdd);
                    } else {
                        onChanged(session, sessionToAdd);
                    }
                    bindSession(holder, session);
                    dialog.dismiss();
                }
                // The holder is rebound last with the added session, so the card shows that
                // session.
                bindSession(holder, sessionToAdd);
            }
        };
        InfoDialog.NegativeListener negativeListener = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View view, InfoDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgressBar();
                }
            }
        };
        DialogFactory.showDialog(getActivity(), false, message, "",
                AppPrefs.getLabel("general_alert_button_yes"),
                AppPrefs.getLabel("general_alert_button_no"), positiveListener, negativeListener);
    }

    /**
     * Send request to server to synchronize the agenda
     *
     * @param showProgress whether the progress bar is shown
     * @param id           loader id
     */
    private void requestAgenda(boolean showProgress, int id) {
        // The progress bar is shown before the network check, so it stays visible when offline.
        if (showProgress) {
            showProgressBar();
        }
        // Sends only the event id; the loader result is handled by id in onLoadFinished.
        if (NetworkState.isOnline(getActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", eventId));
            AgendaRequestObject inputObject = new AgendaRequestObject(params, false);
            AsyncInputOperations operation = new AsyncInputOperations(id, inputObject);
            Bundle b = new Bundle();
            b.putParcelable("agendaRequestObject", operation);
            if (LoaderManager.getInstance(this).getLoader(id) != null) {
                LoaderManager.getInstance(this).restartLoader(id, b, this).forceLoad();
                return;
            }
            LoaderManager.getInstance(this).initLoader(id, b, this).forceLoad();
        }
    }

    /**
     * Send request to server without showing the progress bar
     *
     * @param showProgress unused
     * @param id           loader id
     */
    private void requestAgendaSilently(boolean showProgress, int id) {
        // Same request as requestAgenda but never shows the progress bar; showProgress is not
        // read.
        if (NetworkState.isOnline(getActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", eventId));
            AgendaRequestObject inputObject = new AgendaRequestObject(params, false);
            AsyncInputOperations operation = new AsyncInputOperations(id, inputObject);
            Bundle b = new Bundle();
            b.putParcelable("agendaRequestObject", operation);
            if (LoaderManager.getInstance(this).getLoader(id) != null) {
                LoaderManager.getInstance(this).restartLoader(id, b, this).forceLoad();
                return;
            }
            LoaderManager.getInstance(this).initLoader(id, b, this).forceLoad();
        }
    }

    /**
     * Loads the sessions from the local db based on the agenda status
     */
    private void reloadData() {
        if (isSearch) {
            // The search text is trimmed before use.
            if (searchText != null) {
                searchText = searchText.trim();
            }
            if (!StringUtil.isBlankOrNull(searchText)) {
                // The typed text replaces each "word" in the template, with single quotes doubled
                // for the SQL literal and quoteReplacement keeping $ and \ literal; the result is
                // written back into searchQuery.
                loadAgenda(searchQuery = searchQuery.replaceAll("word",
                        Matcher.quoteReplacement(searchText.replace("'", "''"))), 100031);
            } else {
                // An empty search loads the popular sessions under id 100030.
                loadAgenda(searchQueryAll, 100030);
            }
            return;
        }
        // Chat and check-in notifications skip the normal listing and only search.
        if (!AgendaManager.chatType.equalsIgnoreCase(notification)
                && !AgendaManager.checkinType.equalsIgnoreCase(notification)) {
            // The timeline loads the local query here only when offline; online, the sync started
            // by setFilter or onCreateView loads it when its result arrives.
            if (groupMode == FilterType.TimeLine) {
                showProgressBar();
                linearLayoutNoContent.setVisibility(View.GONE);
                hsvTimeline.setVisibility(View.VISIBLE);
                linearAgendaListing.setVisibility(View.GONE);
                pendingMeetingsRelativeLayout.setVisibility(View.GONE);
                viewCurrentTime.setVisibility(View.GONE);
                if (!NetworkState.isOnline(getActivity())) {
                    drawTimeline();
                    if (!myAgendaOnly) {
                        loadAgenda(sessionsQuery, 100028);
                    } else {
                        loadAgenda(myAgendaQuery, 100029);
                    }
                }
                return;
            }
            hsvTimeline.setVisibility(View.GONE);
            linearAgendaListing.setVisibility(View.VISIBLE);
            rlNowView.setVisibility(View.GONE);
            textViewNow.setVisibility(View.GONE);
            if (!myAgendaOnly) {
                // The full agenda has no meetings list, so Meetings mode shows the empty state.
                if (groupMode == FilterType.MEETINGS) {
                    showEmptyState();
                } else {
                    loadAgenda(sessionsQuery, 100019);
                }
            } else {
                loadAgenda(myAgendaQuery, 100026);
                // Pending meetings are counted only for server-backed personal agendas with a
                // remote-only launcher.
                if (AgendaSettings.hasRemoteOnlyLauncher() && !AgendaSettings.getCurrentSettings().isStoreLocally()) {
                    loadPendingMeetings();
                }
            }
            return;
        }
        if (!StringUtil.isBlankOrNull(searchText)) {
            searchSessions(searchText);
        }
    }

    /**
     * Empty view to be displayed based on agenda status
     */
    private void showEmptyState() {
        if (callback != null) {
            callback.setLoading(true);
        }
        // The personal agenda keeps the meeting button visible with a remote-only launcher so a
        // meeting can still be created from the empty screen.
        if (myAgendaOnly) {
            if (AgendaSettings.hasRemoteOnlyLauncher()) {
                MeetingRe.setVisibility(View.VISIBLE);
                createMeeting.setVisibility(View.VISIBLE);
            } else {
                MeetingRe.setVisibility(View.GONE);
                createMeeting.setVisibility(View.GONE);
            }
            linearLayoutNoContent.setVisibility(View.VISIBLE);
            rlNowView.setVisibility(View.GONE);
            textViewNow.setVisibility(View.GONE);
            hsvTimeline.setVisibility(View.GONE);
            linearAgendaListing.setVisibility(View.GONE);
            fastScroller.setVisibility(View.GONE);
            return;
        }
        linearLayoutNoContent.setVisibility(View.VISIBLE);
        hsvTimeline.setVisibility(View.GONE);
        MeetingRe.setVisibility(View.GONE);
        createMeeting.setVisibility(View.GONE);
        rlNowView.setVisibility(View.GONE);
        textViewNow.setVisibility(View.GONE);
        linearAgendaListing.setVisibility(View.GONE);
        fastScroller.setVisibility(View.GONE);
    }

    /**
     * Based on the pending meeting count it changes the pending meeting request layout
     */
    private void loadPendingMeetings() {
        String loginAttendeeId = LoginManager.getAttendeeId(getContext());

        // Counts groups of (sessionid, attendeeid) with status awaiting response, so repeated rows
        // for one request count once.
        Cursor cPendingCount = AppDatabase.getDatabase().rawQuery("select Count(*) as count from (select count(*) cnt from persprog  Where attendeeid == '" + loginAttendeeId + "' AND eventid=='" + eventId + "'  AND meetingstatus=='awaiting response' group by sessionid, attendeeid) ", null);
        if (cPendingCount != null) {
            if (cPendingCount.moveToNext()) {
                do {
                    DataRow dataRow = new DataRow(cPendingCount);
                    pendingCount = Integer.parseInt(dataRow.get("count"));
                } while (cPendingCount.moveToNext());
            }
            cPendingCount.close();
        }

        // The pending banner appears only in the personal agenda, outside the timeline, when at
        // least one request waits.
        if (pendingCount > 0 && myAgendaOnly && groupMode != FilterType.TimeLine) {

            pendingMeetingsRelativeLayout.setVisibility(View.VISIBLE);
            String pendingMeetingsText = AppPrefs.getLabel("Pending meeting requests") + " [" + pendingCount + "]";
            pendingTextView.setText(pendingMeetingsText);

            pendingMeetingsRelativeLayout.setContentDescription(pendingMeetingsText);
            pendingMeetingsRelativeLayout.setBackgroundColor(AppPrefs.getColor("buttonBackgroundColor"));
            pendingMeetingsRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    NavigationUtils.navigate(getActivity(), intent, PendingMeetingsFragment.class.getCanonicalName(), "Meetings", NavigationUtils.NavigationTarget.Activity, false);
                }
            });
        } else {
            pendingMeetingsRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Open search
     */
    public void openSearch() {
        Intent intent = new Intent();
        intent.putExtra("AGENDA_KEY_SEARCH", true);
        // Forwards a result with request code 1 and a search flag through the base fragment.
        forwardResult(1, intent);
    }

    /**
     * Searches the sessions by the given text
     *
     * @param query the search text
     */
    public void searchSessions(String query) {
        // Only runs for chat or check-in notifications; other modes ignore the call.
        if (AgendaManager.chatType.equalsIgnoreCase(notification)
                || AgendaManager.checkinType.equalsIgnoreCase(notification)) {
            linearLayoutNoContent.setVisibility(View.GONE);
            linearAgendaListing.setVisibility(View.VISIBLE);
            searchText = query;
            if (query != null) {
                query = query.trim();
            }
            if (!StringUtil.isBlankOrNull(query)) {
                searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause;
                if (query.contains("'")) {
                    query = query.replaceAll("'", "''");
                }
                searchQuery = searchQuery.replaceAll("word", Matcher.quoteReplacement(query));
                if (!StringUtil.isBlankOrNull(query.trim())) {
                    loadAgenda(searchQuery, 100031);
                }
            } else {
                // A blank query loads the unfiltered sessionsQuery under the search loader id.
                loadAgenda(sessionsQuery, 100031);
            }
        }
    }

    /**
     * Reads the arguments and prepares colors, labels and icons
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            eventId = getArguments().getString("eventid");
            isSearch = arguments.getBoolean("issearch");
        }
        // The options menu is only used in search mode.
        setHasOptionsMenu(isSearch);

        premiumBgColor = AppPrefs.getColor("premiumCellBgColor");
        premiumTextColor = AppPrefs.getColor("premiumCellTextColor");
        textColor = AppPrefs.getColor("textcolor");
        int colorActionImageOverlay = AppPrefs.getColor("actionImageOverlayColor");

        starOutlineIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey));
        starFilledIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_star_agenda_filled, AppPrefs.getColor("actionImageOverlayColor"));
        premiumStarIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_star_agenda_filled1, AppPrefs.getColor("premiumCellTextColor"));
        speakerIconPremium = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_inline_speaker1, premiumTextColor);
        locationIconPremium = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_location_agenda1, premiumTextColor);
        navbarColor = AppPrefs.getColor("navbarColor");
        timelineColor = AppPrefs.getColor("timelineColor");
        fullLabel = AppPrefs.getLabel("session_label_full");
        closedLabel = AppPrefs.getLabel("session_label_closed");
        registrationRequiredLabel = AppPrefs.getLabel("session_label_registrationrequired");
        registeredLabel = AppPrefs.getLabel("session_label_registered");

        locationIcon2 = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_location_agenda, textColor);
        speakerIcon2 = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_inline_speaker, textColor);
        speakerIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_inline_speaker2, textColor);
        locationIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_location_agenda2, textColor);
        meetingIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_timeline_meeting, colorActionImageOverlay);

        grayColor = ContextCompat.getColor(getActivity(), R.color.grey);
        // Navbar color at about 30% opacity, used for normal session backgrounds.
        dimNavbarColor = Color.parseColor("#4D" + Integer.toHexString(navbarColor).substring(2));

        // The event time zone abbreviation is appended to each time range shown.
        eventTimeZone = DateUtils3.getZoneAbbreviation(EventManager.getInstance().getEventId());
    }

    /**
     * Sets up the search menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isSearch) {
            inflater.inflate(R.menu.menu_search, menu);
            MenuItem item = menu.findItem(R.id.search);
            searchItem = item;
            item.setIcon(ViewUtils.tintDrawable(item.getIcon(), AppPrefs.getColor("navigationColor")));
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchItem.setVisible(true);
            // The search view is expanded immediately so the user can type at once.
            searchItem.expandActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    linearLayoutNoContent.setVisibility(View.GONE);
                    linearAgendaListing.setVisibility(View.VISIBLE);
                    searchText = query;

                    /*Creating search query*/
                    if (!StringUtil.isBlankOrNull(query.trim())) {
                        if (AgendaSettings.hasRemoteOnlyLauncher()) {
                            searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause
                                    + " UNION " + AgendaManager.buildMeetingsQuery() + AgendaManager.meetingSearchClause;
                        } else {
                            searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause;
                        }
                        if (query.contains("'")) {
                            query = query.replaceAll("'", "''");
                        }

                        searchQuery = searchQuery.replaceAll("word", Matcher.quoteReplacement(query));
                        if (!StringUtil.isBlankOrNull(query.trim())) {
                            loadAgenda(searchQuery, 100031);
                        } else {
                            loadAgenda(searchQueryAll, 100030);
                        }
                    } else {
                        loadAgenda(searchQueryAll, 100030);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    searchText = query;

                    /*Creating search query*/
                    if (!StringUtil.isBlankOrNull(query.trim())) {
                        if (AgendaSettings.hasRemoteOnlyLauncher()) {
                            searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause
                                    + " UNION " + AgendaManager.buildMeetingsQuery() + AgendaManager.meetingSearchClause;
                        } else {
                            searchQuery = AgendaManager.buildSessionsSearchQuery() + AgendaManager.sessionSearchClause;
                        }
                        if (query.contains("'")) {
                            query = query.replaceAll("'", "''");
                        }

                        searchQuery = searchQuery.replaceAll("word", Matcher.quoteReplacement(query));
                        loadAgenda(searchQuery, 100031);
                    } else {
                        loadAgenda(searchQueryAll, 100030);
                    }

                    return true;
                }
            });

        } else {
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        }
    }

    /**
     * Initial views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_agenda_session, container, false);
        bindViews(rootView);
        // A null mode outside search shows the empty state unless this is a personal agenda with a
        // remote-only launcher, which switches to Meetings mode.
        if (groupMode == null && !isSearch) {
            if (!myAgendaOnly || !AgendaSettings.hasRemoteOnlyLauncher()) {
                showEmptyState();
                return rootView;
            }
            groupMode = FilterType.MEETINGS;
        }
        updateQuery();
        if (isSearch) {
            reloadData();
            return rootView;
        }
        // Normal screens sync with the server first when online and read the local database when
        // offline.
        if (!AgendaManager.chatType.equalsIgnoreCase(notification)
                && !AgendaManager.checkinType.equalsIgnoreCase(notification)) {
            if (NetworkState.isOnline(getActivity())) {
                if (!myAgendaOnly) {
                    requestAgenda(true, 100024);
                } else {
                    requestAgenda(true, 100025);
                }
            } else {
                reloadData();
            }
            return rootView;
        }
        // Chat and check-in notifications load sessionsQuery directly under the search id.
        showProgressBar();
        loadAgenda(sessionsQuery, 100031);
        return rootView;
    }

    /**
     * Converts a date from yyyy-MM-dd to MMM-d-yyyy, or returns an empty string
     */
    public String formatDate(String dateString) {
        // Parses the date at the start of the text, so a trailing time is ignored; a value that
        // does not start with a date gives "".
        try {
            Date date = df2.parse(dateString);
            return df3.format(date);
        } catch (ParseException ex) {
            return "";
        }
    }

    /**
     * Every loader id uses the same AgendaLoader and AgendaManager; the request in the bundle
     * tells it what to do.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle b) {
        AsyncInputOperations inputObject = b != null
                ? (AsyncInputOperations) b.getParcelable("agendaRequestObject") : null;
        return new AgendaLoader<>(getActivity(), new AgendaManager(getActivity()), inputObject);
    }

    /**
     * Adds the session to the local my agenda table
     *
     * @param data the session
     */
    @Override
    public void onSelected(Object data) {
        // Local agenda rows use the device's ANDROID_ID as registrant id.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        DataRow sessionData = (DataRow) data;
        String sessionId = sessionData.get("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", sessionData.get("id"));
        values.put("eventid", eventId);
        values.put("registrantid", android_id);
        AnalyticsTracker.instance.trackAction("addpersprog", "session", sessionData.get("id"));
        try {
            // An existing row for the session is updated instead of inserting a second one.
            if (AppDatabase.getRowWhere("myagenda", "sessionid", sessionId).hasValue("id")) {
                AppDatabase.updateRows("myagenda", values, "sessionid=?", new String[]{sessionId});
            } else {
                AppDatabase.insertRow("myagenda", values);
            }

            if (callback != null) {
                // Location and Track modes signal through setVisible(true), the others through
                // setLoading(false).
                if (groupMode != FilterType.Location && groupMode != FilterType.Track) {
                    callback.setLoading(false);
                } else {
                    callback.setVisible(true);
                }
            }
        } catch (Exception e) {
            AppConstants.Logger.log("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {
            // The toolbar is refreshed in finally, so it also happens after a database error.
            onItemsChanged();
        }
    }

    /**
     * Removes the session on the server, optionally adding another session afterwards
     *
     * @param data         the session to remove
     * @param selectedData the session to add, or null
     */
    @Override
    public void onChanged(Object data, Object selectedData) {
        DataRow session = (DataRow) data;
        DataRow selectedSession = (DataRow) selectedData;
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("sessionid", session.get("id")));
        AgendaRequestObject inputObject = new AgendaRequestObject(params, false);
        // The progress bar is shown only when a replacement session will be added after the
        // removal.
        if (selectedSession != null) {
            inputObject.setSessionIdToAdd(selectedSession.get("id"));
            showProgressBar();
        }
        // Removal requests use loader 100021; onLoadFinished adds the replacement when
        // sessionIdToAdd comes back.
        AsyncInputOperations operation = new AsyncInputOperations(100021, inputObject);
        Bundle b = new Bundle();
        b.putParcelable("agendaRequestObject", operation);
        if (LoaderManager.getInstance(this).getLoader(100021) != null) {
            LoaderManager.getInstance(this).restartLoader(100021, b, this).forceLoad();
            return;
        }
        LoaderManager.getInstance(this).initLoader(100021, b, this).forceLoad();
    }

    /**
     * Adds the session to the agenda on the server
     *
     * @param data the session
     */
    @Override
    public void onRemoved(Object data) {
        DataRow session = (DataRow) data;
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("sessionid", session.get("id")));
        AgendaRequestObject inputObject = new AgendaRequestObject(params, false);
        // Add requests use loader 100020 with the event and session ids.
        AsyncInputOperations operation = new AsyncInputOperations(100020, inputObject);
        Bundle b = new Bundle();
        b.putParcelable("agendaRequestObject", operation);
        if (LoaderManager.getInstance(this).getLoader(100020) != null) {
            LoaderManager.getInstance(this).restartLoader(100020, b, this).forceLoad();
            return;
        }
        LoaderManager.getInstance(this).initLoader(100020, b, this).forceLoad();
    }

    /**
     * Reloads the data when the screen is shown again
     */
    @Override
    public void onResume() {
        super.onResume();
        // Search rebuilds its queries and reloads each time the screen returns.
        if (isSearch) {
            updateQuery();
            reloadData();
        } else if (myAgendaOnly && AgendaSettings.hasRemoteOnlyLauncher()
                && !AgendaSettings.getCurrentSettings().isStoreLocally()) {
            // A server-backed personal agenda only recounts pending meetings on resume.
            loadPendingMeetings();
        } else if ((AgendaManager.chatType.equalsIgnoreCase(notification)
                || AgendaManager.checkinType.equalsIgnoreCase(notification)) && !StringUtil.isBlankOrNull(searchText)) {
            searchSessions(searchText);
        }
    }

    public boolean isMyAgendaOnly() {
        return myAgendaOnly;
    }

    /**
     * Requests the agenda settings from the server
     */
    public void fetchAgendaSettings() {
        // Settings are fetched only online, for server-backed agendas that have
        // registration-required sessions and registration enabled; onLoadFinished takes no action
        // for id 100032.
        if (NetworkState.isOnline(getActivity())
                && !AgendaSettings.getCurrentSettings().isStoreLocally()
                && AgendaManager.hasRegistrationRequiredSessions()
                && AgendaSettings.getCurrentSettings().isSessionRegistrationEnabled()) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", eventId));
            params.add(new ParcelableNameValuePair("appid", AppConstants.APP_ID));

            AgendaRequestObject inputObject = new AgendaRequestObject(params, false);
            AsyncInputOperations operation = new AsyncInputOperations(100032, inputObject);
            Bundle b = new Bundle();
            b.putParcelable("agendaRequestObject", operation);
            if (LoaderManager.getInstance(this).getLoader(100032) != null) {
                LoaderManager.getInstance(this).restartLoader(100032, b, this).forceLoad();
                return;
            }
            LoaderManager.getInstance(this).initLoader(100032, b, this).forceLoad();
        }
    }

    /**
     * Refreshes the toolbar
     */
    @Override
    public void onItemsChanged() {
        if (callback != null) {
            callback.refresh();
        }
    }

    /**
     * Create an Agenda module with the given values
     */
    public AgendaFragment newInstance(FilterType filterType, String moduleName, String filterId, String eventId,
            boolean myAgenda, final ToolbarActions toolbarActions, DataRow filterCallback, String speakerId,
            boolean isSearch, String notification) {
        // The values are written straight into the new fragment's fields; eventid and issearch are
        // read again from the arguments in onCreate when arguments exist.
        AgendaFragment fragment = new AgendaFragment();
        fragment.sessionFilter = filterCallback;
        fragment.eventId = eventId;
        fragment.groupMode = filterType;
        fragment.filterName = moduleName;
        fragment.filterId = filterId;
        fragment.myAgendaOnly = myAgenda;
        fragment.callback = toolbarActions;
        fragment.speakerId = speakerId;
        fragment.notification = notification;
        return fragment;
    }

    /**
     * Set the filter of the agenda
     *
     * @param type filter type
     * @param data filter data
     */
    public void setFilter(FilterType type, DataRow data) {
        FilterType previousType = this.groupMode;
        // Leaving the timeline clears the cached now-line values so they are computed again next
        // time.
        if (FilterType.TimeLine == previousType) {
            nowLinePosition = 0;
            nowScrollOffset = 0;
        }

        // Changing the filter type allows the Day auto-scroll again.
        if (previousType != type) {
            isFilterDayClick = false;
        }
        sessionFilter = data;
        groupMode = type;

        if (type == FilterType.Location) {
            // Location names are read unescaped; other modes use the raw value.
            filterName = data.getUnescaped("filtername");
        } else {
            filterName = data.get("filtername");
        }
        filterId = data.get("filterid");
        posX = data.get("posx");
        posY = data.get("posy");
        // Missing scroll positions fall back to the defaults.
        if (StringUtil.isBlankOrNull(posX)) {
            posX = "5";
        }

        if (StringUtil.isBlankOrNull(posY)) {
            posY = "1";
        }

        if (groupMode == null && !isSearch) {
            if (!myAgendaOnly || !AgendaSettings.hasRemoteOnlyLauncher()) {
                showEmptyState();
                return;
            }
            groupMode = FilterType.MEETINGS;
        }

        // Queries are rebuilt before reloadData reads them.
        updateQuery();
        reloadData();

        // Except for Location and Track, an online filter change also syncs with the server,
        // showing the progress bar only for the timeline.
        if (NetworkState.isOnline(getActivity()) && type != FilterType.Location && type != FilterType.Track) {
            if (!myAgendaOnly) {
                requestAgenda(type == FilterType.TimeLine, 100024);
            } else {
                requestAgenda(type == FilterType.TimeLine, 100025);
            }
        }
    }

    /**
     * Removes the session from the local my agenda table, optionally adding another session
     *
     * @param data         the session to remove
     * @param selectedData the session to add, or null
     */
    @Override
    public void onUpdated(Object data, Object selectedData) {
        DataRow session = (DataRow) data;
        DataRow selectedSession = (DataRow) selectedData;
        String sessionId = session.get("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", session.get("id"));
        values.put("eventid", eventId);
        AnalyticsTracker.instance.trackAction("removepersprog", "session", session.get("id"));
        // The replacement is added first, through onSelected, before the removed session is
        // deleted.
        if (selectedSession != null) {
            selectedSession.values.put("ismyagenda", "1");
            onSelected(selectedSession);
        }
        try {
            // Deletes every local agenda row for this session id.
            AppDatabase.deleteByColumn("myagenda", "sessionid", sessionId);
            if (callback != null) {
                if (groupMode != FilterType.Location && groupMode != FilterType.Track) {
                    callback.setLoading(false);
                } else {
                    callback.setVisible(false);
                }
            }
        } catch (Exception e) {
            AppConstants.Logger.log("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        } finally {
            onItemsChanged();
        }
    }

    /**
     * Resets the toolbar
     */
    @Override
    public void onFinish() {
        if (callback != null) {
            callback.reset();
        }
    }

    /**
     * Dispatches on the loader id: query results draw the list or timeline, 100020 and 100021
     * apply add and remove results, 100024, 100025 and 100027 follow a server sync with a local
     * load.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 100019:
            case 100026:
            case 100028:
            case 100029:
            case 100030:
            case 100031: {
                // Full screen width in pixels, used by the scroll listeners to decide when the NOW
                // button shows.
                final int monWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                final int TOLERANCE_LL_LOCATION = AgendaManager.dpToPx(8);
                // Ends pull-to-refresh for every query result.
                refreshLayout.setRefreshing(false);
                FilterType mode = this.groupMode;
                if (mode == FilterType.TimeLine) {
                    // The grouping is kept in groupedSessions for the location rows and turned
                    // into list items as well.
                    listItems = buildListItems(groupedSessions = groupSessions((ArrayList<DataRow>) data, mode, loader.getId()));
                    Set<String> sessionGroup = groupedSessions.keySet();
                    if (sessionGroup != null && sessionGroup.size() != 0) {
                        drawTimeline();
                        // View.setOnScrollChangeListener exists from API 23; older versions listen
                        // through the ViewTreeObserver and remove the previous listener first.
                        if (Build.VERSION.SDK_INT < 23) {
                            if (timelineScrollListener != null) {
                                hsvTimeline.getViewTreeObserver().removeOnScrollChangedListener(timelineScrollListener);
                            }
                            timelineScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                                @Override
                                public void onScrollChanged() {
                                    int screenWidth = monWidth - (nowLinePosition - nowScrollOffset);
                                    int padding = hsvTimeline.getScrollX();
                                    // The location labels are padded by the scroll amount so they
                                    // stay at the visible left edge.
                                    locationLayout.setPadding(padding + 8, 0, 0, 0);
                                    if (nowLinePosition <= 0) {
                                        return;
                                    }
                                    // The NOW button shows when the view is scrolled right of the
                                    // now line by more than the tolerance, or when the offset
                                    // minus the visible width past the line exceeds the scroll;
                                    // otherwise it is hidden.
                                    if (padding - TOLERANCE_LL_LOCATION > nowLinePosition) {
                                        showNowMarker();
                                    } else if (nowScrollOffset - screenWidth > padding - TOLERANCE_LL_LOCATION) {
                                        showNowMarker();
                                    } else {
                                        hideNowMarker();
                                    }
                                }
                            };
                            hsvTimeline.getViewTreeObserver().addOnScrollChangedListener(timelineScrollListener);
                        } else {
                            hsvTimeline.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                @Override
                                public void onScrollChange(View v, int scrolltX, int scrolltY, int oldScrolltX, int oldScrolltY) {
                                    locationLayout.setPadding(scrolltX + 8, 0, 0, 0);
                                    int screenWidth = monWidth - (nowLinePosition - nowScrollOffset);
                                    if (nowLinePosition <= 0) {
                                        return;
                                    }
                                    if (scrolltX - TOLERANCE_LL_LOCATION > nowLinePosition) {
                                        showNowMarker();
                                    } else if (nowScrollOffset - screenWidth > scrolltX - TOLERANCE_LL_LOCATION) {
                                        showNowMarker();
                                    } else {
                                        hideNowMarker();
                                    }
                                }
                            });
                        }

                        // Top margin of the next location label, taken from the height of the
                        // previous row block.
                        int x = 0;

                        for (String location : sessionGroup) {

                            LinearLayout llLocation = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_time_line_location_item, null);
                            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParam.setMargins(0, x, 0, AgendaManager.dpToPx(4));
                            llLocation.setLayoutParams(layoutParam);
                            List<DataRow> locationSessions = groupedSessions.get(location);
                            LinearLayout rowLL = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_time_line_item, null);
                            rowLL.setPadding(AgendaManager.dpToPx(8), 0, 0, 0);
                            LinearLayout ll_time_line = (LinearLayout) rowLL.findViewById(R.id.ll_time_line);
                            TextView tv_location = (TextView) llLocation.findViewById(R.id.tv_location);
                            // The label shows the key text before the first comma. Worked case:
                            // "HALL A,12" shows "HALL A".
                            String[] strThird = location.split(",");
                            if (strThird != null && strThird.length > 0) {
                                tv_location.setText(strThird[0].toUpperCase());
                            } else {
                                tv_location.setText(location.toUpperCase());
                            }
                            tv_location.setTextColor(timelineColor);
                            locationLayout.addView(llLocation);
                            // The label height is measured to place the session rows just below
                            // it.
                            llLocation.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            int locationHeight = llLocation.getMeasuredHeight();

                            for (DataRow session : locationSessions) {
                                String[] timeArr = session.get("starttime").split("h");
                                String[] firstHourArr = firstHourText.split("\\.");
                                String[] lastHourArr = lastHourText.split("\\.");

                                // Left offset from the first hour. Worked case: firstHourText
                                // "09.00" is 540, a 10h30 start is 630, so left is 90 minutes and
                                // 6 ticks: 90 * minuteWidth + 6 * separatorWidth.
                                int sstart = Integer.parseInt(timeArr[0]) * 60 + Integer.parseInt(timeArr[1].substring(0, 2));
                                int finr = Integer.parseInt(firstHourArr[0]) * 60 + Integer.parseInt(firstHourArr[1].substring(0, 2));
                                Integer.parseInt(lastHourArr[0]);
                                Integer.parseInt(lastHourArr[1].substring(0, 2));
                                int left = sstart - finr;
                                int eventWithoutDiff = Math.round(left / 15);
                                int leftPadding = left * minuteWidth + eventWithoutDiff * separatorWidth;

                                String mStartDate;
                                if (!StringUtil.isBlankOrNull(session.get("startdate"))) {
                                    // The formatted dates are stored on the row so findOrCreateRow
                                    // can spot sessions that run past the day.
                                    mStartDate = formatDate(session.get("startdate"));
                                    session.values.put("formattedStartDate", mStartDate);
                                } else {
                                    mStartDate = "";
                                }
                                String mEndDate;
                                if (!StringUtil.isBlankOrNull(session.get("enddate"))) {
                                    mEndDate = formatDate(session.get("enddate"));
                                    session.values.put("formattedEndDate", mEndDate);
                                } else {
                                    mEndDate = "";
                                }

                                String[] timeArr21;
                                // A session ending on another day is drawn until 24h00.
                                if (!mStartDate.equalsIgnoreCase(mEndDate)) {
                                    timeArr21 = "24h00".split("h");
                                } else {
                                    timeArr21 = session.get("endtime").split("h");
                                }

                                // Width is the duration in minutes plus its 15-minute ticks, minus
                                // 4 dp of gap. Worked case: 10h30 to 11h15 is 45 minutes, giving
                                // 45 * minuteWidth + 3 * separatorWidth minus 4 dp; a zero
                                // duration becomes 1 minute and a non-positive width becomes 1 px.
                                int sessionDuration = Integer.parseInt(timeArr21[0]) * 60 + Integer.parseInt(timeArr21[1].substring(0, 2)) - sstart;
                                if (sessionDuration == 0) {
                                    sessionDuration = 1;
                                }
                                int continues = Math.round(sessionDuration / 15);
                                int sessionwidth = sessionDuration * minuteWidth + continues * separatorWidth - AgendaManager.dpToPx(4);
                                if (sessionwidth <= 0) {
                                    sessionwidth = 1; // to avoid layout parameter error
                                }
                                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(sessionwidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                                relativeLayoutParams.setMargins(leftPadding, 0, 0, 0);

                                View recycle_view = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
                                recycle_view.setLayoutParams(relativeLayoutParams);
                                // The side line is hidden on timeline cards.
                                recycle_view.findViewById(R.id.side_line).setVisibility(View.GONE);
                                recycle_view.setTag(session);
                                bindSession(new SessionViewHolder(recycle_view), session);
                                // The card goes into the first row of this location where its
                                // start does not overlap.
                                findOrCreateRow(session, ll_time_line, 4).addView(recycle_view);
                            }
                            // Rows start 2 dp below the location label.
                            int rowTop = locationHeight + AgendaManager.dpToPx(2);
                            LinearLayout.LayoutParams layoutLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutLL.setMargins(0, rowTop, 0, 0);
                            rowLL.setLayoutParams(layoutLL);
                            timeLineLayout.addView(rowLL);

                            // The measured row height sets the label margin of the next location.
                            rowLL.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            x = rowLL.getMeasuredHeight() - AgendaManager.dpToPx(2);
                        }

                        /*Setting point for now icon*/
                        String[] pos = currentTimeText.split("\\.");
                        String[] posStart = firstHourText.split("\\.");
                        String[] posEnd = lastHourText.split("\\.");

                        int currDiff = Integer.parseInt(pos[0]) * 60 + Integer.parseInt(pos[1].substring(0, 2));
                        int dayStart = Integer.parseInt(posStart[0]) * 60 + Integer.parseInt(posStart[1].substring(0, 2));
                        int dayEnd = Integer.parseInt(posEnd[0]) * 60 + Integer.parseInt(posEnd[1].substring(0, 2));
                        int diff = currDiff - dayStart;

                        Date date;
                        try {
                            // Today's midnight, compared with the selected day parsed from
                            // filterId.
                            date = df2.parse(df2.format(new Date()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            date = null;
                        }
                        Date eventStartDate;
                        try {
                            eventStartDate = df2.parse(filterId);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            eventStartDate = null;
                        }
                        // For a day other than today no now line is drawn; the NOW button shows if
                        // a session is running, and the saved scroll is restored after layout.
                        if (!date.equals(eventStartDate)) {
                            viewCurrentTime.setVisibility(View.GONE);
                            if (hasSessionNow()) {
                                rlNowView.setVisibility(View.VISIBLE);
                                textViewNow.setVisibility(View.VISIBLE);
                            } else {
                                rlNowView.setVisibility(View.GONE);
                                textViewNow.setVisibility(View.GONE);
                            }
                            /*Restores the saved scroll position*/
                            hsvTimeline.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hsvTimeline.scrollTo(Integer.parseInt(posX), Integer.parseInt(posY));
                                    hideProgressBar();
                                    callback.refresh();
                                }
                            }, 0);
                            return;
                        }
                        // Today with now inside the day's range: the now line is placed and the
                        // timeline scrolls toward it.
                        if (currDiff >= dayStart && currDiff <= dayEnd) {
                            if (currDiff <= dayStart && currDiff >= dayEnd) {
                                hideProgressBar();
                                callback.refresh();
                            } else {
                                viewCurrentTime.setVisibility(View.VISIBLE);
                                positionNowLine(diff, viewCurrentTime);
                            }
                            return;
                        }
                        // Today but outside the day's range: no line, with the NOW button
                        // depending on hasSessionNow.
                        viewCurrentTime.setVisibility(View.GONE);
                        if (hasSessionNow()) {
                            rlNowView.setVisibility(View.VISIBLE);
                            textViewNow.setVisibility(View.VISIBLE);
                        } else {
                            rlNowView.setVisibility(View.GONE);
                            textViewNow.setVisibility(View.GONE);
                        }
                        hideProgressBar();
                        callback.refresh();
                        return;
                    }
                    // A timeline with no groups shows the empty state.
                    callback.setLoading(true);
                    showEmptyState();
                    hideProgressBar();
                    callback.refresh();
                    return;
                }
                hideProgressBar();
                if (data != null) {
                    // The list branch builds items; an empty result shows the empty state.
                    if ((listItems = buildListItems(groupSessions((ArrayList<DataRow>) data, this.groupMode, loader.getId()))).size() == 0) {
                        showEmptyState();
                    } else {
                        linearLayoutNoContent.setVisibility(View.GONE);
                        linearAgendaListing.setVisibility(View.VISIBLE);
                    }
                    // When no recent sessions are saved yet, the ids of the first five sessions in
                    // the list are saved; updateQuery uses them for the popular search list.
                    if (StringUtil.isBlankOrNull(AgendaManager.getRecentAgenda())) {
                        // Remember the first five sessions as popular sessions for the search screen
                        LinkedList<String> sessionIds = new LinkedList<String>();
                        for (ListItem item : listItems) {
                            if (!(item instanceof SessionItem)) {
                                continue;
                            }
                            sessionIds.add(((SessionItem) item).getSession().get("id"));
                            if (sessionIds.size() == 5) {
                                break;
                            }
                        }
                        AgendaManager.saveRecentAgenda(sessionIds);
                    }

                    // An existing adapter gets the new items; otherwise one is created, and it is
                    // also kept as itemsListener.
                    if (adapter != null) {
                        adapter.updateData(listItems, this.groupMode, sessionFilter, myAgendaOnly);
                    } else {
                        itemsListener = adapter = new AgendaAdapter(listItems, getActivity(), this, this.groupMode, sessionFilter,
                                myAgendaOnly, false, notification);
                        recyclerView.setItemViewCacheSize(20);
                        recyclerView.setDrawingCacheEnabled(true);
                        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                        recyclerView.setAdapter(adapter);
                        recyclerView.addOnScrollListener(new RecyclerScrollListener(recyclerView, adapter));
                    }
                    // Day mode scrolls once to the first current or upcoming session.
                    if (FilterType.Day == this.groupMode) {
                        int index = firstSessionIndex;
                        if (-1 != index && !isFilterDayClick) {
                            recyclerView.scrollToPosition(index);
                            isFilterDayClick = true;
                        }
                    }
                    // Alpha mode feeds the sections from groupSessions to the fast scroller.
                    if (this.groupMode == FilterType.Alpha) {
                        fastScroller.setVisibility(View.VISIBLE);
                        fastScroller.setRecyclerView(recyclerView, listItems);
                        fastScroller.setSections(sections, true);
                    }
                    break;
                }
                // falls through when there is no data
            }
            // A query result with null data falls through here and is handled as an empty add or
            // remove result, which only refreshes the toolbar.
            case 100020:
            case 100021: {
                DataRow addSessionData = (DataRow) data;
                if (addSessionData == null) {
                    onItemsChanged();
                    return;
                }

                for (ListItem item : listItems) {
                    // Only session items, view type 1, are compared by id with the server result.
                    if (item.getViewType() != 1) {
                        continue;
                    }
                    DataRow session = ((SessionItem) item).getSession();
                    if (addSessionData.get("id") == null
                            || !addSessionData.get("id").equalsIgnoreCase(session.get("id"))) {
                        continue;
                    }
                    // The server's ismyagenda value replaces the value on the matching row.
                    String session_my_agenda_status = addSessionData.get("ismyagenda");
                    session.values.put("ismyagenda", session_my_agenda_status);
                    // After a removal that carries sessionIdToAdd, the add starts with a row
                    // holding only that id, and the add progress bar is shown.
                    if (addSessionData.get("sessionIdToAdd") != null && loader.getId() == 100021) {
                        DataRow addSession = new DataRow();
                        addSession.values.put("id", addSessionData.get("sessionIdToAdd"));
                        onRemoved(addSession);
                        pbLoadingAddRemove.setVisibility(View.VISIBLE);
                        AppConstants.Logger.log("AGENDA", "mProgressBarAddRemove  Vissible");
                    }
                    break;
                }

                if (addSessionData.hasValue("errormessage")) {
                    Snackbar.make(rootView, addSessionData.get("errormessage"), Snackbar.LENGTH_LONG).show();
                }
                // The adapter is told the items changed so it redraws the stars.
                if (itemsListener != null) {
                    itemsListener.onItemsLoaded(listItems, false);
                }

                // While a chained add is pending only the toolbar refreshes; the rest waits for
                // the 100020 result.
                if (addSessionData.get("sessionIdToAdd") != null && loader.getId() == 100021) {
                    onItemsChanged();
                } else {
                    if (callback != null) {
                        if (groupMode != FilterType.Location && groupMode != FilterType.Track) {
                            callback.setLoading(false);
                        } else {
                            // Location and Track modes get setVisible(true) after an add and false
                            // after a removal.
                            callback.setVisible(loader.getId() == 100020);
                        }
                    } else if (isSearch) {
                        openSearch();
                    }

                    if (isSearch) {
                        reloadData();
                    }

                    // The add progress bar is hidden after an add result.
                    if (loader.getId() == 100020) {
                        pbLoadingAddRemove.setVisibility(View.GONE);
                        AppConstants.Logger.log("AGENDA", "mProgressBarAddRemove  GONE");
                    }

                    AppConstants.Logger.log("AGENDA", "mProgressBarAddRemove  GONE");
                    onItemsChanged();
                    // Settings are requested again after each finished change.
                    fetchAgendaSettings();
                }
                break;
            }
            case 100024:
                // A Boolean result means the sync finished; the local query is then loaded for the
                // list or the timeline.
                if (data != null && data instanceof Boolean) {
                    if (groupMode == FilterType.TimeLine) {
                        loadAgenda(sessionsQuery, 100028);
                        break;
                    }
                    if (!AgendaManager.chatType.equalsIgnoreCase(notification)
                            && !AgendaManager.checkinType.equalsIgnoreCase(notification)) {
                        if (callback != null) {
                            callback.dismiss();
                        }
                        loadAgenda(sessionsQuery, 100019);
                    }
                }
                break;
            case 100025:
                if (data != null && data instanceof Boolean) {
                    // Without a remote-only launcher the personal agenda loads right away.
                    if (!AgendaSettings.hasRemoteOnlyLauncher()) {
                        if (groupMode == FilterType.TimeLine) {
                            loadAgenda(myAgendaQuery, 100029);
                            break;
                        }
                        if (callback != null) {
                            callback.dismiss();
                        }
                        loadAgenda(myAgendaQuery, 100026);
                        break;
                    }
                    // A server-backed agenda with a remote-only launcher runs a second silent sync
                    // (100027) before loading.
                    if (!AgendaSettings.getCurrentSettings().isStoreLocally()) {
                        requestAgendaSilently(false, 100027);
                        break;
                    }
                    if (groupMode == FilterType.TimeLine) {
                        loadAgenda(myAgendaQuery, 100029);
                        break;
                    }
                    loadAgenda(myAgendaQuery, 100026);
                }
                break;
            case 100027: {
                if (groupMode == FilterType.TimeLine) {
                    loadAgenda(myAgendaQuery, 100029);
                    break;
                }
                if (callback != null) {
                    callback.dismiss();
                }
                // After the second sync the local agenda is loaded and pending meetings are
                // counted.
                loadAgenda(myAgendaQuery, 100026);
                loadPendingMeetings();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Holds the views of one session in the timeline
     */
    class SessionViewHolder {
        /**
         * Views of one timeline card; each card gets its own holder.
         */
        private View rowView;
        private TextView titleText;
        private TextView extraLineText;
        private TextView timeText;
        private TextView locationText;
        private TextView speakersText;
        private ImageView starImage;
        private ImageView trackColor1Image;
        private ImageView trackColor2Image;
        private ImageView trackColor3Image;
        private ImageView trackColor4Image;
        private ImageView trackColor5Image;
        private LinearLayout sessionLayout;
        private RelativeLayout locationRow;
        private RelativeLayout speakerRow;
        private LinearLayout tagContainer;
        private LinearLayout circleContainer;
        private View sideLine;
        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;
        private GradientDrawable track1Circle;
        private GradientDrawable track2Circle;
        private GradientDrawable track3Circle;
        private GradientDrawable track4Circle;
        private GradientDrawable track5Circle;

        /**
         * Finds the views and sets up fonts and colors
         *
         * @param itemView view of one session
         */
        public SessionViewHolder(View itemView) {
            // Fonts and default text colors are applied once here; bindSession overrides colors
            // per row.
            rowView = itemView;
            titleText = (TextView) itemView.findViewById(R.id.tv_session_name);
            extraLineText = (TextView) itemView.findViewById(R.id.tv_session_premium_extra_line);
            timeText = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
            locationText = (TextView) itemView.findViewById(R.id.tv_session_location);
            speakersText = (TextView) itemView.findViewById(R.id.tv_session_speakers);
            starImage = (ImageView) itemView.findViewById(R.id.image_view_star_my_agenda_timeline);
            trackColor1Image = (ImageView) itemView.findViewById(R.id.track_color1);
            trackColor2Image = (ImageView) itemView.findViewById(R.id.track_color2);
            trackColor3Image = (ImageView) itemView.findViewById(R.id.track_color3);
            trackColor4Image = (ImageView) itemView.findViewById(R.id.track_color4);
            trackColor5Image = (ImageView) itemView.findViewById(R.id.track_color5);
            sessionLayout = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
            locationRow = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
            speakerRow = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
            circleContainer = (LinearLayout) itemView.findViewById(R.id.linear_circle);
            sideLine = itemView.findViewById(R.id.side_line);
            meetingImage = (ImageView) itemView.findViewById(R.id.meeting_image);
            speakerImage = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
            locationImage = (ImageView) itemView.findViewById(R.id.iv_session_location);
            ViewUtils.applyFont(titleText);
            ViewUtils.setTextColorById(R.id.tv_session_name, textColor, itemView);
            ViewUtils.applyFont(extraLineText);
            ViewUtils.setTextColorById(R.id.tv_session_premium_extra_line, textColor, itemView);
            ViewUtils.applyFont(timeText);
            ViewUtils.setTextColorById(R.id.tv_session_date_and_time, textColor, itemView);
            ViewUtils.applyFont(locationText);
            ViewUtils.setTextColorById(R.id.tv_session_location, textColor, itemView);
            ViewUtils.applyFont(speakersText);
            ViewUtils.setTextColorById(R.id.tv_session_speakers, textColor, itemView);

            LayerDrawable bgDrawable1 = (LayerDrawable) trackColor1Image.getDrawable();
            LayerDrawable bgDrawable2 = (LayerDrawable) trackColor2Image.getDrawable();
            LayerDrawable bgDrawable3 = (LayerDrawable) trackColor3Image.getDrawable();
            LayerDrawable bgDrawable4 = (LayerDrawable) trackColor4Image.getDrawable();
            LayerDrawable bgDrawable5 = (LayerDrawable) trackColor5Image.getDrawable();

            // Each track image holds a layer list whose track_circle layer is recolored by
            // bindSession.
            track1Circle = (GradientDrawable) bgDrawable1.findDrawableByLayerId(R.id.track_circle);
            track2Circle = (GradientDrawable) bgDrawable2.findDrawableByLayerId(R.id.track_circle);
            track3Circle = (GradientDrawable) bgDrawable3.findDrawableByLayerId(R.id.track_circle);
            track4Circle = (GradientDrawable) bgDrawable4.findDrawableByLayerId(R.id.track_circle);
            track5Circle = (GradientDrawable) bgDrawable5.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Hide layout for location
         */
        public void hideLocation() {
            // Hides the whole location row, icon included.
            locationRow.setVisibility(View.GONE);
        }

        /**
         * Show layout for location
         */
        public void showLocation(String location) {
            // Shows the location row with the given text.
            locationRow.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }
    }
}
