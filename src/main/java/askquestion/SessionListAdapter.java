/*
 * Shows a list of event sessions in a RecyclerView and routes taps on them either to a rating and
 * review flow or to a question flow. Each row is a DataRow whose keys, such as name, location and
 * speakernames, fill an item view, and the same keys drive a text filter. Filtering never changes
 * the list in place: updateSessions builds a fresh adapter with the matching rows and swaps it
 * into the RecyclerView captured in onAttachedToRecyclerView, carrying over listType and settings.
 * The list type set through setListType picks the click path. The host fragment is reached through
 * a weak reference to start login when rating needs a logged-in user.
 */
package askquestion;

import app.askquestion.AskAQuestionFragment;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;
import app.rating.RatingReview;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.AppConstants.Logger;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.SessionViewHolder> {

    /**
     * Full list that filter searches; the constructor points it at the same list object as
     * sessions.
     */
    private List<DataRow> allSessions;
    /**
     * Rows currently bound and counted; adapter positions index into this list.
     */
    private List<DataRow> sessions;
    private FragmentActivity activity;
    /**
     * Held weakly so the adapter does not keep the fragment reachable; read again in notifyHost
     * and updateSessions.
     */
    private WeakReference<AskAQuestionFragment> hostRef;
    /**
     * Chooses the click path: "106" opens rating and review, and any other value, including the
     * default empty string, opens questions.
     */
    private String listType = "";
    /**
     * Set only in onAttachedToRecyclerView; updateSessions needs it, so it must not run before the
     * adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * Question settings; its displayquestions and allowanonymous keys steer the question click
     * path, and a null value makes that path do nothing.
     */
    private DataRow settings;
    /**
     * Despite its name, holds the time zone abbreviation for the current event, shown under each
     * end time.
     */
    private String dateFormat;

    /**
     * Both list fields share the given list, and the zone abbreviation is looked up once here for
     * the event current at construction.
     */
    public SessionListAdapter(List<DataRow> list, AskAQuestionFragment fragment, DataRow settings) {
        this.sessions = list;
        this.allSessions = list;
        hostRef = new WeakReference<>(fragment);
        // The activity is captured now and reused for every database, toast and navigation call
        // made on later clicks.
        this.activity = fragment.getActivity();
        this.settings = settings;
        dateFormat = DateUtils3.getZoneAbbreviation(EventManager.getInstance().getEventId());
    }


    /**
     * Starts login on the host fragment and does nothing if the fragment has been collected; used
     * when rating requires a logged-in user.
     */
    private void notifyHost() {
        if (hostRef != null && hostRef.get() != null) {
            hostRef.get().startLogin();
        }
    }

    /**
     * Swaps in a new adapter instead of notifying changes; the new one gets the list as both its
     * shown and full list and inherits listType and settings.
     */
    public void updateSessions(List<DataRow> list) {
        // Clearing first detaches this adapter before the replacement attaches and records the
        // same RecyclerView.
        recyclerView.setAdapter(null);
        SessionListAdapter adapter = new SessionListAdapter(list, hostRef.get(), settings);
        adapter.setListType(listType);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.session_list_ask_a_question_item, parent, false);

        return new SessionViewHolder(v);
    }


    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        Logger.log("SessionAdapter", "Session position " + position + " clicked ");

        // Reset because holders are recycled; the location block below decides the final
        // visibility.
        holder.locationView.setVisibility(View.VISIBLE);
        int visibility;

        DataRow session = sessions.get(position);

        // Every field gets a value or visibility on both branches, so text from a previously bound
        // row cannot linger in a recycled holder.
        if (session.has("startdate")) {
            holder.dateView.setVisibility(View.VISIBLE);
            // Html.fromHtml strips markup and decodes entities before the plain text is shown;
            // INVISIBLE on the else branch keeps the date's space in the layout.
            holder.dateView.setText(MiscUtils.nullToEmpty(Html.fromHtml(sessions.get(position).getString("startdate")).toString()));
        } else holder.dateView.setVisibility(View.INVISIBLE);

        holder.startTimeView.setText(session.has("starttime") ? session.getString("starttime", "") : "");
        if (session.has("endtime")) {
            // End time and zone abbreviation are joined with a newline, so an end time of 10:30 in
            // a zone abbreviated EST shows as 10:30 with EST on the next line.
            holder.endTimeView.setText(StringUtil.joinWithSeparator("\n", session.getString("endtime"), dateFormat));
        } else holder.endTimeView.setText("");

        if (session.has("name"))
            holder.titleView.setText(MiscUtils.nullToEmpty(Html.fromHtml(sessions.get(position).getString("name")).toString()));
        else holder.titleView.setText("");

        // A missing locationid defaults to "0", so the location is hidden when the id is absent or
        // "0", or when the location text is blank.
        if (session.getString("locationid", "0").equals("0") || StringUtil.isBlankOrNull(session.getString("location"))) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
            holder.locationView.setText(MiscUtils.nullToEmpty(Html.fromHtml(sessions.get(position).getString("location")).toString()));
        }
        holder.locationView.setVisibility(visibility);

        // Speakers are shown only when the row has a speakernames key; otherwise the view
        // collapses.
        if (session.has("speakernames")) {
            visibility = View.VISIBLE;
            holder.speakersView.setText(MiscUtils.nullToEmpty(Html.fromHtml(sessions.get(position).getString("speakernames")).toString()));
        } else {
            visibility = View.GONE;
        }
        holder.speakersView.setVisibility(visibility);

    }


    /**
     * Must be set before the list is tapped; updateSessions copies it into the replacement
     * adapter.
     */
    public void setListType(String type) {
        this.listType = type;
    }

    /**
     * Records the RecyclerView so updateSessions can swap adapters later.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }


    /**
     * Matches by case-insensitive substring against name, location and speakernames, always
     * searching allSessions rather than the shown list; an empty filter restores allSessions, and
     * a null filter throws.
     */
    public void filter(String filter) {
        if (filter.isEmpty()) {
            updateSessions(allSessions);
        } else {
            // For example, filter "Keynote" becomes "keynote" and keeps a row named "Opening
            // Keynote".
            filter = filter.toLowerCase();
            List<DataRow> rList = new ArrayList<>();
            for (DataRow p : allSessions) {
                // Each field is null-checked before lowercasing because a row may lack any of the
                // three keys.
                if ((p.getString("name") != null && p.getString("name").toLowerCase().contains(filter))
                        || (p.getString("location") != null && p.getString("location").toLowerCase().contains(filter))
                        || (p.getString("speakernames") != null && p.getString("speakernames").toLowerCase().contains(filter))) {
                    // List.contains skips rows equal to one already collected, so such rows are
                    // added once.
                    if (!rList.contains(p)) rList.add(p);
                }
            }
            updateSessions(rList);
        }
    }


    /**
     * Inner rather than static, so clicks read the adapter's current sessions, listType, settings
     * and activity.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {

        private TextView dateView;
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView titleView;
        private TextView locationView;
        private TextView speakersView;

        private View separatorView;

        public SessionViewHolder(View itemView) {
            super(itemView);
            // The listener is set once per holder and looks the row up at click time, so it
            // follows rebinding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("SessionAdapter", "Session position " + getAdapterPosition() + " clicked.");
                    // NO_POSITION means the holder is no longer tied to an item, such as during a
                    // pending layout, so the click is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    DataRow session = sessions.get(getAdapterPosition());
                    // Session-level switches; each rating or review feature needs both this and
                    // the matching event-level setting to be "1".
                    boolean allowSessionRating = session.getString("allowSessionRating", "0").equals("1");
                    boolean allowSessionReview = session.getString("allowsessionreview", "0").equals("1");

                    if ("106".equals(listType)) {
                        // Event-wide rating settings row, looked up by the current event id.
                        DataRow row = AppDatabase.getRowWhere("ratingsnreviewssettings", "eventid", EventManager.getInstance().getEventId());
                        String anonymous = row.getString("anonymous", "0"); // 1 for anonymous and 0 for no anonymous

                        // Proceeds when anonymous use is allowed or the user is logged in;
                        // otherwise the else branch starts login.
                        if (!anonymous.equals("0") || LoginManager.isLoggedInNow()) {

                            String id = session.getString("id");
                            String title = session.getString("name");
                            String allowRating = row.getString("allowsessionratings", "0");
                            String allowReview = row.getString("allowsessionreviews", "0");

                            String showReviews = row.getString("showreviews", "0");
                            String showRatings = row.getString("showratings", "0");
                            boolean showRatingReviewResult = showReviews.equals("1") || showRatings.equals("1");

                            String deviceId = AppSettingsUtils.getDeviceId(activity.getApplicationContext());
                            // An earlier rating is found first by this device, then by any row for
                            // the session with a real own rating (not empty, "0.0" or "0") or a
                            // pending status.
                            DataRow dataRow = AppDatabase.getFirstMatch("ratings", "ratingid=? AND deviceid=?", new String[]{id, deviceId});
                            if (dataRow == null || dataRow.has("ratingid") == false) {
                                dataRow = AppDatabase.getFirstMatch("ratings", "ratingid=? AND ((ownrating IS NOT NULL AND ownrating !=? AND ownrating !=? AND ownrating !=? ) OR ratingstatus =?)",
                                        new String[]{id, "", "0.0", "0", "pending"});
                            }

                            // A prior rating ends the flow: results open when reviews or ratings
                            // are shown, and otherwise a toast says the session was already rated.
                            if (dataRow != null && !dataRow.getString("ratingid", "0").equals("0")) {
                                if (showRatingReviewResult) {
                                    new RatingReview().openRatingResults(activity, "2", id, title, showRatings.equals("1"), showReviews.equals("1"), "", "", "",
                                            allowRating.equals("1") && allowSessionRating, allowReview.equals("1") && allowSessionReview);
                                } else
                                    Toast.makeText(activity, AppPrefs.getRawString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String registrantId = LoginManager.getRegistrantId(activity);
                            DataRow dataRow1;
                            // Reviews are matched by device when no registrant id is known, and
                            // otherwise by registrant.
                            if (StringUtil.isBlankOrNull(registrantId)) {
                                dataRow1 = AppDatabase.getFirstMatch("reviews", "reviewid=? AND deviceid=?", new String[]{id, deviceId});
                            } else {
                                dataRow1 = AppDatabase.getFirstMatch("reviews", "reviewid=? AND registrantid=?", new String[]{id, registrantId});
                            }
                            if (dataRow1 != null && dataRow1.has("reviewid") == true) {
                                if (showRatingReviewResult) {
                                    new RatingReview().openRatingResults(activity, "2", id, title, showRatings.equals("1"), showReviews.equals("1"), "", "", "",
                                            allowRating.equals("1") && allowSessionRating, allowReview.equals("1") && allowSessionReview);
                                } else
                                    Toast.makeText(activity, AppPrefs.getRawString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String moderation = row.getString("sessionmoderation", "0");
                            String launcherTitle = LauncherModules.getLauncherTitle("106", EventManager.getInstance().getEventId());

                            // && binds tighter than ||, so the page opens if rating or review is
                            // enabled at both levels. For example, event allowsessionratings "1"
                            // with session allowSessionRating "0", plus both review flags "1",
                            // opens the page with rating off and review on. The anonymous option
                            // is passed only when reviews are allowed and anonymous is "1".
                            if (allowRating.equals("1") && allowSessionRating || allowReview.equals("1") && allowSessionReview)
                                new RatingReview().openRatingPage(activity, launcherTitle, "2", id, "", title, "",
                                        "", allowRating.equals("1") && allowSessionRating, allowReview.equals("1") && allowSessionReview,
                                        allowReview.equals("1") && allowSessionReview && anonymous.equals("1"), moderation.equals("1"),
                                        showRatingReviewResult, showReviews.equals("1"), showRatings.equals("1"));
                            else if (showRatingReviewResult) {
                                // With nothing to submit, results open only if showing them is
                                // enabled; otherwise the tap does nothing.
                                new RatingReview().openRatingResults(activity, "2", id, title, showRatings.equals("1"), showReviews.equals("1"), "", "", "",
                                        allowRating.equals("1") && allowSessionRating, allowReview.equals("1") && allowSessionReview);
                            }
                        } else {
                            notifyHost();
                        }

                    } else {

                        // Question path: the first role listed for the logged-in registrant
                        // decides which screen opens.
                        String role = Constants.roleAttendee;
                        DataRow rm = AppDatabase.getRowWhere("registrant", "id", LoginManager.getRegistrant(activity).getString("id"));
                        String dbrole = rm.getString("reg_roles");

                        // A missing role counts as attendee, and a list such as "A,B" is reduced
                        // to "A".
                        if (dbrole == null) dbrole = Constants.roleAttendee;
                        else {
                            String[] userRoles = dbrole.split(",");
                            if (userRoles != null) dbrole = userRoles[0];
                        }
                        // Without a displayquestions setting the tap does nothing.
                        if (settings != null && settings.has("displayquestions")) {
                            // Roles compare case-insensitively. With displayquestions "1",
                            // attendees see the question list; otherwise they go straight to
                            // asking, with anonymous taken from allowanonymous.
                            if (dbrole.equalsIgnoreCase(role)) {
                                if (settings.getString("displayquestions").equalsIgnoreCase("1")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("sessionid", session.getString("id"));
                                    intent.putExtra("eventid", session.getString("eventid"));
                                    intent.putExtra("sessionname", session.getString("name"));
                                    NavigationUtils.openActivity(activity, intent, NavigationUtils.QUESTION_LIST, session.getString("name"));
                                } else {
                                    String value = settings.getString("allowanonymous", "0", false);
                                    boolean anonymous = value.equalsIgnoreCase("1");
                                    Intent intent = new Intent();
                                    intent.putExtra("sessionid", session.getString("id"));
                                    intent.putExtra("anonymous", anonymous);
                                    intent.putExtra("eventid", session.getString("eventid"));
                                    intent.putExtra("sessionname", session.getString("name"));
                                    NavigationUtils.openActivity(activity, intent, NavigationUtils.ASK_QUESTION, session.getString("name"));
                                }
                            } else {
                                // Any other role always gets the question list, whatever
                                // displayquestions holds.
                                Intent intent = new Intent();
                                intent.putExtra("sessionid", session.getString("id"));
                                intent.putExtra("eventid", session.getString("eventid"));
                                intent.putExtra("sessionname", session.getString("name"));
                                NavigationUtils.openActivity(activity, intent, NavigationUtils.QUESTION_LIST, session.getString("name"));

                            }
                        }

                    }

                }
            });

            dateView = (TextView) itemView.findViewById(R.id.tv_session_date);
            startTimeView = (TextView) itemView.findViewById(R.id.tv_session_start_time);
            endTimeView = (TextView) itemView.findViewById(R.id.tv_session_end_time);
            titleView = (TextView) itemView.findViewById(R.id.tv_session_title);
            locationView = (TextView) itemView.findViewById(R.id.tv_session_location);
            speakersView = (TextView) itemView.findViewById(R.id.tv_session_speakers);


            separatorView = itemView.findViewById(R.id.line);


            // Colors and fonts are applied once per holder because they come from app preferences,
            // not from the row.
            separatorView.setBackgroundColor(AppPrefs.getInt("cellSeparator"));

            ViewUtils.applyFont(dateView);
            ViewUtils.applyFont(startTimeView);
            ViewUtils.applyFont(endTimeView);
            ViewUtils.applyFont(titleView);
            ViewUtils.applyFont(locationView);
            ViewUtils.applyFont(speakersView);

            ViewUtils.setTextColorById(R.id.tv_session_date, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_session_start_time, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_session_end_time, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_session_title, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_session_location, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_session_speakers, AppPrefs.getInt("textcolor"), itemView);

            // Fully transparent ARGB, so the list background shows through each item.
            itemView.setBackgroundColor(0x00000000);

        }

    }
}
