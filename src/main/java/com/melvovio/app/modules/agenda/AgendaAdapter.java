/*
 * Feeds a RecyclerView agenda with two kinds of rows: date or text headers (view type 0) and
 * session or meeting rows (view type 1). It also answers the sticky-header and fast-scroll bubble
 * callbacks. The constructor loads labels, colors, track colors, the zone abbreviation and the
 * language once, and binding reads those cached fields afterwards. Star taps arrive in onClick,
 * which checks agenda settings, connectivity and login before it sets the session's ismyagenda
 * flag and informs the ItemActionListener, either directly or through a confirmation dialog. Row
 * taps open session detail, return a chat link, or start check-in, depending on parentType.
 */
package com.melvovio.app.modules.agenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.StatusLabel;
import com.melvovio.sisglobalforum20197935.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import appsettings.AppPrefs;
import androidx.core.content.ContextCompat;
import app.database.AppDatabase;
import inbox.LoginManager;
import meetings.ItemActionListener;
import meetings.ItemsCallback;
import meetings.ListItem;
import meetings.SessionItem;
import meetings.TextItem;

/**
 * One adapter instance is the click listener for every star icon it binds. The tapped row is
 * recovered from the ViewTag stored on the icon, so no per-row listener object is needed for
 * stars.
 */
public class AgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RecyclerViewFastScroller.StickyHeaderCallback, View.OnClickListener, ItemsCallback,
        HeaderItemDecoration.StickyHeaderInterface {

    /**
     * Rows in display order. The list is replaced as a whole by updateData and onItemsLoaded, and
     * this class does not add or remove entries. Each element must report view type 0 and be a
     * TextItem, or report view type 1 and be a SessionItem, because the casts in binding rely on
     * that pairing.
     */
    private List<ListItem> items = new ArrayList<>();
    private final FragmentActivity activity;
    private Context context;

    /**
     * Color string used for the side line and for finding the filtered track among a session's
     * dots. It is either a value from the tracks table or "#" plus the hex of a resource color, so
     * it must stay parseable by Color.parseColor.
     */
    private String trackColor;
    private String meetingLabel;
    private String dateLocale;
    /**
     * Tint for the filled star of a non-premium agenda session and for the meeting icon.
     */
    private int overlayColor;
    private int buttonBgColor;
    private String removeLabel;
    private String addLabel;
    private int premiumBgColor;
    private int premiumTextColor;
    private int textColor;
    private int navbarColor;
    private String closedLabel;
    /**
     * Assigned only in onAttachedToRecyclerView and used as the Snackbar anchor in onClick, so
     * star feedback depends on the adapter being attached first.
     */
    private RecyclerView recyclerView;
    /**
     * Despite the name, this holds the event's time zone abbreviation rather than a date pattern.
     * onBindViewHolder appends it after each time range when it is not blank.
     */
    private String eventDateFormat;
    private String registrationRequiredLabel;
    private String fullLabel;
    private String registeredLabel;
    /**
     * Maps track id to color for the current event. It is built once in loadTrackColors and is not
     * rebuilt by updateData, so it reflects the tracks present when the adapter was created.
     */
    private HashMap<String, String> trackColors;
    private boolean readOnly;
    /**
     * Compared case-insensitively with AgendaManager.chatType and checkinType. It decides what a
     * row tap does and hides the star for those two parents.
     */
    private String parentType;
    private DataRow filter;
    private ItemActionListener listener;
    /**
     * Together with filter, this decides which trackColor is used and whether a session's track
     * dots are reordered so the filtered track comes first.
     */
    private AgendaFragment2.FilterType filterType;

    /**
     * initialize() reads filterType and filter through resolveTrackColor, so both must be assigned
     * before that call, as they are here. For a Track filter, filter must be non-null. The
     * activity doubles as the Context for resources, date formatting and connectivity checks.
     */
    public AgendaAdapter(List<ListItem> items, FragmentActivity activity, ItemActionListener listener, AgendaFragment2.FilterType filterType, DataRow filter, boolean sets, boolean readOnly, String parentType) {
        this.items = items;
        this.activity = activity;
        this.context = activity;
        this.filter = filter;
        this.listener = listener;
        this.filterType = filterType;
        this.readOnly = readOnly;
        initialize();
        this.parentType = parentType;
    }

    /**
     * Used by the server-backed star path when no registrant with an id is stored. The listener
     * owns the login flow.
     */
    private void requestLogin() {
        listener.startLogin();
    }

    /**
     * Stores the language configured for the current event. It is passed to DateFormatter for both
     * header dates and session times.
     */
    private void loadDateLocale() {
        dateLocale = AppSettingsUtils.getLanguage(context, EventManager.getInstance().getEventId());
        HashMap<String, Runnable> map = new HashMap<>();
    }

    /**
     * All text comes from AppPrefs raw strings. The remove and add format strings receive the "my
     * agenda" title as their argument. String.format ignores surplus arguments, so a string
     * without a placeholder is shown unchanged. These two labels become the star's content
     * description.
     */
    private void loadLabels() {
        meetingLabel = AppPrefs.getRawString("meeting_label_meeting");
        String myAgendaLabel = AppPrefs.getRawString("agenda_title_myagenda");
        removeLabel = String.format(AppPrefs.getRawString("persprog_label_remove_android"), myAgendaLabel);
        addLabel = String.format(AppPrefs.getRawString("persprog_label_add_android"), myAgendaLabel);
        fullLabel = AppPrefs.getRawString("session_label_full");
        closedLabel = AppPrefs.getRawString("session_label_closed");
        registrationRequiredLabel = AppPrefs.getRawString("session_label_registrationrequired");
        registeredLabel = AppPrefs.getRawString("session_label_registered");
    }


    /**
     * Asks before replacing scheduled sessions that overlap the tapped one. On Yes, each conflict
     * gets ismyagenda set to "0" and is reported along with the new session. The local path
     * reports through onUpdated and the server path through onChanged, which leaves it to the
     * listener to apply both changes. Only Yes carries a listener here.
     */
    private void showConflictDialog(final int position, final List<DataRow> conflicts, final boolean isLocal, String message, final DataRow session) {

        InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View btn, InfoDialog dialog) {
                // An empty conflicts list skips the loop, leaving only the final notifyItemChanged
                // to re-bind the row.
                for (DataRow conflict : conflicts) {
                    conflict.values.put("ismyagenda", "0");
                    if (isLocal) {
                        listener.onUpdated(conflict, session);
                    } else {
                        listener.onChanged(conflict, session);
                    }
                    // position is the adapter position captured when the star was bound.
                    // Re-binding that row lets the star and tags redraw from the edited flags.
                    notifyItemChanged(position);
                    dialog.dismiss();

                }
                notifyItemChanged(position);

            }
        };

        DialogFactory.showDialog(activity, false, message, "",
                AppPrefs.getRawString("general_alert_button_yes"),
                AppPrefs.getRawString("general_alert_button_no"),
                positiveListener, null);
    }

    /**
     * Colors are stored as ints in preferences and read once. Binding uses them to distinguish
     * premium, normal and meeting rows, to color the star, and to color headers.
     */
    private void loadColors() {
        premiumBgColor = AppPrefs.getInt("premiumCellBgColor");
        premiumTextColor = AppPrefs.getInt("premiumCellTextColor");
        textColor = AppPrefs.getInt("textcolor");
        navbarColor = AppPrefs.getInt("navbarColor");
        overlayColor = AppPrefs.getInt("actionImageOverlayColor");
        buttonBgColor = AppPrefs.getInt("buttonBackgroundColor");

    }

    /**
     * Queries the tracks table for the current event id. A later row with a repeated id overwrites
     * the earlier color in the map.
     */
    private void loadTrackColors() {

        trackColors = new HashMap<>();
        for (DataRow row : AppDatabase.queryWhere("tracks", "eventid", EventManager.getInstance().getEventId())) {
            trackColors.put(row.get("id"), row.get("color"));
        }
    }

    /**
     * Chooses trackColor from the filter. With a Track filter, the name " No Track" (leading
     * space, compared case-insensitively) uses sideline_color. Otherwise the color mapped from
     * filterid is used when it is not blank. Failing that, a name equal to the "track not defined"
     * label gives grey, and any other name gives black. Every other filter type uses
     * sideline_color. Resource colors are turned into "#" plus Integer.toHexString, which gives
     * eight hex digits (alpha first) for opaque colors.
     */
    private void resolveTrackColor() {
        if (filterType == AgendaFragment2.FilterType.Track) {
            if (filter.getOrDefault("filtername", "").equalsIgnoreCase(" No Track")) {
                trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.sideline_color));
            } else {
                String trackColorValue = trackColors.get(filter.get("filterid"));
                if (!StringUtil.isBlankOrNull(trackColorValue)) {
                    trackColor = trackColorValue;
                } else if (filter.getOrDefault("filtername", "").equalsIgnoreCase(AppPrefs.getRawString("session_action_track_not_defined"))) {
                    trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.grey));
                } else {
                    trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.black));
                }
            }
        } else {
            trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.sideline_color));
        }
        readOnly = readOnly;
        String myAgendaLabel = AppPrefs.getRawString("agenda_title_myagenda");
        parentType = parentType;
    }

    /**
     * Sets the accessibility text for the star from the session's current state. Only ismyagenda
     * "1" (case-insensitive) gets removeLabel. A missing key defaults to "0", and that or any
     * other value gets addLabel.
     */
    private void setStarContentDescription(ImageView star, DataRow session) {
        String ismyagenda = session.getOrDefault("ismyagenda", "0");
        boolean isMyAgenda = ismyagenda.equalsIgnoreCase("1");

        if (isMyAgenda) {
            star.setContentDescription(removeLabel);
        } else {
            star.setContentDescription(addLabel);
        }
    }

    /**
     * Looks up the zone abbreviation for the current event id and keeps it for the time line of
     * each session row.
     */
    @SuppressLint("SimpleDateFormat")
    private void loadDateFormat() {
        String eventId = EventManager.getInstance().getEventId();
        eventDateFormat = DateUtils3.getZoneAbbreviation(eventId);
    }


    /**
     * Order matters: loadTrackColors must run before resolveTrackColor, because the latter reads
     * the trackColors map to find the filtered track's color.
     */
    private void initialize() {
        loadLabels();
        loadColors();
        loadTrackColors();
        resolveTrackColor();
        loadDateFormat();
        loadDateLocale();
    }

    /**
     * Confirms removal of the given sessions from my agenda. On Yes, each session gets ismyagenda
     * "0" and is reported with a null second argument, since no replacement session exists. Local
     * storage reports through onUpdated and the server path through onChanged. On No, the dialog
     * closes and onItemsChanged lets the listener refresh.
     */
    private void showRemoveDialog(final int position, final List<DataRow> sessions, final boolean isLocal, String message) {

        final boolean[] isProgress = new boolean[1];

        InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View btn, InfoDialog dialog) {
                // The flag is changed on the shared DataRow itself, so the bound row shows the new
                // state when notifyItemChanged re-binds it.
                for (DataRow session : sessions) {
                    session.values.put("ismyagenda", "0");
                    if (isLocal) {
                        listener.onUpdated(session, null);
                    } else {
                        listener.onChanged(session, null);
                    }
                    notifyItemChanged(position);
                    dialog.dismiss();

                }

            }
        };
        // Only a non-null dialog is dismissed, and only in that case is the listener told to
        // refresh its items.
        InfoDialog.NegativeListener negativeListener = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View btn, InfoDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    isProgress[0] = false;
                    listener.onItemsChanged();
                }
            }
        };
        DialogFactory.showDialog(activity, false, message, "",
                AppPrefs.getRawString("general_alert_button_yes"),
                AppPrefs.getRawString("general_alert_button_no"),
                positiveListener, negativeListener);

    }

    /**
     * Callback from the item loader. The list reference is swapped immediately, but the refresh is
     * posted to the current thread's Handler, so notifyDataSetChanged runs on a later pass of the
     * message queue rather than inside this callback. new Handler() needs a Looper on the calling
     * thread. The done flag is not consulted.
     */
    @Override
    public void onItemsLoaded(List<ListItem> items, boolean done) {
        this.items = items;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }


    /**
     * The view type comes from each ListItem. onCreateViewHolder understands only 0 and 1 and
     * returns a null holder for any other value.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Type 0 rows are headers. This check drives getHeaderPosition and the sticky-header
     * decoration.
     */
    @Override
    public boolean isHeader(int position) {
        return getItemViewType(position) == 0;
    }

    /**
     * Replaces items, filter type and filter, then recomputes trackColor, which must happen before
     * the full refresh so that re-bound rows use the new side-line color. The trackColors map is
     * not reloaded here. The showHeader argument is not consulted.
     */
    public void updateData(List<ListItem> items, AgendaFragment2.FilterType type, DataRow filter, boolean showHeader) {
        this.items = items;
        this.filterType = type;
        this.filter = filter;
        resolveTrackColor();
        notifyDataSetChanged();
    }

    /**
     * Stored as the star icon's tag so that the shared onClick can recover which session was
     * tapped and the position to refresh.
     */
    class ViewTag {
        private DataRow session;
        private int position;

        public ViewTag(DataRow session, int position) {
            this.session = session;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public DataRow getSession() {
            return session;
        }
    }

    /**
     * Inflates the header layout for type 0 and the session layout for type 1. Any other type
     * falls through to a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0: {
                view = inflater.inflate(R.layout.agenda_recycle_header_layout, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            }
            case 1: {
                view = inflater.inflate(R.layout.agenda_recycle_view, parent, false);
                viewHolder = new SessionViewHolder(view);
                break;
            }
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Handles star taps only, identified by view id. With local storage, read-only mode shows a
     * message. Otherwise, a session not yet in the agenda is added after the parallel-session and
     * full checks, and one already in it goes to the remove dialog. Server storage adds two
     * preconditions, connectivity and a logged-in registrant with an id, and falls back to a
     * message or requestLogin.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_view_star_my_agenda) {
            ViewTag viewTag = (ViewTag) v.getTag();
            int position = viewTag.getPosition();
            final DataRow session = viewTag.getSession();
            // A missing starttime or endtime defaults to "0", so the conflict check cannot run;
            // the tap is logged and ignored.
            String starttime = session.getOrDefault("starttime", "0");
            String endtime = session.getOrDefault("endtime", "0");
            if ("0".equals(starttime) || "0".equals(endtime)) {
                AppConstants.Logger.error("AgendaAdapter", "Start or End Time unavailable");
                return;
            }
            // Normalizes times to the "h" separator before conversion. For example, "09:30"
            // becomes "09h30", the part after "h" is "30", and both are passed to
            // AgendaManager.convertTime. A value already using "h" is unchanged. A value with
            // neither separator would make index 1 of the split out of range, and nothing in
            // onClick catches that.
            starttime = starttime.replace(":", "h");
            String filterTime = starttime.split("h")[1];
            endtime = endtime.replace(":", "h");
            String isMyAgenda = session.getOrDefault("ismyagenda", "0");
            boolean isAgenda = isMyAgenda.equalsIgnoreCase("1");
            String date = session.get("date");
            String endTime = endtime.split("h")[1];
            starttime = AgendaManager.convertTime(starttime, filterTime);
            endtime = AgendaManager.convertTime(endtime, endTime);
            String isFull = session.getOrDefault("isfull", "0");
            boolean isFullAgenda = isFull.equalsIgnoreCase("1");

            // With local storage, changes go through onSelected, onUpdated or onChanged callbacks
            // without needing a network or a login.
            if (AgendaSettings.getCurrentSettings().isStoreLocally()) {
                if (AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {
                    Snackbar.make(recyclerView,
                            AppPrefs.getRawString("agenda_info_msg_not_allow_to_perform_this_action"),
                            Snackbar.LENGTH_LONG).show();
                } else {

                    if (!isAgenda) {
                        // ADDING SESSION TO AGENDA
                        if (!AgendaSettings.getCurrentSettings().allowParallelSessions() && AgendaSettings.getCurrentSettings().hasSessionAt(date, starttime, endtime)) {
                            List<DataRow> conflictingSessions = AgendaSettings.getCurrentSettings().getSessionsAt(date, starttime, endtime);
                            showConflictDialog(position, conflictingSessions, true,
                                    AppPrefs.getRawString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                        } else {
                            if (isFullAgenda) {
                                Snackbar.make(recyclerView,
                                        AppPrefs.getRawString("session_label_full"),
                                        Snackbar.LENGTH_LONG).show();
                            } else {
                                // The flag is set on the row before onSelected, so the listener
                                // receives the session already marked, and the re-bind shows the
                                // filled star.
                                session.values.put("ismyagenda", "1");
                                listener.onSelected(session);
                                notifyItemChanged(position);

                            }
                        }
                    } else {
                        // REMOVING FROM AGENDA

                        List<DataRow> singleSessions = new ArrayList<>();
                        singleSessions.add(session);

                        // Removal always asks first. The single tapped session is wrapped in a
                        // list because showRemoveDialog also serves multi-session callers.
                        showRemoveDialog(position, singleSessions, true,
                                AppPrefs.getRawString("agenda_remove_alert_message"));
                    }
                }
            } else {
                // Server-stored agendas need connectivity before anything else, and the offline
                // case only shows a connection message.
                if (NetworkState.isOnline(context)) {
                    if (AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {

                        Snackbar.make(recyclerView, AppPrefs.getRawString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                    } else if (LoginManager.getRegistrant(context) != null && LoginManager.getRegistrant(context).get("id") != null) {

                        if (!isAgenda) {
                            // ADDING SESSION TO AGENDA
                            if (!AgendaSettings.getCurrentSettings().allowParallelSessions() && AgendaSettings.getCurrentSettings().hasSessionAt(date, starttime, endtime)) {
                                List<DataRow> conflictingSessions = AgendaSettings.getCurrentSettings().getSessionsAt(date, starttime, endtime);
                                showConflictDialog(position, conflictingSessions, false,
                                        AppPrefs.getRawString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                            } else {
                                if (isFullAgenda) {
                                    Snackbar.make(recyclerView, AppPrefs.getRawString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                } else {
                                    // On the server path, an add calls onFinish, marks the row,
                                    // reports it through onRemoved, then re-binds. The flag is set
                                    // before the listener call, as in the local path.
                                    listener.onFinish();
                                    session.values.put("ismyagenda", "1");
                                    listener.onRemoved(session);
                                    notifyItemChanged(position);
                                }
                            }
                        } else {
                            // REMOVING FROM AGENDA

                            listener.onFinish();
                            List<DataRow> singleSessions = new ArrayList<>();
                            singleSessions.add(session);

                            showRemoveDialog(position, singleSessions, false,
                                    AppPrefs.getRawString("agenda_remove_alert_message"));
                        }

                    } else {

                        requestLogin();
                    }

                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString("general_alert_message_please_check_your_connection"), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Keeps the RecyclerView so onClick can anchor Snackbars to it.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Binds the sticky header view with the same rules onBindViewHolder uses for header rows, so
     * both copies must be changed together. Text containing "/" is treated as a dd/MM/yyyy date
     * and reformatted in the event language. Any other text is uppercased as is.
     */
    @Override
    public void bindHeaderView(View view, int position) {
        TextItem headerItem = (TextItem) items.get(position);

        TextView headerText = (TextView) view.findViewById(R.id.header_text);
        ViewUtils.applyFont(headerText);
        ViewUtils.setTextColorById(R.id.header_text, buttonBgColor, view);

        if (headerItem.getText().contains("/")) {
            // "00/00/0000" is a marker for rows without a date, and its header is left blank.
            if (headerItem.getText().equals("00/00/0000")) {
                headerText.setText("");
                return;
            }
            Date date;
            try {
                // If parsing fails, the current date is shown instead of the raw text. A blank
                // formatted result leaves the view's previous text in place.
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(headerItem.getText());
            } catch (ParseException e) {
                date = new Date();
                e.printStackTrace();
            }
            String date_ = DateFormatter.formatEventDateLocale(activity, date, dateLocale);
            if (!StringUtil.isBlankOrNull(date_)) {
                headerText.setText(date_.toUpperCase());
            }
        } else {
            if (headerItem.getText() != null) {
                headerText.setText(headerItem.getText().toUpperCase());
            }
        }
    }

    /**
     * Text shown in the fast-scroll bubble: the session name for session rows, the raw header text
     * for headers, and "" for any other item. Out-of-range positions and null items give null.
     */
    @Override
    public String getBubbleText(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }

        ListItem item = items.get(position);

        if (item == null || items.size() < 1) {
            return null;
        }

        if (item instanceof SessionItem) {
            SessionItem sessionItem = (SessionItem) item;
            DataRow session = sessionItem.getSession();
            return session.get("name");
        } else if (item instanceof TextItem) {
            TextItem textItem = (TextItem) item;
            return textItem.getText();
        } else {
            return "";
        }
    }

    /**
     * Every failure during binding, such as a bad cast, a missing view, an unparseable color or a
     * missing list index, is caught below and logged, which can leave a row partly bound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // lastItem marks a session that ends its group: it is the final list entry, or the next
        // item is null or a header. It decides whether the row and side line are stretched to join
        // the next row.
        boolean hasSeparator = items.get(position) instanceof SessionItem;
        final boolean lastItem;
        try {
            if (hasSeparator) {
                lastItem = items.size() == position + 1 || items.get(position + 1) == null || items.get(position + 1) instanceof TextItem;
            } else {
                lastItem = false;
            }
            int holderType = holder.getItemViewType();

            switch (holderType) {
                case 0: {
                    TextItem headerItem = (TextItem) items.get(position);
                    HeaderViewHolder mHeaderViewHolder = (HeaderViewHolder) holder;
                    if (headerItem.getText().contains("/")) {
                        // This return exits onBindViewHolder entirely, which is acceptable because
                        // nothing after the switch needs to run for headers.
                        if (headerItem.getText().equals("00/00/0000")) {
                            mHeaderViewHolder.setHeaderText("");
                            return;
                        }
                        Date date;
                        try {
                            date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(headerItem.getText());
                        } catch (ParseException e) {
                            date = new Date();
                            e.printStackTrace();
                        }
                        String date_ = DateFormatter.formatEventDateLocale(activity, date, dateLocale);
                        if (!StringUtil.isBlankOrNull(date_)) {
                            mHeaderViewHolder.setHeaderText(date_.toUpperCase());
                        }
                    } else {
                        if (headerItem.getText() != null) {
                            mHeaderViewHolder.setHeaderText(headerItem.getText().toUpperCase());
                        }
                    }
                    break;
                }
                case 1: {
                    SessionItem sessionItem = (SessionItem) items.get(position);
                    final SessionViewHolder sessionViewHolder = (SessionViewHolder) holder;
                    final DataRow session = sessionItem.getSession();
                    // Meetings are flagged by meeting "1" and get the meeting label prefixed to
                    // their name. Any other value, including a missing key, is a session.
                    if (session.getOrDefault("meeting", "0").equals("1")) {
                        sessionViewHolder.nameText.setText(meetingLabel + ": " + session.get("name"));
                    } else {
                        sessionViewHolder.nameText.setText(session.get("name"));
                    }

                    ViewTag starViewTag = new ViewTag(session, position);
                    // There are three styles. A session with a premium key gets the premium colors
                    // and an optional extra line. Other sessions get white backgrounds and
                    // textColor. Meetings get a tinted navbar background. Every branch resets all
                    // text colors and icons, which recycled holders need.
                    if (session.getOrDefault("meeting", "0").equals("0")) {
                        sessionViewHolder.sessionContainer.setAlpha(1.0F);
                        if (session.get("premium") != null) {
                            sessionViewHolder.sessionContainer.setBackgroundColor(premiumBgColor);
                            sessionViewHolder.nameText.setTextColor(premiumTextColor);
                            sessionViewHolder.dateTimeText.setTextColor(premiumTextColor);
                            sessionViewHolder.locationText.setTextColor(premiumTextColor);
                            sessionViewHolder.speakersText.setTextColor(premiumTextColor);
                            sessionViewHolder.speakerIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_inline_speaker1, premiumTextColor));
                            sessionViewHolder.locationIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_location_agenda1, premiumTextColor));
                            if (session.get("extraline") != null) {
                                sessionViewHolder.extraLineText.setVisibility(View.VISIBLE);
                                sessionViewHolder.extraLineText.setText(session.get("extraline"));
                                sessionViewHolder.extraLineText.setTextColor(premiumTextColor);
                            } else {
                                sessionViewHolder.extraLineText.setVisibility(View.GONE);
                            }

                        } else {
                            sessionViewHolder.extraLineText.setVisibility(View.GONE);
                            sessionViewHolder.sessionContainer.setBackgroundColor(Color.WHITE);
                            sessionViewHolder.nameText.setTextColor(textColor);
                            sessionViewHolder.extraLineText.setTextColor(textColor);
                            sessionViewHolder.dateTimeText.setTextColor(textColor);
                            sessionViewHolder.locationText.setTextColor(textColor);
                            sessionViewHolder.speakersText.setTextColor(textColor);
                            sessionViewHolder.speakerIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_inline_speaker, textColor));
                            sessionViewHolder.locationIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_location_agenda, textColor));

                        }
                    } else {
                        sessionViewHolder.extraLineText.setVisibility(View.GONE);
                        // Integer.toHexString(navbarColor).substring(2) drops the first two hex
                        // digits, which are the alpha byte when the color prints as eight digits,
                        // and "#1A" supplies a new, low alpha. A color with a zero alpha byte
                        // prints fewer digits, so the parse would fail and be caught by the outer
                        // handler.
                        sessionViewHolder.sessionContainer.setBackgroundColor(Color.parseColor("#1A" + Integer.toHexString(navbarColor).substring(2)));
                        sessionViewHolder.nameText.setTextColor(navbarColor);
                        sessionViewHolder.extraLineText.setTextColor(textColor);
                        sessionViewHolder.dateTimeText.setTextColor(textColor);
                        sessionViewHolder.locationText.setTextColor(textColor);
                        sessionViewHolder.speakersText.setTextColor(textColor);
                        sessionViewHolder.speakerIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_inline_speaker2, textColor));
                        sessionViewHolder.locationIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_location_agenda2, textColor));

                    }

                    // The opposite direction from onClick: stored times may use "h", so it is
                    // turned back into ":" to match the "HH:mm" parse pattern. For example,
                    // "14h05" becomes "14:05".
                    String starttime = session.getOrDefault("starttime", "").replace("h", ":");
                    String endtime = session.getOrDefault("endtime", "").replace("h", ":");
                    String dateTimeStr = DateFormatter.formatParsedEventTime(context, starttime, "HH:mm", dateLocale) + " - " +
                            DateFormatter.formatParsedEventTime(context, endtime, "HH:mm", dateLocale);


                    // Gives a line such as "start - end ABBR" when an abbreviation exists, or just
                    // the range otherwise.
                    if (!StringUtil.isBlankOrNull(eventDateFormat)) {
                        dateTimeStr += " " + eventDateFormat;
                    }

                    sessionViewHolder.dateTimeText.setText(dateTimeStr);

                    int height = 0;
                    int eventheight = 0;

                    // Sessions read their location from locationname and meetings from location. A
                    // key that is absent hides the whole location row.
                    if (session.getOrDefault("meeting", "0").equals("0")) {
                        if (session.hasKey("locationname")) {
                            sessionViewHolder.showLocation(session.get("locationname"));
                        } else {
                            sessionViewHolder.hideLocation();
                        }
                    } else {
                        if (session.hasKey("location")) {
                            sessionViewHolder.showLocation(session.get("location"));
                        } else {
                            sessionViewHolder.hideLocation();
                        }

                    }

                    // The speaker row appears only when speakernames is present.
                    if (session.get("speakernames") != null) {
                        sessionViewHolder.speakerRow.setVisibility(View.VISIBLE);
                        sessionViewHolder.speakersText.setText(session.get("speakernames"));
                    } else {
                        sessionViewHolder.speakerRow.setVisibility(View.GONE);
                    }

                    // The star drawable is chosen from premium presence and the ismyagenda flag.
                    // Premium rows use premiumTextColor when in the agenda and dark grey
                    // otherwise. Normal rows use overlayColor when in the agenda and dark grey
                    // otherwise. Values other than "0" or "1" fall to the final branch, drawn as
                    // not added.
                    if (session.getOrDefault("meeting", "0").equals("0")) {
                        sessionViewHolder.starIcon.setVisibility(View.VISIBLE);

                        if (session.get("premium") != null && session.getOrDefault("ismyagenda", "0").equalsIgnoreCase("1")) {
                            sessionViewHolder.starIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_star_agenda_filled1, premiumTextColor));
                        } else if (session.get("premium") != null && session.getOrDefault("ismyagenda", "0").equalsIgnoreCase("0")) {
                            sessionViewHolder.starIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_star_agenda1, ContextCompat.getColor(activity, R.color.dark_grey)));

                        } else if (session.get("premium") == null && session.getOrDefault("ismyagenda", "0").equalsIgnoreCase("1")) {
                            sessionViewHolder.starIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_star_agenda_filled, overlayColor));
                        } else if (session.get("premium") == null && session.getOrDefault("ismyagenda", "0").equalsIgnoreCase("0")) {
                            sessionViewHolder.starIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_star_agenda, ContextCompat.getColor(activity, R.color.dark_grey)));
                        } else {
                            sessionViewHolder.starIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_star_agenda, ContextCompat.getColor(activity, R.color.dark_grey)));
                        }
                    } else {
                        sessionViewHolder.starIcon.setVisibility(View.GONE);
                    }


                    // Star visibility is assigned several times, and each later assignment
                    // overrides the earlier ones. The final result hides the star when my agenda
                    // is read-only, when the parent is chat or check-in, or when registration tags
                    // are shown (the assignment after the tag chain). Meetings always hide both
                    // star and tags.
                    if (session.getOrDefault("meeting", "0").equals("0")) {
                        sessionViewHolder.tagContainer.setVisibility(View.VISIBLE);

                        if (AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {
                            sessionViewHolder.starIcon.setVisibility(View.GONE);
                        } else {
                            sessionViewHolder.starIcon.setVisibility(View.VISIBLE);
                        }

                        if (!AgendaSettings.getCurrentSettings().isMyAgendaReadOnly() && !AgendaManager.chatType.equalsIgnoreCase(parentType)
                                && !AgendaManager.checkinType.equalsIgnoreCase(parentType)) {
                            sessionViewHolder.starIcon.setVisibility(View.VISIBLE);
                        } else {
                            sessionViewHolder.starIcon.setVisibility(View.GONE);
                        }

                        // Tags appear only when the session requires registration, registration is
                        // enabled, and my agenda is editable. Full shows Full, plus Registered if
                        // the session is in the agenda. Closed shows Closed. A session in the
                        // agenda shows Registered. Anything else shows Registration required.
                        String registrationRequired = session.getOrDefault("registrationrequired", "0");
                        if (!registrationRequired.equalsIgnoreCase("1") || !AgendaSettings.getCurrentSettings().isSessionRegistrationEnabled()) {
                            sessionViewHolder.tagContainer.setVisibility(View.GONE);
                        } else if (AgendaSettings.getCurrentSettings().isMyAgendaReadOnly()) {
                            sessionViewHolder.tagContainer.setVisibility(View.GONE);
                        } else {
                            sessionViewHolder.tagContainer.setVisibility(View.VISIBLE);
                            String isFull = session.getOrDefault("isfull", "0");
                            boolean isFullAgenda = isFull.equalsIgnoreCase("1");
                            String isClosed = session.getOrDefault("isclosed", "0");
                            boolean isClosedAgenda = isClosed.equalsIgnoreCase("1");
                            String ismyagenda = session.getOrDefault("ismyagenda", "0");
                            boolean isAgenda = ismyagenda.equalsIgnoreCase("1");
                            // Holders are recycled, so old labels must be removed before new ones
                            // are added, or they would pile up.
                            sessionViewHolder.tagContainer.removeAllViews();
                            if (isFullAgenda) {
                                sessionViewHolder.tagContainer.addView(new StatusLabel(activity, fullLabel, sessionViewHolder.fullColor, sessionViewHolder.fullColor, true));
                                if (isAgenda) {
                                    sessionViewHolder.tagContainer.addView(new StatusLabel(activity, registeredLabel, sessionViewHolder.registeredColor, sessionViewHolder.registeredColor, true));
                                }
                            } else if (isClosedAgenda) {
                                sessionViewHolder.tagContainer.addView(new StatusLabel(activity, closedLabel, sessionViewHolder.closedColor, sessionViewHolder.closedColor, true));
                            } else if (isAgenda) {
                                sessionViewHolder.starIcon.setVisibility(View.GONE);
                                sessionViewHolder.tagContainer.addView(new StatusLabel(activity, registeredLabel, sessionViewHolder.registeredColor, sessionViewHolder.registeredColor, true));

                            } else if (!isClosedAgenda && !isFullAgenda && !isAgenda) {
                                sessionViewHolder.tagContainer.setVisibility(View.VISIBLE);
                                sessionViewHolder.starIcon.setVisibility(View.GONE);
                                sessionViewHolder.tagContainer.addView(new StatusLabel(activity, registrationRequiredLabel,
                                        sessionViewHolder.registrationRequiredColor, sessionViewHolder.registrationRequiredColor, true));
                            } else {
                                sessionViewHolder.tagContainer.setVisibility(View.GONE);
                                sessionViewHolder.starIcon.setVisibility(View.GONE);
                            }
                            sessionViewHolder.starIcon.setVisibility(View.GONE);
                        }
                    } else {
                        sessionViewHolder.tagContainer.setVisibility(View.GONE);
                        sessionViewHolder.starIcon.setVisibility(View.GONE);
                    }

                    // A row tap depends on parentType. For chat, it returns an intent holding a
                    // path built from the sessions launcher id and the session id, plus the name
                    // as message body, then finishes the activity. For check-in, it opens the
                    // activity for session check-in. Otherwise it opens the session detail with
                    // the current ismyagenda value.
                    if (session.getOrDefault("meeting", "0").equals("0")) {
                        sessionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AgendaManager.chatType.equalsIgnoreCase(parentType)) {
                                    Intent intent = new Intent();
                                    intent.putExtra("path", "path:launcherId:" + LauncherModules.getLauncherIdByTypeName(LauncherModules.SESSIONS,
                                            EventManager.getInstance().getEventId()) + "/detailId:" + session.get("id"));
                                    intent.putExtra("messagebody", session.get("name"));
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                } else if (AgendaManager.checkinType.equalsIgnoreCase(parentType)) {
                                    Intent intent = new Intent();
                                    intent.putExtra("parenttype", "session");
                                    intent.putExtra("parentid", session.get("id"));
                                    intent.putExtra("eventid", EventManager.getInstance().getEventId());
                                    NavigationUtils.openActivity(activity, intent, NavigationUtils.fragmentNameC, session.get("name"));
                                } else {
                                    Intent detailIntent = new Intent();
                                    detailIntent.putExtra("id", session.get("id"));
                                    detailIntent.putExtra("isFromAgenda", true);
                                    detailIntent.putExtra("myagenda", session.get("ismyagenda"));
                                    detailIntent.putExtra("isModuleAgenda", true);
                                    NavigationUtils.startWithTarget(activity, detailIntent, NavigationUtils.fragmentNameSessionDetail,
                                            AppPrefs.getRawString("session_title_detail"), NavigationUtils.NavigationTarget.Activity, false);
                                }
                            }
                        });
                    } else {

                        // Meetings always open the session detail screen marked as coming from an
                        // agenda meeting, whatever the parentType.
                        sessionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent();
                                intent.putExtra("id", session.get("id"));
                                intent.putExtra("isFromAgendaMeeting", true);
                                NavigationUtils.startWithTarget(activity, intent, NavigationUtils.fragmentNameSessionDetail,
                                        AppPrefs.getRawString("session_title_detail"), NavigationUtils.NavigationTarget.Activity, false);
                            }
                        });
                    }
                    // The star is wired even while hidden, so a re-bind that shows it needs no
                    // extra setup. The tag carries the position from this bind, which later
                    // dialogs and notifyItemChanged use.
                    sessionViewHolder.starIcon.setOnClickListener(this);
                    sessionViewHolder.starIcon.setTag(starViewTag);
                    setStarContentDescription(sessionViewHolder.starIcon, session);
                    // measure(0, 0) passes UNSPECIFIED specs in both directions, so the content
                    // reports its natural height. That height is later compared with the dot
                    // column and the meeting image.
                    sessionViewHolder.sessionContainer.measure(0, 0);
                    height = sessionViewHolder.sessionContainer.getMeasuredHeight();

                    // The side line uses the adapter-wide trackColor, not the session's own
                    // tracks.
                    sessionViewHolder.sideLine.setBackgroundColor(Color.parseColor(trackColor));
                    // trackscolor is a comma-separated list of color strings. Each entry is
                    // trimmed only when parsed or compared, so spaces after commas are allowed.
                    String colors = session.get("trackscolor");
                    String[] parts = null;
                    if (colors != null) {
                        parts = colors.split(",");
                    }
                    List listColors = new LinkedList<>();

                    if (parts != null && parts.length > 0) {
                        listColors = new LinkedList<>(Arrays.asList(parts));
                    }

                    // When filtering by track, move that track's color to the front
                    if (filterType == AgendaFragment2.FilterType.Track && listColors.size() > 0) {
                        // Finds the first entry equal to trackColor, trimmed and case-insensitive.
                        // For example, with entries A, B, C and trackColor matching B, position_
                        // is 1, and B is moved to the front, giving B, A, C.
                        int position_ = 0;
                        for (Object o : listColors) {
                            if (((String) o).trim().equalsIgnoreCase(trackColor)) {
                                break;
                            }
                            position_++;
                        }
                        // When nothing matches, position_ equals the size and is stepped back to
                        // the last index. So with A, B, C and no match, C moves to the front,
                        // giving C, A, B.
                        int prePosition = position_ - 1;
                        if (listColors.size() >= prePosition) {
                            if (position_ <= 0) {
                                position_ = 0;
                            } else if (listColors.size() == position_) {
                                position_ = prePosition;
                            }
                            if (listColors.size() > 0) {
                                String color = (String) listColors.get(position_);
                                listColors.remove(position_);
                                listColors.add(0, color);
                            }
                        }
                    }


                    // Shows one dot per color, up to five. A list longer than five shows only its
                    // first five entries. A blank entry is drawn in black, and a non-blank entry
                    // that Color.parseColor cannot read throws, which the outer catch logs.
                    if (listColors.size() > 0) {
                        int color = ContextCompat.getColor(activity, R.color.black);
                        if (listColors.size() >= 5) {
                            sessionViewHolder.circle1.setColor(StringUtil.isBlankOrNull((String) listColors.get(0)) ? color :
                                    Color.parseColor(((String) listColors.get(0)).trim()));

                            sessionViewHolder.circle2.setColor(StringUtil.isBlankOrNull(((String) listColors.get(1))) ? color :
                                    Color.parseColor(((String) listColors.get(1)).trim()));

                            sessionViewHolder.circle3.setColor(StringUtil.isBlankOrNull(((String) listColors.get(2))) ? color :
                                    Color.parseColor(((String) listColors.get(2)).trim()));

                            sessionViewHolder.circle4.setColor(StringUtil.isBlankOrNull(((String) listColors.get(3))) ? color :
                                    Color.parseColor(((String) listColors.get(3)).trim()));

                            sessionViewHolder.circle5.setColor(StringUtil.isBlankOrNull(((String) listColors.get(4))) ? color :
                                    Color.parseColor(((String) listColors.get(4)).trim()));

                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor4.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor5.setVisibility(View.VISIBLE);
                        } else if (listColors.size() == 4) {
                            sessionViewHolder.circle1.setColor(StringUtil.isBlankOrNull((String) listColors.get(0)) ? color :
                                    Color.parseColor(((String) listColors.get(0)).trim()));

                            sessionViewHolder.circle2.setColor(StringUtil.isBlankOrNull(((String) listColors.get(1))) ? color :
                                    Color.parseColor(((String) listColors.get(1)).trim()));

                            sessionViewHolder.circle3.setColor(StringUtil.isBlankOrNull(((String) listColors.get(2))) ? color :
                                    Color.parseColor(((String) listColors.get(2)).trim()));

                            sessionViewHolder.circle4.setColor(StringUtil.isBlankOrNull(((String) listColors.get(3))) ? color :
                                    Color.parseColor(((String) listColors.get(3)).trim()));

                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor4.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);

                        } else if (listColors.size() == 3) {
                            sessionViewHolder.circle1.setColor(StringUtil.isBlankOrNull((String) listColors.get(0)) ? color :
                                    Color.parseColor(((String) listColors.get(0)).trim()));

                            sessionViewHolder.circle2.setColor(StringUtil.isBlankOrNull(((String) listColors.get(1))) ? color :
                                    Color.parseColor(((String) listColors.get(1)).trim()));

                            sessionViewHolder.circle3.setColor(StringUtil.isBlankOrNull(((String) listColors.get(2))) ? color :
                                    Color.parseColor(((String) listColors.get(2)).trim()));

                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);
                        } else if (listColors.size() == 2) {
                            sessionViewHolder.circle1.setColor(StringUtil.isBlankOrNull((String) listColors.get(0)) ? color :
                                    Color.parseColor(((String) listColors.get(0)).trim()));

                            sessionViewHolder.circle2.setColor(StringUtil.isBlankOrNull(((String) listColors.get(1))) ? color :
                                    Color.parseColor(((String) listColors.get(1)).trim()));

                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.GONE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);
                        } else if (listColors.size() == 1) {
                            sessionViewHolder.circle1.setColor(StringUtil.isBlankOrNull((String) listColors.get(0)) ? color :
                                    Color.parseColor(((String) listColors.get(0)).trim()));

                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.GONE);
                            sessionViewHolder.trackColor3.setVisibility(View.GONE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);
                        } else {
                            sessionViewHolder.circle1.setColor(ContextCompat.getColor(activity, R.color.dark_grey));
                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.GONE);
                            sessionViewHolder.trackColor3.setVisibility(View.GONE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                        }
                    } else {
                        sessionViewHolder.circle1.setColor(ContextCompat.getColor(activity, R.color.dark_grey));
                        sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                        sessionViewHolder.trackColor2.setVisibility(View.GONE);
                        sessionViewHolder.trackColor3.setVisibility(View.GONE);
                        sessionViewHolder.trackColor4.setVisibility(View.GONE);
                        sessionViewHolder.trackColor5.setVisibility(View.GONE);
                    }

                    // The first dot's border layer is always painted white so the dot stands out
                    // against the side line.
                    LayerDrawable bgDrawable = (LayerDrawable) sessionViewHolder.trackColor1.getDrawable();
                    final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.track_border_circle);
                    shape.setColor(ContextCompat.getColor(activity, R.color.white));

                    // The row height is the larger of the content height and the dot column
                    // height, so neither gets clipped.
                    sessionViewHolder.circleContainer.measure(0, 0);
                    eventheight = sessionViewHolder.circleContainer.getMeasuredHeight();

                    if (height > eventheight) {
                        eventheight = height;
                    }

                    // Rows that do not end a group grow by 5 px and their side line by 25 px, so
                    // the line runs on into the next row. A group's last row keeps the measured
                    // height so the line stops there.
                    if (lastItem) {
                        sessionViewHolder.sessionContainer.getLayoutParams().height = eventheight;
                        sessionViewHolder.sideLine.getLayoutParams().height = eventheight;
                    } else {
                        sessionViewHolder.sessionContainer.getLayoutParams().height = eventheight + 5;
                        sessionViewHolder.sideLine.getLayoutParams().height = eventheight + 25;
                    }
                    sessionViewHolder.sideLine.requestLayout();

                    // Meetings swap the dots for a tinted meeting icon. The height is raised to at
                    // least the icon's measured height, then the container and side line are
                    // resized again with their own offsets, replacing the values set above.
                    if (session.getOrDefault("meeting", "0").equals("1")) {
                        sessionViewHolder.meetingImage.setVisibility(View.VISIBLE);
                        sessionViewHolder.meetingImage.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_timeline_meeting, overlayColor));
                        sessionViewHolder.circleContainer.setVisibility(View.GONE);

                        sessionViewHolder.meetingImage.measure(0, 0);
                        int imageHeight = sessionViewHolder.meetingImage.getMeasuredHeight();
                        if (height <= imageHeight) {
                            height = imageHeight;
                        }

                        if (lastItem) {
                            sessionViewHolder.sessionContainer.getLayoutParams().height = height;
                            sessionViewHolder.sideLine.getLayoutParams().height = eventheight;
                        } else {
                            sessionViewHolder.sessionContainer.getLayoutParams().height = height + 5;
                            sessionViewHolder.sideLine.getLayoutParams().height = height + 10;
                        }

                        // The meeting side line is redrawn with a selector drawable built from
                        // this fixed color value, replacing the trackColor background set earlier.
                        sessionViewHolder.sideLine.setBackground(ViewUtils.getSelectorDrawable(1724697804));
                        sessionViewHolder.sideLine.requestLayout();
                    } else {
                        sessionViewHolder.meetingImage.setVisibility(View.GONE);
                        sessionViewHolder.circleContainer.setVisibility(View.VISIBLE);
                    }

                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            AppConstants.Logger.error("Agenda Adapter", "Error code  agenda List " + e);
        }
    }

    /**
     * Walks backward from itemPosition to the nearest header. Index 0 is not tested and is
     * returned when no header is found at 1 or above, so the list is expected to begin with a
     * header.
     */
    @Override
    public int getHeaderPosition(int itemPosition) {
        for (int i = itemPosition; i > 0; i--) {
            if (isHeader(i)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every sticky header uses the same dedicated layout, whatever its position.
     */
    @Override
    public int getHeaderLayoutId(int headerPosition) {
        return R.layout.agenda_recycle_header_layout_sticky;
    }

    /**
     * Font and buttonBgColor are applied once, when the holder is created. This works because the
     * constructor's initialize() has already loaded the colors before any holder exists.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
            ViewUtils.applyFont(headerText);
            ViewUtils.setTextColorById(R.id.header_text, buttonBgColor, itemView);
        }

        public void setHeaderText(String text) {
            headerText.setText(text);
        }
    }

    /**
     * Holds the views of a session row and the GradientDrawable layers of its five track dots.
     * Status label colors are fixed RGB values, and the full and closed labels share one color.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {

        int fullColor = Color.rgb(231, 76, 60);
        int closedColor = Color.rgb(231, 76, 60);
        int registrationRequiredColor = Color.rgb(243, 156, 18);
        int registeredColor = Color.rgb(46, 204, 113);
        private TextView nameText;
        private TextView extraLineText;
        private TextView dateTimeText;
        private TextView locationText;
        private TextView speakersText;
        private ImageView speakerIcon;
        private ImageView locationIcon;
        private ImageView starIcon;
        private ImageView trackColor1;
        private ImageView trackColor2;
        private ImageView trackColor3;
        private ImageView trackColor4;
        private ImageView trackColor5;
        private LinearLayout sessionContainer;
        private RelativeLayout locationRow;
        private RelativeLayout speakerRow;
        private LinearLayout tagContainer;
        private LinearLayout circleContainer;
        private ImageView meetingImage;
        private View sideLine;

        private GradientDrawable circle1;
        private GradientDrawable circle2;
        private GradientDrawable circle3;
        private GradientDrawable circle4;
        private GradientDrawable circle5;

        /**
         * The text colors set here are starting values only, because onBindViewHolder sets every
         * text color again on each bind according to the row's style.
         */
        public SessionViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_session_name);
            extraLineText = (TextView) itemView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeText = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
            locationText = (TextView) itemView.findViewById(R.id.tv_session_location);
            speakersText = (TextView) itemView.findViewById(R.id.tv_session_speakers);
            speakerIcon = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
            locationIcon = (ImageView) itemView.findViewById(R.id.iv_session_location);
            starIcon = (ImageView) itemView.findViewById(R.id.image_view_star_my_agenda);
            trackColor1 = (ImageView) itemView.findViewById(R.id.track_color1);
            trackColor2 = (ImageView) itemView.findViewById(R.id.track_color2);
            trackColor3 = (ImageView) itemView.findViewById(R.id.track_color3);
            trackColor4 = (ImageView) itemView.findViewById(R.id.track_color4);
            trackColor5 = (ImageView) itemView.findViewById(R.id.track_color5);
            sessionContainer = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
            locationRow = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
            speakerRow = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
            circleContainer = (LinearLayout) itemView.findViewById(R.id.linear_circle);
            meetingImage = (ImageView) itemView.findViewById(R.id.meeting_image);
            sideLine = itemView.findViewById(R.id.side_line);

            ViewUtils.applyFont(nameText);
            ViewUtils.setTextColorById(R.id.tv_session_name, textColor, itemView);

            ViewUtils.applyFont(extraLineText);
            ViewUtils.setTextColorById(R.id.tv_session_premium_extra_line, textColor, itemView);

            ViewUtils.applyFont(dateTimeText);
            ViewUtils.setTextColorById(R.id.tv_session_date_and_time, textColor, itemView);

            ViewUtils.applyFont(locationText);
            ViewUtils.setTextColorById(R.id.tv_session_location, textColor, itemView);

            ViewUtils.applyFont(speakersText);
            ViewUtils.setTextColorById(R.id.tv_session_speakers, textColor, itemView);

            // Each dot's drawable must be a LayerDrawable with a GradientDrawable layer whose id
            // is track_circle. The casts here would fail for any other drawable, and binding
            // recolors only that layer.
            LayerDrawable bgDrawable1 = (LayerDrawable) trackColor1.getDrawable();
            LayerDrawable bgDrawable2 = (LayerDrawable) trackColor2.getDrawable();
            LayerDrawable bgDrawable3 = (LayerDrawable) trackColor3.getDrawable();
            LayerDrawable bgDrawable4 = (LayerDrawable) trackColor4.getDrawable();
            LayerDrawable bgDrawable5 = (LayerDrawable) trackColor5.getDrawable();

            circle1 = (GradientDrawable) bgDrawable1.findDrawableByLayerId(R.id.track_circle);
            circle2 = (GradientDrawable) bgDrawable2.findDrawableByLayerId(R.id.track_circle);
            circle3 = (GradientDrawable) bgDrawable3.findDrawableByLayerId(R.id.track_circle);
            circle4 = (GradientDrawable) bgDrawable4.findDrawableByLayerId(R.id.track_circle);
            circle5 = (GradientDrawable) bgDrawable5.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Hides the entire location row, icon included, rather than just clearing its text.
         */
        public void hideLocation() {
            locationRow.setVisibility(View.GONE);
        }

        /**
         * Shows the row again because a recycled holder may have had it hidden by hideLocation.
         */
        public void showLocation(String location) {
            locationRow.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }
    }
}
