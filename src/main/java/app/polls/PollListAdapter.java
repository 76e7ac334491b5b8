/*
 * Binds polls into RecyclerView cards and decides, for each poll, whether it is open, closed or
 * not yet started, and which status text and buttons to show. computeState builds a PollState from
 * the poll's scheduled timestamps, its active flag and its results, multiple-submission and voted
 * flags; the timestamps are parsed in the event's time zone. onBindViewHolder applies that state
 * to a PollViewHolder. Cards of polls that have not started are kept in activeHolders, and a
 * one-second Timer posts refreshTask to the Handler, which redraws their countdown and rebinds the
 * list once a poll leaves that state. Button clicks return to onClick, which reads the poll from
 * the button's tag and opens voting, results or login.
 */
package app.polls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import androidx.core.content.ContextCompat;
import app.database.AppDatabase;
import app.web.PollWebFragment;
import app.web.WebFragment;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.modules.voting.Participant;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionListAdapter;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The adapter is the click listener for every vote and result button it wires up. Each of those
 * buttons carries its PollObject as a tag, which is how onClick learns which poll was pressed.
 */
public class PollListAdapter extends RecyclerView.Adapter<PollListAdapter.PollViewHolder> implements View.OnClickListener {

    /**
     * Read by position in onBindViewHolder, and its size sets the item count and the number of
     * pager dots.
     */
    private List<PollObject> polls;
    private Context context;
    /**
     * Serves as the context for this adapter and as the host that starts voting and result
     * screens.
     */
    private FragmentActivity activity;
    /**
     * Set in onAttachedToRecyclerView. onClick needs it both for the layout manager and as the
     * Snackbar anchor, so clicks depend on the adapter being attached first.
     */
    private RecyclerView recyclerView;
    /**
     * Created only when the display mode is not "103". It drives the countdown refresh for cards
     * whose poll has not started.
     */
    private Timer timer;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * adapter. The timer's background thread goes through it so that refreshTask touches views on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the holders that currently show a not-started poll. onBindViewHolder adds and removes
     * them, and refreshTask drops them once their poll opens or closes. The timer posts work only
     * while this list is non-empty.
     */
    private volatile List<PollViewHolder> activeHolders = new ArrayList<>();
    /**
     * A mode code compared against "103" and "10". It chooses the card layout, whether pager dots
     * appear, and whether hidden fields keep their space.
     */
    private String displayMode;
    /**
     * Chooses which of the two combined vote/result button views in the item layout each holder
     * uses.
     */
    private boolean agendaMode;
    /**
     * Held weakly so the adapter does not keep the AgendaView alive. It is used only to ask for a
     * login when a signed-out user taps a vote button.
     */
    private WeakReference<AgendaView> listenerRef;
    /**
     * When true, voting and results open as web content built from a launcher URL instead of
     * native screens, and participant counts and avatars are hidden.
     */
    private boolean useLauncher;

    /**
     * displayMode must be non-null, because equalsIgnoreCase is called on it right away.
     */
    public PollListAdapter(List<PollObject> polls, AgendaView listener, FragmentActivity activity, String displayMode, boolean agendaMode) {
        this.polls = polls;
        context = activity;
        this.activity = activity;
        this.displayMode = displayMode;
        // The timer starts before agendaMode and the listener are set. Its first tick comes one
        // second later, so no refresh runs during construction.
        if (!displayMode.equalsIgnoreCase("103")) {
            startTimer();
        }
        this.agendaMode = agendaMode;
        listenerRef = new WeakReference<>(listener);
        // Read once here, so later changes to launcher configuration do not affect an adapter that
        // already exists.
        useLauncher = LauncherModules.hasLauncher("110");
    }

    /**
     * Builds a new parser for timestamps written as year-month-day, a space, then
     * hour:minute:second, with English locale rules. If the current event has no time zone, the
     * device's default zone applies.
     */
    private DateFormat createDateFormat() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss",
                Locale.ENGLISH);
        // Reads the "timezone" column from the events table row whose id is the current event id.
        String tz = AppDatabase.getRowWhere("events", "id", EventManager
                .getInstance().getEventId()).getString("timezone");
        if (!StringUtil.isBlankOrNull(tz)) {
            df.setTimeZone(TimeZone.getTimeZone(tz));
        }
        return df;
    }

    /**
     * Opens the results for one poll, either as launcher web content or as the native results
     * screen.
     */
    private void openPollResults(PollObject poll) {
        if (useLauncher) {
            // Takes the "mobileurl" of the first launcher row that matches the current event and
            // module type "110". The value is empty if that column is missing.
            String mobileurl = AppDatabase.getFirstMatch("launchers", "eventid = ? AND moduletypeid = ?",
                    new String[]{EventManager.getInstance().getEventId(), "110"})
                    .getStringOrDefault("mobileurl", "");
            // String.replace changes every "?", so a URL like A?q for poll 42 becomes
            // A/votingpollresults/42?q. A URL with no "?" is left as it is, with no poll path
            // added.
            mobileurl = mobileurl.replace("?", "/votingpollresults/" + poll.getRecordId() + "?");
            Intent intent = new WebFragment.WebFragmentBuilder(activity, PollWebFragment.class, mobileurl)
                    .showCloseButton()
                    .hideNavigation()
                    .getIntent();
            // Opened as WEB_CONTENT, with the poll name as the screen title.
            NavigationUtils.openActivity(activity, intent, NavigationUtils.WEB_CONTENT, poll.getPollName());
        } else {
            // The native path passes the poll id and the whole PollObject as extras. It titles the
            // screen with the configured results text.
            Intent intent = new Intent();
            intent.putExtra("pollid", poll.getRecordId());
            intent.putExtra("poll", poll);
            NavigationUtils.openActivity(activity, intent, NavigationUtils.POLL_RESULTS, AppPrefs.getRawString(SessionListAdapter.resultsTitle));
        }
    }

    /**
     * Rebuilds one bullet per poll in this card's dot row, all light grey, and then colours the
     * one at this card's position with the navbar colour. With four polls and position 2, the
     * third bullet is coloured.
     */
    private void updateDots(PollViewHolder holder, int position) {
        holder.dots = new TextView[polls.size()];
        LinearLayout mDotLayout = holder.dotsLayout;
        // Holders are recycled, so the old dots are cleared first; otherwise each bind would add
        // another full row.
        mDotLayout.removeAllViews();
        for (int i = 0; i < holder.dots.length; i++) {
            holder.dots[i] = new TextView(context);
            holder.dots[i].setText(Html.fromHtml("&#8226;"));
            holder.dots[i].setTextSize(35);
            holder.dots[i].setTextColor(Color.parseColor("#EEEEEE"));
            mDotLayout.addView(holder.dots[i]);
        }
        if (holder.dots.length > 0) {
            holder.dots[position].setTextColor(AppPrefs.getInt("navbarColor"));
        }
    }

    /**
     * Shows the participant's picture when the image URL is non-blank after trimming. Otherwise,
     * or when loading fails, it hides the image and shows initials built from the first and last
     * name.
     */
    private void bindParticipant(final Participant participant, final RoundedImageView imageView, final TextView initialTextView) {
        String participantUrl = participant.getImageUrl();
        if (participantUrl != null && participantUrl.trim().length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            initialTextView.setVisibility(View.GONE);
            // On success nothing changes, because the image view was already made visible and the
            // initials hidden before the load began.
            ImageUtil.ImageCallback callback = new ImageUtil.ImageCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    imageView.setVisibility(View.GONE);
                    initialTextView.setVisibility(View.VISIBLE);
                    String initials = StringUtil.initials(participant.getFirstName(), participant.getLastName());
                    initialTextView.setText(initials);
                }
            };
            // The load finishes asynchronously, so onError can switch to initials after this
            // method has returned.
            ImageUtil.showImageWithCallback(imageView, participantUrl, callback);
        } else {
            // With no usable URL, the card falls back to initials at once, without trying to load
            // anything.
            imageView.setVisibility(View.GONE);
            initialTextView.setVisibility(View.VISIBLE);
            String initials = StringUtil.initials(participant.getFirstName(), participant.getLastName());
            initialTextView.setText(initials);
        }
    }


    /**
     * When either timestamp is the all-zero placeholder, the poll counts as unscheduled and only
     * the active flag decides: any value other than "0" means open, and "0" means closed. A
     * scheduled poll is open when it is active and the current time lies after the start and
     * before the end, or equals the start exactly. An active poll that has not reached its start
     * is neither open nor closed, which gives "notStarted".
     */
    private PollState computeState(PollObject poll) {
        boolean isOpen;
        boolean isClose;
        String pollStartTime = poll.getScheduledFromTimestamp();
        String pollEndTime = poll.getScheduledToTimestamp();
        Date pollStartDate = null;
        Date pollEndDate = null;
        // A new formatter is made on every call, so the parse uses the event's current time zone.
        DateFormat df = createDateFormat();
        if (pollStartTime.equalsIgnoreCase("0000-00-00 00:00:00") || pollEndTime.equalsIgnoreCase("0000-00-00 00:00:00")) {
            if (!poll.getIsActive().equalsIgnoreCase("0")) {
                isOpen = true;
                isClose = false;
            } else {
                isClose = true;
                isOpen = false;
            }
        } else {
            try {
                pollStartDate = df.parse(pollStartTime);
                pollEndDate = df.parse(pollEndTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long start = pollStartDate.getTime();
            long end = pollEndDate.getTime();
            // Example: start 10:00 and end 11:00 in the event zone. At 10:30 the poll is open, at
            // 11:05 it is closed, and at 09:50 it is neither.
            long currentTime = System.currentTimeMillis();
            if (!poll.getIsActive().equalsIgnoreCase("0")) {
                if (start == currentTime || (currentTime - start > 0 && end - currentTime > 0)) {
                    isOpen = true;
                    isClose = false;
                } else if (currentTime - end > 0) {
                    isClose = true;
                    isOpen = false;
                } else {
                    isOpen = false;
                    isClose = false;
                }
            } else {
                isClose = true;
                isOpen = false;
            }
        }
        // Each flag is true only for "1", compared case-insensitively; any other value counts as
        // false.
        boolean isResultAllowed = poll.getShowResultsInApp().equalsIgnoreCase("1");
        boolean isMultipleSubmission = poll.getAllowMultipleSubmission().equalsIgnoreCase("1");
        boolean isAlreadyVoted = poll.getIsVoteSubmitted().equalsIgnoreCase("1");
        PollState state = new PollState();
        // Open takes priority over closed. When neither applies, the status is "notStarted", and
        // no texts or buttons are set, because onBindViewHolder handles that status on its own.
        state.setStatus(isOpen ? "open" : isClose ? "close" : "notStarted");
        if (isOpen) {
            // With single submission, a poll that allows results turns the one button into "view
            // results" after voting and "vote now" before. If results are not allowed, a voted
            // poll hides every button.
            if (!isMultipleSubmission) {
                if (isResultAllowed) {
                    if (isAlreadyVoted) {
                        state.setVoteButtonVisible(true);
                        // onClick compares the button label with the voteNow and voteAgain texts,
                        // so the label chosen here also decides whether a tap votes or shows
                        // results.
                        state.setButtonText(AppPrefs.getRawString(SessionListAdapter.viewResults));
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpenAlreadyVoted));
                    } else {
                        state.setVoteButtonVisible(true);
                        state.setButtonText(AppPrefs.getRawString(SessionListAdapter.voteNow));
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpen));
                    }
                } else if (!isResultAllowed) {
                    if (isAlreadyVoted) {
                        state.setVoteButtonVisible(false);
                        state.setButtonsHidden(true);
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpenAlreadyVoted));
                    } else {
                        state.setVoteButtonVisible(true);
                        state.setButtonText(AppPrefs.getRawString(SessionListAdapter.voteNow));
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpen));
                    }
                }
            } else {
                // With multiple submission and results allowed, a user who has voted gets the
                // separate vote-again/view-results pair in place of the single button.
                if (isResultAllowed) {
                    if (isAlreadyVoted) {
                        state.setVoteButtonVisible(false);
                        state.setViewResultVisible(true);
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpenAlreadyVoted));
                    } else {
                        state.setVoteButtonVisible(true);
                        state.setButtonText(AppPrefs.getRawString(SessionListAdapter.voteNow));
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpen));
                    }
                } else if (!isResultAllowed) {
                    // With multiple submission and no results, the single button always shows; its
                    // label moves from "vote now" to "vote again" once the user has voted.
                    state.setVoteButtonVisible(true);
                    if (isAlreadyVoted) {
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpenAlreadyVoted));
                        state.setButtonText(AppPrefs.getRawString(SessionListAdapter.voteAgain));
                    } else {
                        state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollOpen));
                        state.setButtonText(AppPrefs.getRawString(SessionListAdapter.voteNow));
                    }
                }
            }
        } else if (isClose) {
            // A closed poll offers only "view results", and only when results are allowed;
            // otherwise every button is hidden. The status text still reflects whether the user
            // voted.
            if (isResultAllowed) {
                state.setVoteButtonVisible(true);
                state.setButtonText(AppPrefs.getRawString(SessionListAdapter.viewResults));
                if (isAlreadyVoted) {
                    state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollClosedAlreadyVoted));
                } else {
                    state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollClosed));
                }
            } else if (!isResultAllowed) {
                state.setVoteButtonVisible(false);
                state.setButtonsHidden(true);
                if (isAlreadyVoted) {
                    state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollClosedAlreadyVoted));
                } else {
                    state.setStatusText(AppPrefs.getRawString(SessionListAdapter.pollClosed));
                }
            }
        }
        return state;
    }

    /**
     * Timer.schedule with a period runs at fixed delay on the timer's own thread, starting after
     * one second and then about every second. The tick only posts refreshTask to the handler, so
     * all view work happens on the handler's thread.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads activeHolders from the timer thread; the field is volatile, so a newly
                // assigned list would be seen.
                if (!activeHolders.isEmpty()) handler.post(refreshTask);
            }
        }, 1000, 1000);
    }

    /**
     * Mirrors openPollResults, but inserts "/votenow/<id>" before each "?" and starts the web
     * screen with startBaseActivityForClass instead of WEB_CONTENT. The native path opens
     * POLL_VOTING, titled with the poll name.
     */
    private void openVoting(final PollObject poll) {
        if (useLauncher) {
            String mobileurl = AppDatabase.getFirstMatch("launchers", "eventid = ? AND moduletypeid = ?",
                    new String[]{EventManager.getInstance().getEventId(), "110"})
                    .getStringOrDefault("mobileurl", "");
            mobileurl = mobileurl.replace("?", "/votenow/" + poll.getRecordId() + "?");
            Intent intent = new WebFragment.WebFragmentBuilder(activity, PollWebFragment.class, mobileurl)
                    .showCloseButton()
                    .hideNavigation()
                    .getIntent();
            NavigationUtils.startBaseActivityForClass(activity, intent, PollWebFragment.class, poll.getPollName());
        } else {
            Intent intent = new Intent();
            intent.putExtra("pollid", poll.getRecordId());
            intent.putExtra("poll", poll);
            NavigationUtils.openActivity(activity, intent, NavigationUtils.POLL_VOTING, poll.getPollName());
        }
    }


    /**
     * Empties the list object held until now, then swaps in the new one and asks for a full
     * rebind. Existing holders are rebound, which re-sorts them into or out of activeHolders.
     */
    public void setPolls(List<PollObject> polls) {
        this.polls.clear();
        this.polls = polls;
        notifyDataSetChanged();
    }

    /**
     * Cancels the timer so no new ticks post refreshTask. A run that is already queued on the
     * handler is removed only by removeRefreshTask.
     */
    public void stopTimer() {
        timer.cancel();
        timer = null;
    }

    /**
     * With no network, it only shows a Snackbar. When online, a combined button whose label equals
     * voteNow or voteAgain opens voting, or login if the user is signed out. Any other label opens
     * results, and the separate view-results button always opens results.
     */
    @Override
    public void onClick(View v) {
        if (NetworkState.isOnline(context)) {
            // Cards whose poll has not started clear the tag on their button, so taps on them stop
            // here.
            if (v.getTag() == null) return;
            // Only Buttons are given this listener in onBindViewHolder, so the cast to Button
            // matches what is registered.
            PollObject poll = (PollObject) v.getTag();
            Button button = (Button) v;
            switch (v.getId()) {
                case R.id.button_vote_now:
                case R.id.button_vote_now_or_view_result:
                case R.id.button_vote_now_or_view_result_agenda:
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.findFirstVisibleItemPosition();
                    if (button.getText().toString().equalsIgnoreCase(AppPrefs.getRawString(SessionListAdapter.voteNow))
                            || button.getText().toString().equalsIgnoreCase(AppPrefs.getRawString(SessionListAdapter.voteAgain))) {
                        if (LoginManager.isLoggedInNow()) {
                            openVoting(poll);
                        } else {
                            // If the AgendaView has been garbage-collected, a signed-out tap does
                            // nothing.
                            if (listenerRef == null || listenerRef.get() == null) return;
                            listenerRef.get().startLogin();
                        }
                    } else {
                        // Reached for the "view results" label, and for any label that matches
                        // neither voting text.
                        openPollResults(poll);
                    }
                    break;
                // Belongs to the vote-again/view-results pair, shown when multiple submission is
                // allowed and the user has already voted.
                case R.id.button_view_result:
                    LinearLayoutManager ll = (LinearLayoutManager) recyclerView.getLayoutManager();
                    ll.findLastVisibleItemPosition();
                    openPollResults(poll);
                    break;
            }

        } else {
            // The Snackbar is anchored to the attached RecyclerView.
            Snackbar.make(recyclerView, AppPrefs.getRawString(SessionListAdapter.noInternet), Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false lets the inflater apply the parent's layout
        // params without adding the view; RecyclerView attaches it later.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.polls_item, parent, false);
        ViewUtils.setTextColorById(R.id.tv_poll_time, AppPrefs.getInt("buttonBackgroundColor"), view);
        return new PollViewHolder(view);
    }

    // Ticks the countdown of polls that have not started yet; refreshes the list once one has.
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // An explicit Iterator lets finished entries be removed during the walk through
            // it.remove(). notifyDataSetChanged only schedules a rebind for a later layout pass,
            // so onBindViewHolder does not change this list while the loop runs.
            for (Iterator<PollViewHolder> it = activeHolders.iterator(); it.hasNext(); ) {
                PollViewHolder holder = it.next();
                synchronized (holder) {
                    // The poll comes from the itemView tag that onBindViewHolder set for
                    // not-started cards.
                    PollObject poll = (PollObject) holder.itemView.getTag();
                    PollState state = computeState(poll);
                    if (state.getStatus().equalsIgnoreCase("notStarted")) {
                        // Only the countdown text is redrawn on each tick; the rest of the card
                        // stays as it was bound.
                        holder.updateTimer(holder, true);
                    } else {
                        // Once the poll opens or closes, the card needs its full layout, so the
                        // holder stops ticking and the whole list rebinds.
                        it.remove();
                        notifyDataSetChanged();
                        // Drops any further queued run of this task. While other holders remain,
                        // the timer posts it again on the next tick.
                        removeRefreshTask();
                    }
                }
            }
        }
    };

    /**
     * Removes queued runs of refreshTask from the handler. The timer keeps running and may post
     * again.
     */
    public void removeRefreshTask() {
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onBindViewHolder(PollViewHolder holder, int position) {
        // The poll is taken from the list by position. The remaining code sets every view that can
        // differ by state, because a recycled holder keeps whatever its last bind left.
        final PollObject poll = polls.get(position);
        List<Participant> pollParticipants = poll.getParticipants();
        holder.titleText.setText(poll.getPollName());
        final PollState pollState = computeState(poll);
        // In modes "103" and "10", fields that are not needed turn INVISIBLE and keep their space,
        // and pager dots are drawn when there is more than one poll. Every other mode uses GONE,
        // so those fields collapse.
        int txt_visib_val = View.INVISIBLE;
        if (!displayMode.equalsIgnoreCase("103") && !displayMode.equalsIgnoreCase("10")) {
            txt_visib_val = View.GONE;
        } else {
            if (polls.size() > 1) {
                updateDots(holder, position);
            }
        }
        // A not-started card shows a grey, inert "vote now" button. It has no tag and no listener,
        // and the countdown replaces the status and participant details.
        if (pollState.getStatus().equalsIgnoreCase("notStarted")) {
            holder.statusText.setVisibility(txt_visib_val);
            holder.timeText.setVisibility(View.VISIBLE);
            holder.participantCount.setVisibility(txt_visib_val);
            holder.participantImagesLayout.setVisibility(txt_visib_val);
            holder.voteAndResultLayout.setVisibility(View.GONE);
            holder.voteOrResultButton.setVisibility(View.VISIBLE);
            holder.voteOrResultButton.setText(AppPrefs.getRawString(SessionListAdapter.voteNow));
            // The cast needs the button background to be a GradientDrawable. Recolouring it here
            // means an open card's accent colour must be restored when the holder is rebound,
            // which the other branch does.
            GradientDrawable drawablevoteOrResultButton = (GradientDrawable) holder.voteOrResultButton.getBackground();
            drawablevoteOrResultButton.setColor(ContextCompat.getColor(context, R.color.disable_button));
            drawablevoteOrResultButton.setStroke(1, ContextCompat.getColor(context, R.color.disable_button));
            // Must be set before updateTimer and before refreshTask runs, because both read the
            // poll back from this tag.
            holder.itemView.setTag(poll);
            holder.voteOrResultButton.setTag(null);
            holder.voteOrResultButton.setOnClickListener(null);
            holder.bindPoll(poll);
            holder.updateTimer(holder, true);
            // The contains check keeps a holder from being listed twice when it is rebound to
            // another not-started poll.
            if (!activeHolders.contains(holder)) activeHolders.add(holder);
        } else {
            // A recycled holder that now shows an open or closed poll must stop ticking; otherwise
            // refreshTask would keep rewriting its time text.
            activeHolders.remove(holder);
            holder.timeText.setVisibility(txt_visib_val);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(pollState.getStatusText());
            // The poll count is parsed as an int on every bind, so a non-numeric count throws
            // NumberFormatException here.
            if (Integer.parseInt(poll.getPollCount()) > 0) {
                holder.participantCount.setVisibility(View.VISIBLE);
                holder.participantCount.setText(poll.getPollCount() + " " + AppPrefs.getRawString(SessionListAdapter.peopleTookPoll));
            } else {
                holder.participantCount.setVisibility(txt_visib_val);
            }
            final int participantCount;
            // Avatars appear only when the display flag is "1" and the participant list is
            // non-empty. Slots are filled in list order, up to five.
            if (poll.getDisplayParticipants().equalsIgnoreCase("1") && pollParticipants.size() > 0) {
                participantCount = pollParticipants.size();
                holder.participantImagesLayout.setVisibility(View.VISIBLE);
                // Cases 1 to 5 show exactly that many slots and hide the rest. A list longer than
                // five matches no case and is handled just below.
                switch (participantCount) {
                    case 1:
                        holder.personOne.setVisibility(View.VISIBLE);
                        bindParticipant(pollParticipants.get(0), holder.imageOne, holder.initialOne);
                        holder.personTwo.setVisibility(View.GONE);
                        holder.personThree.setVisibility(View.GONE);
                        holder.personFour.setVisibility(View.GONE);
                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.personOne.setVisibility(View.VISIBLE);
                        bindParticipant(pollParticipants.get(0), holder.imageOne, holder.initialOne);
                        bindParticipant(pollParticipants.get(1), holder.imageTwo, holder.initialTwo);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.GONE);
                        holder.personFour.setVisibility(View.GONE);
                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.personOne.setVisibility(View.VISIBLE);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.VISIBLE);
                        bindParticipant(pollParticipants.get(0), holder.imageOne, holder.initialOne);
                        bindParticipant(pollParticipants.get(1), holder.imageTwo, holder.initialTwo);
                        bindParticipant(pollParticipants.get(2), holder.imageThree, holder.initialThree);
                        holder.personFour.setVisibility(View.GONE);
                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 4:
                        holder.personOne.setVisibility(View.VISIBLE);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.VISIBLE);
                        holder.personFour.setVisibility(View.VISIBLE);
                        bindParticipant(pollParticipants.get(0), holder.imageOne, holder.initialOne);
                        bindParticipant(pollParticipants.get(1), holder.imageTwo, holder.initialTwo);
                        bindParticipant(pollParticipants.get(2), holder.imageThree, holder.initialThree);
                        bindParticipant(pollParticipants.get(3), holder.imageFour, holder.initialFour);
                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 5:
                        holder.personOne.setVisibility(View.VISIBLE);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.VISIBLE);
                        holder.personFour.setVisibility(View.VISIBLE);
                        holder.personFive.setVisibility(View.VISIBLE);
                        bindParticipant(pollParticipants.get(0), holder.imageOne, holder.initialOne);
                        bindParticipant(pollParticipants.get(1), holder.imageTwo, holder.initialTwo);
                        bindParticipant(pollParticipants.get(2), holder.imageThree, holder.initialThree);
                        bindParticipant(pollParticipants.get(3), holder.imageFour, holder.initialFour);
                        bindParticipant(pollParticipants.get(4), holder.imageFive, holder.initialFive);
                        break;
                }
                // With more than five participants, only the first five get a slot.
                if (participantCount > 5) {
                    holder.personOne.setVisibility(View.VISIBLE);
                    holder.personTwo.setVisibility(View.VISIBLE);
                    holder.personThree.setVisibility(View.VISIBLE);
                    holder.personFour.setVisibility(View.VISIBLE);
                    holder.personFive.setVisibility(View.VISIBLE);
                    bindParticipant(pollParticipants.get(0), holder.imageOne, holder.initialOne);
                    bindParticipant(pollParticipants.get(1), holder.imageTwo, holder.initialTwo);
                    bindParticipant(pollParticipants.get(2), holder.imageThree, holder.initialThree);
                    bindParticipant(pollParticipants.get(3), holder.imageFour, holder.initialFour);
                    bindParticipant(pollParticipants.get(4), holder.imageFive, holder.initialFive);
                }
                // Example: a poll count of "12" with five or more avatars shows the trailing dots,
                // while "12" with three avatars, or "4" with five, hides them.
                if (Integer.parseInt(poll.getPollCount()) > 5 && participantCount >= 5) {
                    holder.moreDots.setVisibility(View.VISIBLE);
                } else {
                    holder.moreDots.setVisibility(View.GONE);
                }
            } else {
                holder.participantImagesLayout.setVisibility(txt_visib_val);
            }
            // buttonsHidden overrides both visibility flags. Otherwise the single button shows
            // with the state's label and gets back the accent colour, replacing the grey that a
            // recycled not-started card may carry.
            if (!pollState.buttonsHidden) {
                if (pollState.voteButtonVisible) {
                    holder.voteOrResultButton.setVisibility(View.VISIBLE);
                    holder.voteOrResultButton.setText(pollState.getButtonText());
                    // Attached again on every bind, because the not-started branch removes it.
                    holder.voteOrResultButton.setOnClickListener(this);
                    GradientDrawable drawablevoteOrResultButton = (GradientDrawable) holder.voteOrResultButton.getBackground();
                    drawablevoteOrResultButton.setColor(AppPrefs.getInt("buttonBackgroundColor"));
                    drawablevoteOrResultButton.setStroke(0, AppPrefs.getInt("buttonBackgroundColor"));
                } else {
                    holder.voteOrResultButton.setVisibility(View.GONE);
                }
                // The pair layout is shown only for the multiple-submission, already-voted case
                // that computeState flags.
                if (pollState.viewResultVisible) {
                    holder.voteAndResultLayout.setVisibility(View.VISIBLE);
                    holder.voteNowButton.setOnClickListener(this);
                    holder.viewResultButton.setOnClickListener(this);
                } else {
                    holder.voteAndResultLayout.setVisibility(View.GONE);
                }
            } else {
                holder.voteAndResultLayout.setVisibility(View.GONE);
                holder.voteOrResultButton.setVisibility(View.GONE);
            }

            // All three buttons carry the poll, so whichever one is tapped, onClick can find it.
            // The itemView tag is left as it was, since only refreshTask reads it.
            holder.voteOrResultButton.setTag(poll);
            holder.voteNowButton.setTag(poll);
            holder.viewResultButton.setTag(poll);
            // Applied last, so in launcher mode it overrides the participant visibility chosen
            // above.
            if (useLauncher) {
                holder.participantCount.setVisibility(View.GONE);
                holder.participantImagesLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Defers to the base adapter, which returns NO_ID, so items have no stable ids.
     */
    @Override
    public long getItemId(int position) {
         return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    /**
     * A non-static inner class, so it reads the adapter's agendaMode and displayMode and calls
     * createDateFormat. It looks up every child view once, in the constructor, so later binds do
     * not repeat findViewById.
     */
    public class PollViewHolder extends RecyclerView.ViewHolder {
        private TextView livePolling;
        private TextView titleText;
        private TextView timeText;
        private TextView statusText;
        private TextView participantCount;
        private Button voteOrResultButton;
        private Button voteNowButton;
        private Button viewResultButton;
        private LinearLayout voteAndResultLayout;
        private LinearLayout participantImagesLayout;
        private View personOne;
        private RoundedImageView imageOne;
        private TextView initialOne;
        private View personTwo;
        private RoundedImageView imageTwo;
        private TextView initialTwo;
        private View personThree;
        private RoundedImageView imageThree;
        private TextView initialThree;
        private View personFour;
        private RoundedImageView imageFour;
        private TextView initialFour;
        private View personFive;
        private RoundedImageView imageFive;
        private TextView initialFive;
        private TextView moreDots;
        private CardView cardView;
        private LinearLayout dotsLayout, itemLayout;
        /**
         * Rebuilt on each bind by updateDots, one TextView per poll.
         */
        private TextView[] dots;

        public PollViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.linear_poll_item);
            dotsLayout = (LinearLayout) itemView.findViewById(R.id.ll_dots_inside);
            livePolling = (TextView) itemView.findViewById(R.id.tv_live_polling);
            cardView = (CardView) itemView.findViewById(R.id.card_view_polls);
            cardView.setBackgroundResource(R.drawable.poll_top_background);
            titleText = (TextView) itemView.findViewById(R.id.tv_poll_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_poll_time);
            statusText = (TextView) itemView.findViewById(R.id.tv_poll_status);
            participantCount = (TextView) itemView.findViewById(R.id.tv_poll_participant_count);

            // agendaMode picks which of the two combined button views this holder drives. Only the
            // chosen one gets a label, a tag and a listener on bind.
            if (agendaMode) {
                voteOrResultButton = (Button) itemView.findViewById(R.id.button_vote_now_or_view_result_agenda);
            } else {
                voteOrResultButton = (Button) itemView.findViewById(R.id.button_vote_now_or_view_result);
            }
            voteNowButton = (Button) itemView.findViewById(R.id.button_vote_now);
            viewResultButton = (Button) itemView.findViewById(R.id.button_view_result);
            voteAndResultLayout = (LinearLayout) itemView.findViewById(R.id.linear_vote_now_and_view_result);
            participantImagesLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_participant_images);
            personOne = itemView.findViewById(R.id.people_pic_one);
            // Each person slot is an included layout with the same child ids, so its image and
            // initials are looked up inside the slot view instead of in itemView.
            imageOne = (RoundedImageView) personOne.findViewById(R.id.rounded_image_participant);
            initialOne = (TextView) personOne.findViewById(R.id.tv_profile_initial);
            personTwo = itemView.findViewById(R.id.people_pic_two);
            imageTwo = (RoundedImageView) personTwo.findViewById(R.id.rounded_image_participant);
            initialTwo = (TextView) personTwo.findViewById(R.id.tv_profile_initial);
            personThree = itemView.findViewById(R.id.people_pic_three);
            imageThree = (RoundedImageView) personThree.findViewById(R.id.rounded_image_participant);
            initialThree = (TextView) personThree.findViewById(R.id.tv_profile_initial);
            personFour = itemView.findViewById(R.id.people_pic_four);
            imageFour = (RoundedImageView) personFour.findViewById(R.id.rounded_image_participant);
            initialFour = (TextView) personFour.findViewById(R.id.tv_profile_initial);
            personFive = itemView.findViewById(R.id.people_pic_five);
            imageFive = (RoundedImageView) personFive.findViewById(R.id.rounded_image_participant);
            initialFive = (TextView) personFive.findViewById(R.id.tv_profile_initial);
            moreDots = (TextView) itemView.findViewById(R.id.tv_dots);
            itemView.findViewById(R.id.separator);

            // Mode "103" fills the parent, shows the dot row and the live-polling label, centres
            // the texts and uses a plain white card.
            if (displayMode.equalsIgnoreCase("103")) {

                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                dotsLayout.setVisibility(View.VISIBLE);
                livePolling.setVisibility(View.VISIBLE);
                // The cast needs livePolling's parent to be a RelativeLayout, because the centring
                // rule is added to its layout params.
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) livePolling.getLayoutParams();
                p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                livePolling.setLayoutParams(p);

                livePolling.setGravity(Gravity.CENTER_HORIZONTAL);
                titleText.setGravity(Gravity.CENTER_HORIZONTAL);
                statusText.setAlpha((float) 0.5);
                statusText.setGravity(Gravity.CENTER_HORIZONTAL);
                participantCount.setGravity(Gravity.CENTER_HORIZONTAL);
                cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));

            } else if (displayMode.equalsIgnoreCase("10")) {
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                dotsLayout.setVisibility(View.VISIBLE);
                cardView.setBackgroundResource(R.drawable.poll_top_background);
            }else {
                cardView.setBackgroundResource(R.drawable.poll_top_background);
            }


            // All three button backgrounds must be GradientDrawables. They are filled with the
            // configured button colour and given a zero-width stroke of the same colour.
            GradientDrawable d1 = (GradientDrawable) voteOrResultButton.getBackground();
            GradientDrawable d2 = (GradientDrawable) voteNowButton.getBackground();
            GradientDrawable d3 = (GradientDrawable) viewResultButton.getBackground();

            d1.setColor(AppPrefs.getInt("buttonBackgroundColor"));
            d1.setStroke(0, AppPrefs.getInt("buttonBackgroundColor"));

            d2.setColor(AppPrefs.getInt("buttonBackgroundColor"));
            d2.setStroke(0, AppPrefs.getInt("buttonBackgroundColor"));

            d3.setColor(AppPrefs.getInt("buttonBackgroundColor"));
            d3.setStroke(0, AppPrefs.getInt("buttonBackgroundColor"));

            // The pair's left button is labelled voteAgain, so onClick's label check sends it to
            // voting.
            voteNowButton.setText(AppPrefs.getRawString(SessionListAdapter.voteAgain));
            viewResultButton.setText(AppPrefs.getRawString(SessionListAdapter.viewResults));
            ViewUtils.applyFont(titleText);
            ViewUtils.applyFont(timeText);
            ViewUtils.applyFont(statusText);
            ViewUtils.applyFont(participantCount);
            ViewUtils.applyFont(moreDots);
            ViewUtils.applyFont(livePolling);

            livePolling.setText(AppPrefs.getRawString(SessionListAdapter.liveVoting));
            livePolling.setAlpha((float) 0.5);

            // Colours come from app preferences and are applied once per holder, not on each bind.
            ViewUtils.setTextColorById(R.id.tv_poll_title, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_poll_time, AppPrefs.getInt("buttonBackgroundColor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_poll_status, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_poll_participant_count, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_dots, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_live_polling, AppPrefs.getInt("textcolor"), itemView);

            ViewUtils.setTextColorIfEnabled(R.id.separator, AppPrefs.getInt("cellSeparator"), itemView);

            ViewUtils.styleButton(R.id.button_vote_now, AppPrefs.getInt("textcolorButtons"), voteNowButton);
            ViewUtils.styleButton(R.id.button_view_result, AppPrefs.getInt("textcolorButtons"), viewResultButton);
            ViewUtils.styleButton(R.id.button_vote_now_or_view_result, AppPrefs.getInt("textcolorButtons"), voteOrResultButton);
            ViewUtils.styleButton(R.id.button_vote_now_or_view_result_agenda, AppPrefs.getInt("textcolorButtons"), voteOrResultButton);
        }

        /**
         * Splits a positive millisecond difference into days plus an hours:minutes:seconds string.
         * For example, 90,061,000 ms gives 1 day; 25 hours minus 24 is 1; 1501 minutes minus 25×60
         * is 1; 90,061 seconds minus 1501×60 is 1. That yields "01:01:01", and with one day the
         * dayAnd text is used. A zero or negative difference leaves the text unchanged.
         */
        private void updateCountdown(long diff) {
            if (diff > 0) {
                int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
                long hours = TimeUnit.MILLISECONDS.toHours(diff) - (days * 24);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(diff) - (TimeUnit.MILLISECONDS.toHours(diff) * 60);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(diff) - (TimeUnit.MILLISECONDS.toMinutes(diff) * 60);
                // Hours stay below 24 because whole days are subtracted first, so the format
                // always shows two-digit fields.
                String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                if (days > 0) {
                    String day = "";
                    if (days > 1) {
                        day = AppPrefs.getRawString(SessionListAdapter.daysAnd);
                    } else if (days == 1) {
                        day = AppPrefs.getRawString(SessionListAdapter.dayAnd);
                    }
                    String temp = AppPrefs.getRawString(SessionListAdapter.pollOpenIn) + " " + days + " " + day + " " + time;
                    // Converts any HTML entities or markup in the configured labels to plain text
                    // before showing them.
                    temp = Html.fromHtml(temp).toString();
                    temp = MiscUtils.nullToEmpty(temp);
                    timeText.setText(temp);
                } else {
                    String temp = AppPrefs.getRawString(SessionListAdapter.pollOpenIn) + " " + time;
                    temp = Html.fromHtml(temp).toString();
                    temp = MiscUtils.nullToEmpty(temp);
                    timeText.setText(temp);
                }
            }
        }

        /**
         * With begin set, it parses the poll's start time and shows the time left until it. The
         * countdown is drawn only while the start is still in the future.
         */
        public void updateTimer(PollViewHolder holder, boolean begin) {
            // The poll is read from the holder's itemView tag, so onBindViewHolder has to tag the
            // view before calling this.
            PollObject poll = (PollObject) holder.itemView.getTag();
            long diff = 0;
            String startDate = "";
            String endDate = "";
            if (begin) {
                startDate = poll.getScheduledFromTimestamp();
            } else {
                endDate = poll.getScheduledToTimestamp();
                // The end-time path also hides the time text.
                timeText.setVisibility(View.GONE);
            }
            DateFormat df = createDateFormat();
            long startFrom = 0, endFrom = 0;
            try {
                // The start is parsed first, so startFrom is already assigned when parsing the
                // empty end string throws and skips the rest of the block.
                startFrom = df.parse(startDate).getTime() - System.currentTimeMillis();
                endFrom = df.parse(endDate).getTime() - System.currentTimeMillis();
            } catch (ParseException e) {
                // The unused empty date fails to parse; its difference stays zero
                endFrom = 0;
            }
            if (begin) {
                diff = startFrom;
            } else {
                diff = endFrom;
            }
            // A start that is already due or past yields no update, so the last text shown stays
            // in place.
            if (startFrom > 0) {
                updateCountdown(diff);
            }
        }

        public void bindPoll(PollObject poll) {

        }
    }

    /**
     * A value that computeState builds on each bind and each tick. Fields that are never set stay
     * false or null; a not-started poll keeps all of them at those defaults except its status.
     */
    private class PollState {
        private String status;
        private String statusText;
        private String buttonText;
        /**
         * When true, onBindViewHolder hides both the single button and the pair, whatever the
         * other two flags say.
         */
        private boolean buttonsHidden;
        /**
         * Turns on the separate vote-again/view-results pair.
         */
        private boolean viewResultVisible;
        /**
         * Shows the single combined button with buttonText as its label, which onClick then reads
         * to choose the action.
         */
        private boolean voteButtonVisible;

        protected PollState() {
        }

        public void setButtonText(String text) {
            buttonText = text;
        }

        public String getStatusText() {
            return statusText;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getButtonText() {
            return buttonText;
        }

        public void setButtonsHidden(boolean buttonsHidden) {
            this.buttonsHidden = buttonsHidden;
        }

        public void setStatusText(String text) {
            statusText = text;
        }

        public void setVoteButtonVisible(boolean visible) {
            voteButtonVisible = visible;
        }

        public String getStatus() {
            return status;
        }

        public void setViewResultVisible(boolean visible) {
            viewResultVisible = visible;
        }
    }
}
