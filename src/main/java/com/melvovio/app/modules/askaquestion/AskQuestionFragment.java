/*
 * Shows the questions of one event session or speaker. Pages come from the server through numbered
 * loaders when online, and from the local question table when offline. The signed-in registrant's
 * role decides which controls appear. Every request, whether a page load or a row action from the
 * adapter, is wrapped in an AsyncInputOperations whose id is also the loader id that
 * onLoadFinished switches on to pick a handler. Each handler patches or extends the shared
 * questions list and passes it back to the adapter through onListLoaded. In live mode a one-shot
 * ten-second timer reloads the whole list after each finished load, and ids not yet known are held
 * back behind a tappable badge.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.network.AsyncInputOperations;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.askquestion.AsyncLoader;
import app.askquestion.ListLoadCallback;
import app.askquestion.QuestionApi;
import app.askquestion.ResultCallback;

import appsettings.AppPrefs;

import app.database.AppDatabase;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import inbox.LoginManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the adapter's ResultCallback, so each row action arrives back here. It also
 * implements LoaderCallbacks, so every network or database request runs as a loader keyed by its
 * request id.
 */
public class AskQuestionFragment extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, ResultCallback {

    /**
     * Arguments are read in onCreateView. userRole starts as attendee, but onCreateView replaces
     * it with the first listed role, which may then be downgraded back to attendee.
     */
    private String eventId, speakerId, userRole = Constants.roleAttendee, sessionId, sessionName, speakerName;
    /**
     * Rows asked for per page. The value is 20 in normal mode and 10000 when auto refresh or live
     * mode is on, so that one request returns the whole list.
     */
    private int pageLimit = 20;
    /**
     * adapter and dataAdapter are always assigned together to the same AskAQuestionAdapter.
     * dataAdapter is its ListLoadCallback side, used to push list changes.
     */
    private AskAQuestionAdapter adapter;
    private ListLoadCallback dataAdapter;
    private RoundedImageView profileImage;
    private ImageView anonymousImage;
    private String sortMode = Constants.sortRecent;
    private DataRow questionSettings;
    /**
     * Working list shown by the adapter. Update handlers edit rows in place and pass the list back
     * through onListLoaded, while the auto-refresh path swaps in a new list instance built from
     * the response.
     */
    private ArrayList<DataRow> questions = new ArrayList<>();
    private ProgressBar loadingBar;
    private RecyclerView questionList;
    private RelativeLayout typeQuestionLayout, speakerTopLayout, typeQuestionRow;
    private View rootView5;
    View pagerContainer;
    private TextView emptyText, typeYourQuestionText, speakerListTopText;
    private MenuItem filterItem, moderationItem, infoItem;
    /**
     * Moderation setting from questionsettings. It stays empty when the setting is absent, and
     * then bindViews picks no speaker heading.
     */
    private String moderation = "";
    /**
     * moderated is sent as the moderated request value and restricts offline queries to the
     * moderated statuses. moderatedMode is the edit mode toggled by menu item 2363 and mirrored
     * into the adapter's delete mode.
     */
    private boolean moderated, speakerAsAttendee, imagesEnabled, fromNotification, menuVisible, moderatedMode;
    private SwipeRefreshLayout swipeRefresh;
    private String questionId;
    /**
     * Cleared when the settings lack displayquestions, so that a menu created afterwards also
     * hides its filter, info and edit items.
     */
    private boolean questionsAvailable = true;
    CustomViewPager viewPager;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment. The timer
     * thread posts its reloads through it.
     */
    final Handler handler = new Handler();
    /**
     * One-shot timer and task, rebuilt by startAutoRefresh. A cancelled Timer cannot schedule
     * again, so a fresh one is made each time.
     */
    Timer refreshTimer;
    TimerTask refreshTask;

    /**
     * Mirrors the event's autorefresh setting. It also gates startAutoRefresh and stopAutoRefresh,
     * which both return at once while it is false.
     */
    boolean autoRefreshEnabled = true;
    /**
     * Ids the user has already been shown. In an auto-refresh result, rows with any other id are
     * held back until the badge is tapped. prepareAndLoad refills the set from the local question
     * table whenever it is empty.
     */
    HashSet<String> knownQuestionIds = new HashSet<>();
    /**
     * While true, the next auto-refresh result is shown in full instead of being filtered against
     * knownQuestionIds. It is reset on pause, on pull-to-refresh and on badge taps.
     */
    boolean firstPage = true;
    /**
     * Makes onResume skip one timer start. It is true at creation and set again when entering live
     * mode or leaving for the ask screen.
     */
    boolean skipNextResume = true;

    /**
     * Applies a vote-style response. It finds the first row whose id matches the returned row,
     * ignoring case, copies the like and dislike counts, and stores friend as the row's
     * like_dislike state, which may be null. A response with a null id matches nothing, but the
     * adapter is still notified while the list has rows.
     */
    private void updateVote(Object result, String friend) {
        if (result != null) {
            DataRow tempRow = (DataRow) result;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (tempRow.getHtml("id") != null && tempRow.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String likeCount = tempRow.getHtml("like_count");
                        String dislikeCount = tempRow.getHtml("dislike_count");
                        row.values.put("like_dislike", friend);
                        row.values.put("like_count", likeCount);
                        row.values.put("dislike_count", dislikeCount);
                        break;
                    }
                }

                dataAdapter.onListLoaded(questions, false);
            }
        }

    }

    /**
     * Copies question_showonexternalscreen from the response onto the row with the same id, then
     * refreshes the adapter. An empty list is left untouched.
     */
    private void updateShowOnExternalScreen(Object result) {
        if (result != null) {
            DataRow tempRow = (DataRow) result;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (tempRow.getHtml("id") != null && tempRow.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String showOnExternal = tempRow.getHtml("question_showonexternalscreen");
                        row.values.put("question_showonexternalscreen", showOnExternal);
                        break;
                    }
                }
                dataAdapter.onListLoaded(questions, false);
            }
        }
    }

    /**
     * Handles loader 100015, the local-database query that only the offline branches of
     * loadQuestions start. New rows are appended unless the list already contains an equal row,
     * and the adapter is notified only when rows arrived.
     */
    private void onItemsLoaded(Object result) {
        loadingBar.setVisibility(View.GONE);

        if (result != null) {
            List<DataRow> itemsNew = (List<DataRow>) result;
            for (DataRow dataRow : itemsNew)
                if (!questions.contains(dataRow))
                    questions.add(dataRow);

            // Notify that we are done loading with the updated list
            if (itemsNew.size() > 0)
                dataAdapter.onListLoaded(questions, true);

            // This path only runs offline, so every non-null result, even an empty one, comes with
            // the no-internet notice.
            Snackbar.make(rootView5, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
        }

        // With nothing to show, the list is swapped for the empty text, pull-to-refresh is
        // disabled and the menu actions are hidden. The menu items change only when both filter
        // and info exist.
        if (questions.size() == 0) {
            questionList.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);

            if (filterItem != null && infoItem != null) {
                filterItem.setVisible(false);
                infoItem.setVisible(false);
                if (moderationItem != null)
                    moderationItem.setVisible(false);
            }
        }
        // Lists opened from a notification never offer the sort filter.
        if (fromNotification) {
            if (filterItem != null)
                filterItem.setVisible(false);
        }
    }

    /**
     * The pager references are kept in fields rather than in the arguments bundle.
     * setupRecyclerView uses them to lock and hide the pager for attendees and speakers.
     */
    public static AskQuestionFragment newInstance(Bundle args, int position, CustomViewPager viewPager, View pager) {
        AskQuestionFragment f = new AskQuestionFragment();
        f.viewPager = viewPager;
        f.setArguments(args);
        f.pagerContainer = pager;
        return f;
    }

    /**
     * Roles that change the layout. setupRecyclerView matches userRole against these names
     * ignoring case and treats anything else as attendee.
     */
    public enum Role {
        attendee, moderator, speaker
    }

    /**
     * Appends the signed-in user's credentials to nvps and returns the same list; with no stored
     * login nothing is added. The timestamp is read once and feeds both the hash and the
     * currenttimestamp value, so the two always agree.
     */
    private List<ParcelableNameValuePair> addUserParams(List<ParcelableNameValuePair> nvps) {
        String currentTimestamp = DateFormatter.currentTimestamp();
        String login = LoginManager.getLogin(getContext());
        if (!StringUtil.isBlankOrNull(login)) {
            nvps.add(new ParcelableNameValuePair("login", login));
            nvps.add(new ParcelableNameValuePair("hashversion", "2"));
            nvps.add(new ParcelableNameValuePair("hash", LoginManager.computeHash(getContext(), currentTimestamp)));
            nvps.add(new ParcelableNameValuePair("currenttimestamp", currentTimestamp));
            DataRow registrant = LoginManager.getRegistrant(getActivity());
            nvps.add(new ParcelableNameValuePair("registrant", registrant.getHtml("id")));
        }
        return nvps;
    }

    /**
     * Badge tap. It fades the badge out, stops the timer and resets knownQuestionIds and
     * firstPage. The reload with limit 10000 therefore shows every question, and the next timer
     * tick rebuilds the id set from the question table. The list is then scrolled back to its
     * first row.
     */
    private void refreshFromBadge(View badge) {
        if (badge == null) return;
        hideWithFade(badge);
        stopAutoRefresh();
        knownQuestionIds.clear();
        firstPage = true;
        loadQuestions(0, 10000, sortMode, true);
        if (questionList != null) questionList.scrollToPosition(0);
    }

    /**
     * Timer tick work. When knownQuestionIds is empty, it is first seeded with every question id
     * stored for this event, so questions already in the table count as seen. A database error is
     * printed, and the reload still happens.
     */
    private void prepareAndLoad() {
        if (knownQuestionIds.size() == 0) {
            try {
                Cursor cursor = AppDatabase.getDatabase().rawQuery("SELECT id FROM question WHERE eventid = ?", new Object[]{eventId});
                while (cursor.moveToNext()) {
                    knownQuestionIds.add(cursor.getString(cursor.getColumnIndex("id")));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Offset 0 with limit 10000 requests the whole list in one page, and the loading bar stays
        // hidden.
        onRangeChanged(0, 10000);
    }

    /**
     * Switches the edit item's label between done-editing and edit. The item exists only when
     * onCreateOptionsMenu added it for a moderator or a speaker.
     */
    private void updateModerationTitle() {
        if (moderatedMode)
            moderationItem.setTitle(AppPrefs.getRawString(Constants.actionDoneEditing));
        else
            moderationItem.setTitle(AppPrefs.getRawString(Constants.actionEdit));
    }

    /**
     * Locks the pager. The touch listener consumes every touch and paging is turned off, so the
     * user cannot swipe away from the question list.
     */
    private void disablePagerSwipe(CustomViewPager pager) {
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pager.setupPager();
        pager.setPagingDisabled(Boolean.TRUE);
    }

    /**
     * Reads the event's question settings on every call. Only an autorefresh value of exactly 1
     * turns it on, and a missing value counts as 0.
     */
    private boolean isAutoRefreshEnabled() {
        return AppDatabase.getRowWhere("questionsettings", "eventid", eventId).getHtmlOrDefault("autorefresh", "0").equals("1");
    }

    /**
     * Fetches one question by id for the notification view. Its loader, 10033, shares the
     * page-result handling. Its params carry no offset, so handleQuestionsResult appends the row
     * instead of replacing the list.
     */
    private void loadSingleQuestion(String questionId) {
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        nvps.add(new ParcelableNameValuePair("qId", questionId));
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("udid", AppSettingsUtils.getDeviceId(getContext())));
        nvps.add(new ParcelableNameValuePair("viewtype", Constants.sortRecent));

        QuestionRequestObject obj = new QuestionRequestObject(nvps, false);
        AsyncInputOperations input = new AsyncInputOperations(10033, obj);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        // initLoader would reuse an existing loader with its old arguments, so a live loader is
        // restarted to take the new params, and forceLoad then starts the load at once. Every
        // request below follows the same pattern.
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10033);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10033, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10033, params, this).forceLoad();
        }
    }

    /**
     * Does nothing once the view is gone.
     */
    private void hideNewContentBadge() {
        if (rootView5 != null) hideWithFade(rootView5.findViewById(R.id.new_content_badge));
    }

    /**
     * Starts a 300 ms fade-out but marks the view gone straight away, so it stops receiving taps
     * at once. A null view is ignored.
     */
    private void hideWithFade(View badge) {
        if (badge == null) return;
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(true);
        badge.startAnimation(fadeOut);
        badge.setVisibility(View.GONE);
    }

    /**
     * Looks up the layout's views and fills their labels. It must run after onCreateView has read
     * moderation, since the speaker heading depends on it, and before setupRecyclerView, which
     * uses these views.
     */
    private void bindViews(View rootView) {
        typeQuestionRow = (RelativeLayout) rootView.findViewById(R.id.rel_type_question);
        questionList = rootView.findViewById(R.id.recycle_view_questions);
        profileImage = rootView.findViewById(R.id.rounded_image_attendee);
        profileImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
        typeYourQuestionText = rootView.findViewById(R.id.tv_type_your_question);
        typeQuestionLayout = rootView.findViewById(R.id.relative_layout_type_question);
        speakerTopLayout = rootView.findViewById(R.id.relative_layout_speaker_top);
        emptyText = (TextView) rootView.findViewById(R.id.tv_question_not_available);
        anonymousImage = (ImageView) rootView.findViewById(R.id.image_view_anonymous);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        emptyText.setVisibility(View.GONE);
        emptyText.setText(AppPrefs.getRawString(Constants.labelContentUnavailable));
        anonymousImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
        speakerListTopText = (TextView) rootView.findViewById(R.id.text_view_speaker_list_top);
        // none and stepOne share the heading for unmoderated lists, and stepTwo gets the moderated
        // one. Any other value keeps the layout's own text.
        if (moderation != null && moderation.length() > 0) {
            if (moderation.equalsIgnoreCase(Constants.roleNone)) {
                speakerListTopText.setText(AppPrefs.getRawString(Constants.labelSpeakerHeadingModeratorOff));
            } else if (moderation.equalsIgnoreCase(Constants.stepOne)) {
                speakerListTopText.setText(AppPrefs.getRawString(Constants.labelSpeakerHeadingModeratorOff));
            } else if (moderation.equalsIgnoreCase(Constants.stepTwo)) {
                speakerListTopText.setText(AppPrefs.getRawString(Constants.labelSpeakerHeadingModeratorOn));
            }
        }
        typeYourQuestionText.setText(AppPrefs.getRawString(Constants.labelTypeYourQuestion));
        ViewUtils.applyFont(typeYourQuestionText);
        ViewUtils.setTextColorById(R.id.tv_type_your_question, AppPrefs.getInt("textcolor"), rootView);
        typeQuestionRow.setOnClickListener(this);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);

        // Setup the "new content" badge
        final String labelText = AppPrefs.getRawString("general_new_questions");

        final View badge = rootView.findViewById(R.id.new_content_badge);
        badge.setVisibility(View.GONE);
        badge.setContentDescription(labelText);
        // Tapping the badge reloads the full list and reveals the questions that were held back.
        badge.setOnClickListener((View clicked) -> onBadgeClick(badge, clicked));

        TextView label = (TextView) badge.findViewById(R.id.new_content_badge_label);
        label.setText(labelText);
    }

    private void onBadgeClick(View badge, View clicked) {
        refreshFromBadge(badge);
    }

    /**
     * Pull-to-refresh. It resets live-mode tracking and reloads the first page. It only proceeds
     * online; offline it stops the spinner and shows the no-internet notice, without reading the
     * local table.
     */
    private void onRefresh() {
        stopAutoRefresh();
        hideNewContentBadge();
        knownQuestionIds.clear();
        firstPage = true;

        if (NetworkState.isOnline(getActivity())) {
            // force is false, so the swipe spinner shows progress instead of the loading bar, and
            // handleQuestionsResult stops it.
            loadQuestions(0, pageLimit, sortMode, false);
        } else {
            swipeRefresh.setRefreshing(false);
            Snackbar.make(rootView5, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the server request for one page as loader 10003. sessionid and speakerid are sent
     * only when set, and numbers go as decimal strings; for example, the second page of 20 sends
     * offset 20 and limit 20. handleQuestionsResult later reads offset back from these params, and
     * an offset of 0 makes the result replace the list.
     */
    private void requestQuestionPage(int offset, int limit, String sortMode, boolean force) {
        if (offset == 0 && force)
            loadingBar.setVisibility(View.VISIBLE);

        List<ParcelableNameValuePair> arguments = new ArrayList<>();
        if (sessionId != null) {
            arguments.add(new ParcelableNameValuePair("sessionid", sessionId));
        }

        if (speakerId != null) {
            arguments.add(new ParcelableNameValuePair("speakerid", speakerId));
        }
        arguments.add(new ParcelableNameValuePair("offset", offset + ""));
        arguments.add(new ParcelableNameValuePair("limit", limit + ""));
        arguments.add(new ParcelableNameValuePair("eventid", eventId));
        arguments.add(new ParcelableNameValuePair("viewtype", sortMode));
        arguments.add(new ParcelableNameValuePair("moderated", moderated ? "1" : "0"));

        DataRow registrant = LoginManager.getRegistrant(getActivity());
        arguments.add(new ParcelableNameValuePair("registrant", registrant.getHtml("id")));

        QuestionRequestObject obj = new QuestionRequestObject(arguments, false);
        AsyncInputOperations input = new AsyncInputOperations(10003, obj);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the request is dropped before the LoaderManager
        // is touched.
        if (activity == null) return;
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10003);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10003, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10003, params, this).forceLoad();
        }
    }

    /**
     * Sets up the list and the header for the current login and role, and creates the adapter over
     * the shared questions list. It then starts the first load through reloadList, which needs
     * dataAdapter to be set first.
     */
    private void setupRecyclerView(View rootView) {
        final View root = rootView;
        LinearLayoutManager linerLayoutmanager = new LinearLayoutManager(getActivity());
        questionList.setLayoutManager(linerLayoutmanager);
        // Logged in: the registrant's photo is shown. Initials from the first name and the name
        // are used instead when there is no image URL or the image fails to load.
        if (imagesEnabled) {
            final DataRow registrant = LoginManager.getRegistrant(getActivity());
            if (registrant.hasValue("imageurl")) {
                ImageUtil.ImageCallback callback = new ImageUtil.ImageCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        profileImage.setVisibility(View.GONE);
                        TextView initialText = root.findViewById(R.id.tv_profile_initial);
                        initialText.setVisibility(View.VISIBLE);
                        initialText.setText(MiscUtils.getInitials(registrant.getHtml("firstname")) + "" + MiscUtils.getInitials(registrant.getHtml("name")));
                        initialText.setContentDescription(AppPrefs.getRawString("general_label_image"));
                    }
                };
                ImageUtil.showImageWithCallback(profileImage, registrant.getHtml("imageurl"), callback);
            } else {
                profileImage.setVisibility(View.GONE);
                TextView initialText = (TextView) root.findViewById(R.id.tv_profile_initial);
                initialText.setVisibility(View.VISIBLE);
                initialText.setText(MiscUtils.getInitials(registrant.getHtml("firstname")) + "" + MiscUtils.getInitials(registrant.getHtml("name")));
            }
            // Maps userRole to Role ignoring case, so Speaker becomes speaker. Any unmatched role
            // stays attendee.
            Role role = Role.attendee;
            for (Role r : Role.values())
                if (r.name().equalsIgnoreCase(userRole)) role = r;
            // Attendees get the ask row and a locked, hidden pager. Moderators get the ask row and
            // keep the pager. Speakers lose the ask row, see the speaker heading and also get the
            // locked, hidden pager.
            switch (role) {
                case attendee:
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    disablePagerSwipe(viewPager);
                    pagerContainer.setVisibility(View.GONE);
                    break;
                case moderator:
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    break;
                case speaker:
                    disablePagerSwipe(viewPager);
                    pagerContainer.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.GONE);
                    speakerTopLayout.setVisibility(View.VISIBLE);
                    break;
            }
            adapter = new AskAQuestionAdapter(questions, getActivity(), this, userRole, questionSettings, pageLimit);
            dataAdapter = adapter;
            questionList.setAdapter(adapter);
        } else {
            // Signed out: only the anonymous icon shows, and the role is forced to attendee
            // whatever was read before. The pager is left as it is.
            profileImage.setVisibility(View.GONE);
            anonymousImage.setVisibility(View.VISIBLE);
            userRole = Constants.roleAttendee;
            adapter = new AskAQuestionAdapter(questions, getActivity(), this, userRole, questionSettings, pageLimit);
            dataAdapter = adapter;
            questionList.setAdapter(adapter);
        }
        // Pull-to-refresh goes to the private onRefresh, not the row callback of the same name.
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        reloadList();
    }

    /**
     * Index 0 sorts by popularity with live mode off. Index 1 sorts by recency and enters live
     * mode unless the list is moderated. Both rebuild the list, and any other index does nothing.
     */
    private void onFilterSelected(int index) {
        switch (index) {
            case 0:
                disableLiveMode();
                sortMode = Constants.sortPopular;
                reloadList();
                break;
            case 1:
                if (moderated) {
                    disableLiveMode();
                } else {
                    enableLiveMode();
                }
                sortMode = Constants.sortRecent;
                reloadList();
                break;
        }
    }

    /**
     * Chooses the data source for a page. A notification with a question id loads only that
     * question, from the server or from the table. Otherwise, online, the server is asked as
     * questionsettings allow, and offline a SQL page is built by hand for loader 100015.
     * isCallFromPaging becomes requestQuestionPage's force flag.
     */
    private void loadQuestions(int offset, int limit, String sort, boolean isCallFromPaging) {
        if (fromNotification && !StringUtil.isBlankOrNull(questionId)) {
            if (filterItem != null)
                filterItem.setVisible(false);
            typeQuestionLayout.setVisibility(View.GONE);
            speakerTopLayout.setVisibility(View.GONE);
            if (NetworkState.isNetworkConnected()) {
                loadingBar.setVisibility(View.VISIBLE);
                loadSingleQuestion(questionId);
            } else {
                // The question id is quoted and escaped before it goes into the SQL text.
                String quotedQuestionId = DatabaseUtils.sqlEscapeString(questionId);
                String query = "Select * from question WHERE id = " + quotedQuestionId;

                // Moderated lists keep only rows whose status is senttospeaker, approved or
                // denied, or whose question_answer is 1. The same filter recurs in the offline
                // queries below.
                if (moderated)
                    query = "Select * from question WHERE id = " + quotedQuestionId + " AND (" +
                            "question_questionstatus= 'senttospeaker' OR " +
                            "question_questionstatus= 'approved' OR  " +
                            "question_questionstatus= 'senttospeaker'  OR " +
                            "question_answer='1' OR  " +
                            "question_questionstatus= 'denied' " +
                            ") ";

                QuestionRequestObject obj = new QuestionRequestObject(query);
                AsyncInputOperations opr = new AsyncInputOperations(100015, obj);
                Bundle params = new Bundle();
                params.putParcelable("addQuestionRequestObject", opr);

                Loader<Object> loader = LoaderManager.getInstance(this).getLoader(100015);
                if (loader != null) {
                    LoaderManager.getInstance(this).restartLoader(100015, params, this).forceLoad();
                } else {
                    LoaderManager.getInstance(this).initLoader(100015, params, this).forceLoad();
                }
            }
        } else {
            if (NetworkState.isOnline(getActivity())) {
                // With no settings row at all, nothing is requested and the view is left as it is.
                if (questionSettings != null) {
                    if (questionSettings.hasValue("displayquestions")) {
                        // Attendees see questions only when displayquestions is exactly 1. Every
                        // other role is always sent the request.
                        if (userRole.equalsIgnoreCase(Constants.roleAttendee)) {
                            if (questionSettings.getHtml("displayquestions").equalsIgnoreCase("1")) {
                                requestQuestionPage(offset, limit, sort, isCallFromPaging);

                            } else {
                                questionList.setVisibility(View.INVISIBLE);
                                emptyText.setVisibility(View.VISIBLE);

                                if (filterItem != null && infoItem != null) {
                                    filterItem.setVisible(false);
                                    infoItem.setVisible(false);
                                    if (moderationItem != null)
                                        moderationItem.setVisible(false);
                                }
                            }
                        } else {
                            requestQuestionPage(offset, limit, sort, isCallFromPaging);
                        }
                    } else {
                        questionList.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.VISIBLE);

                        if (filterItem != null && infoItem != null) {
                            filterItem.setVisible(false);
                            infoItem.setVisible(false);
                            if (moderationItem != null)
                                moderationItem.setVisible(false);
                        }
                        // Remembered so that a menu built later hides its items too.
                        questionsAvailable = false;
                    }
                }
            } else {
                // Offline: read the questions from the local database
                String query = "";
                // Popular order sorts by question_answer ascending, then by popularity, which is
                // like_count minus dislike_count (7 likes and 2 dislikes rank as 5), descending,
                // then newest first. LIMIT and OFFSET page the rows, so offset 20 with limit 20
                // returns rows 21 to 40.
                if (sort.equalsIgnoreCase("popular")) {
                    if (sessionId != null) {
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE ";

                        if (moderated) {
                            query = query + " question_sessionid = "
                                    + sessionId
                                    + " AND (" +
                                    "question_questionstatus= 'senttospeaker' OR " +
                                    "question_questionstatus= 'approved' OR  " +
                                    "question_questionstatus= 'senttospeaker'  OR " +
                                    "question_answer='1' OR  " +
                                    "question_questionstatus= 'denied' " +
                                    ") " +
                                    " ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                                    " LIMIT "
                                    + limit
                                    + " OFFSET " + offset;
                        } else
                            query = query + " question_sessionid = "
                                    + sessionId
                                    + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                                    " LIMIT "
                                    + limit
                                    + " OFFSET " + offset;
                    }

                    // When both a session and a speaker are set, this speaker query is built
                    // second and replaces the session query.
                    if (speakerId != null) {
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE ";
                        if (moderated) {
                            query = query + " question_speakerid= "
                                    + speakerId
                                    + " AND (" +
                                    "question_questionstatus= 'senttospeaker' OR " +
                                    "question_questionstatus= 'approved' OR  " +
                                    "question_questionstatus= 'senttospeaker'  OR " +
                                    "question_answer='1' OR  " +
                                    "question_questionstatus= 'denied' " +
                                    ") " +
                                    " ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                                    " LIMIT "
                                    + limit
                                    + " OFFSET " + offset;
                        } else {
                            query =
                                    query + " question_speakerid= "
                                            + speakerId
                                            + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                                            " LIMIT "
                                            + limit
                                            + " OFFSET "
                                            + offset;
                        }
                    }

                } else {
                    // Recent order is newest first by question_timestampcreated, with the same
                    // session, speaker and moderation rules as above.
                    if (sessionId != null) {
                        if (moderated) {
                            query = "Select * from question WHERE  question_sessionid = " + sessionId + " AND (" +
                                    "question_questionstatus= 'senttospeaker' OR " +
                                    "question_questionstatus= 'approved' OR  " +
                                    "question_questionstatus= 'senttospeaker'  OR " +
                                    "question_answer='1' OR  " +
                                    "question_questionstatus= 'denied' " +
                                    ") " +
                                    "  ORDER BY question_timestampcreated DESC"
                                    + " LIMIT "
                                    + limit
                                    + " OFFSET " + offset;
                        } else {
                            query = "Select * from question WHERE  question_sessionid = " + sessionId
                                    + "  ORDER BY question_timestampcreated DESC"
                                    + " LIMIT "
                                    + limit
                                    + " OFFSET " + offset;
                        }
                    }
                    if (speakerId != null) {

                        query = "Select * from question WHERE  question_speakerid= " + speakerId;
                        if (moderated) {
                            query = query + " AND (" +
                                    "question_questionstatus= 'senttospeaker' OR " +
                                    "question_questionstatus= 'approved' OR  " +
                                    "question_questionstatus= 'senttospeaker'  OR " +
                                    "question_answer='1' OR  " +
                                    "question_questionstatus= 'denied' " +
                                    ") " +
                                    " ORDER BY question_timestampcreated DESC LIMIT "
                                    + limit
                                    + " OFFSET " + offset;
                        } else {
                            query = query + " ORDER BY question_timestampcreated DESC"
                                    + " LIMIT "
                                    + limit
                                    + " OFFSET "
                                    + offset;
                        }
                    }
                }
                // Runs the SQL through the shared loader path; onLoadFinished passes the rows to
                // onItemsLoaded.
                QuestionRequestObject obj = new QuestionRequestObject(query);
                AsyncInputOperations opr = new AsyncInputOperations(100015, obj);
                Bundle params = new Bundle();
                params.putParcelable("addQuestionRequestObject", opr);

                Loader<Object> loader = LoaderManager.getInstance(this).getLoader(100015);
                if (loader != null) {
                    LoaderManager.getInstance(this).restartLoader(100015, params, this).forceLoad();
                } else {
                    LoaderManager.getInstance(this).initLoader(100015, params, this).forceLoad();
                }
            }
        }
    }

    /**
     * Starts over from the first page. It leaves edit mode, empties the list and swaps in a fresh
     * adapter built with the current role, settings and pageLimit, so a changed page size takes
     * effect. It then loads with the loading bar shown. dataAdapter must already exist, because it
     * is notified before the swap.
     */
    private void reloadList() {
        if (moderatedMode) {
            moderatedMode = false;
            updateModerationTitle();
        }
        questions.clear();
        dataAdapter.onListLoaded(questions, false);
        questionList.setAdapter(null);
        adapter = new AskAQuestionAdapter(questions, getActivity(), this, userRole, questionSettings, pageLimit);
        dataAdapter = adapter;
        questionList.setAdapter(adapter);
        loadQuestions(0, pageLimit, sortMode, true);
    }

    /**
     * Offers the two sort orders; the list position becomes the index passed to onFilterSelected.
     */
    private void showFilterDialog() {
        List<ListItem> labels = new ArrayList<ListItem>(2);
        labels.add(new ListItem(0, AppPrefs.getRawString(Constants.labelMostPopular)));
        labels.add(new ListItem(1, AppPrefs.getRawString(Constants.labelMostRecent)));
        DialogFactory.showListDialog(getContext(), labels, new DialogFactory.ItemSelectListener() {
            @Override
            public void onItemSelected(int index, String title) {
                onFilterSelected(index);
            }
        });
    }

    /**
     * Arms a single reload ten seconds from now, replacing any pending one. It does not repeat by
     * itself: the reload's completion in onLoadFinished calls this again, giving a load, wait,
     * load cycle. The timer thread only posts to handler, so prepareAndLoad runs on the handler's
     * thread.
     */
    private void startAutoRefresh() {
        if (!autoRefreshEnabled) return;
        // Stop current auto refresh
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        // Remove pending task
        if (refreshTask != null) refreshTask.cancel();
        refreshTask = new TimerTask() {
            private void reload() {
                prepareAndLoad();
            }

            @Override
            public void run() {
                handler.post(() -> reload());
            }
        };
        refreshTimer.schedule(refreshTask, 10000);
    }

    /**
     * Cancels the pending reload. It does nothing while auto refresh is off, so it has to run
     * before the flag is cleared, as disableLiveMode does.
     */
    private void stopAutoRefresh() {
        if (!autoRefreshEnabled) return;
        if (refreshTimer != null) refreshTimer.cancel();
        if (refreshTask != null) refreshTask.cancel();
        refreshTask = null;
        refreshTimer = null;
    }

    /**
     * Back to 20-row pages with no badge and no timer.
     */
    private void disableLiveMode() {
        pageLimit = 20;
        hideNewContentBadge();
        stopAutoRefresh();
        autoRefreshEnabled = false;
    }

    /**
     * Whole-list pages with fresh tracking. The next result is shown in full, the resume right
     * after is skipped, and the timer starts only if the event's autorefresh setting is on.
     * pageLimit becomes 10000 either way.
     */
    private void enableLiveMode() {
        pageLimit = 10000;
        knownQuestionIds.clear();
        skipNextResume = true;
        firstPage = true;
        autoRefreshEnabled = isAutoRefreshEnabled();
        startAutoRefresh();
    }

    /**
     * Copies question_isanswered from the response onto the matching row and refreshes the
     * adapter.
     */
    private void updateAnswered(Object result) {
        if (result != null) {
            DataRow tempRow = (DataRow) result;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (tempRow.getHtml("id") != null && tempRow.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String statusName = tempRow.getHtml("question_isanswered");
                        row.values.put("question_isanswered", statusName);
                        break;
                    }
                }
                dataAdapter.onListLoaded(questions, false);
            }
        }
    }

    /**
     * Copies question_questionstatus onto the matching row in the same way; several loader ids end
     * here.
     */
    private void updateStatus(Object result) {
        if (result != null) {
            DataRow tempRow = (DataRow) result;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (tempRow.getHtml("id") != null && tempRow.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String statusName = tempRow.getHtml("question_questionstatus");
                        row.values.put("question_questionstatus", statusName);
                        break;
                    }
                }
                dataAdapter.onListLoaded(questions, false);
            }
        }
    }

    /**
     * Handles server page results from loaders 10003 and 10033. The result's extra holds the rows,
     * and when it is present the list and the menu actions are shown. Live mode replaces the list
     * with the response. Normal mode pages instead: an offset of 0 with rows replaces the list,
     * and other pages append rows not already present.
     */
    private void handleQuestionsResult(Object result) {
        loadingBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

        if (result != null) {
            QuestionRequestObject obj = (QuestionRequestObject) result;
            if (obj.getExtra() != null) {
                questionList.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                swipeRefresh.setEnabled(true);
                // The offset that was sent is read back from the request params. Loader 10033
                // sends none, so the value stays empty and its row is appended.
                String offset = "";
                for (ParcelableNameValuePair namevalue : obj.getParams()) {
                    if (namevalue.getName().equalsIgnoreCase("offset")) {
                        offset = namevalue.getValue();
                        break;
                    }
                }
                if (filterItem != null && infoItem != null) {
                    filterItem.setVisible(true);
                    infoItem.setVisible(true);
                    if (moderationItem != null)
                        moderationItem.setVisible(true);
                }

                if (fromNotification) {
                    if (filterItem != null)
                        filterItem.setVisible(false);

                }
                List<DataRow> itemsNew = (List<DataRow>) obj.getExtra();
                if (itemsNew != null) {
                    // The response carries the whole list, so it replaces questions. After the
                    // first result, rows whose ids are not in knownQuestionIds are dropped and the
                    // badge appears. For example, known ids {1,2} and a response [3,2,1] show
                    // [2,1] with the badge until it is tapped.
                    if (autoRefreshEnabled) {
                        questions = new ArrayList<>(itemsNew);
                        boolean changed = false;
                        if (!firstPage) {
                            // Questions that were not known yet are held back until the badge is tapped
                            for (DataRow item : itemsNew) {
                                if (!knownQuestionIds.contains(item.getHtml("id"))) {
                                    questions.remove(item);
                                    changed = true;
                                }
                            }
                        } else {
                            firstPage = false;
                        }
                        dataAdapter.onListLoaded(questions, false);
                        if (changed) showNewContentBadge();
                    } else {
                        // An empty first page keeps the current rows; a non-empty one clears them
                        // and tells the adapter before refilling.
                        if (offset.equalsIgnoreCase("0") && itemsNew.size() > 0) {
                            questions.clear();
                            if (dataAdapter != null) {
                                dataAdapter.onListLoaded(questions, false);
                            }
                        }

                        for (DataRow dataRow : itemsNew) {
                            if (!questions.contains(dataRow))
                                questions.add(dataRow);
                        }

                        // Notify that we are done loading with the updated list
                        if (itemsNew.size() > 0)
                            dataAdapter.onListLoaded(questions, true);
                    }
                }
            }
        }
        // Runs whether or not rows arrived, so an empty list always ends in the empty state.
        if (questions.size() == 0) {
            questionList.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
            if (filterItem != null && infoItem != null) {
                filterItem.setVisible(false);
                infoItem.setVisible(false);
                if (moderationItem != null)
                    moderationItem.setVisible(false);
            }
        }
    }

    /**
     * Handles loader 10013. While the list has rows, it leaves edit mode and shows the
     * question-deleted notice.
     */
    private void onModerationSaved(Object result) {
        if (result != null) {
            DataRow tempRow = (DataRow) result;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (tempRow.getHtml("id") != null && tempRow.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        break;
                    }
                }
                moderatedMode = false;
                updateModerationTitle();
                Snackbar.make(rootView5, AppPrefs.getRawString
                        (Constants.labelQuestionDeleted), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Records a screen view when the fragment is created.
     */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        String trackId = Analytics.buildScreenName("102", "list", null);
        Analytics.trackScreen(this, trackId);
    }

    /**
     * Any return from a launched activity, whatever its codes, rebuilds the list from the first
     * page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadList();
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        // Opts into options-menu callbacks so that onCreateOptionsMenu builds the filter, info and
        // edit items.
        setHasOptionsMenu(true);
        super.onActivityCreated(paramBundle);
    }

    /**
     * Fades in the new-questions badge. An already visible badge is left alone, so repeated ticks
     * do not replay the animation, and nothing happens once the view is gone.
     */
    public void showNewContentBadge() {
        if (rootView5 == null) return;
        final View badge = rootView5.findViewById(R.id.new_content_badge);
        if (badge.getVisibility() == View.VISIBLE) return;
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);
        badge.startAnimation(fadeIn);
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the menu per role. The filter item (2361) is always added. The info item (2362) is
     * added for non-attendees, or when likes or dislikes are allowed. The edit item (2363) is
     * added for moderators unless moderation is none, and for speakers only when it is none.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        filterItem = menu.add(Menu.NONE, 2361, Menu.NONE, AppPrefs.getRawString("session_action_filter"));
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterItem.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, AppPrefs.getInt("navigationColor")));

        Boolean showlike = questionSettings.getHtmlOrDefault("allowlike", "0").equals("1");
        Boolean showdislike = questionSettings.getHtmlOrDefault("allowdislike", "0").equals("1");
        boolean showvoteinfo = showlike || showdislike;

        boolean isAttendee = Constants.roleAttendee.equals(userRole);

        if (!isAttendee || showvoteinfo) {
            infoItem = menu.add(Menu.NONE, 2362, 1, AppPrefs.getRawString(Constants.labelInfo));
            infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            infoItem.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.navbar_icon_info, AppPrefs.getInt("navigationColor")));
        }

        if (userRole.equalsIgnoreCase("moderator")) {
            if (!moderation.equalsIgnoreCase("none")) {
                moderationItem = menu.add(Menu.NONE, 2363, 2, AppPrefs.getRawString(Constants.actionEdit));
                moderationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        if (userRole.equalsIgnoreCase(Constants.roleSpeaker)) {
            if (moderation.equalsIgnoreCase("none")) {
                moderationItem = menu.add(Menu.NONE, 2363, 2, AppPrefs.getRawString(Constants.actionEdit));
                moderationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        // Settings without displayquestions hide the actions here too, but only when the info item
        // exists.
        if (!questionsAvailable && filterItem != null && infoItem != null) {
            filterItem.setVisible(false);
            infoItem.setVisible(false);
            if (moderationItem != null)
                moderationItem.setVisible(false);
        }

        if (fromNotification) {
            if (filterItem != null)
                filterItem.setVisible(false);
        }

        // When this page is the one showing, the moderated filter is cleared, live mode follows
        // the current sort order, and the list is rebuilt.
        if (menuVisible) {
            moderated = false;
            if (sortMode.equals(Constants.sortRecent)) {
                enableLiveMode();
            } else {
                disableLiveMode();
            }
            reloadList();
        }
    }

    /**
     * Reads the arguments and settings, resolves the role and moderation flags, then binds the
     * views and starts loading. Role and moderation must be settled before bindViews and
     * setupRecyclerView read them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView5 = inflater.inflate(R.layout.fragment_question_list, null, false);

        imagesEnabled = LoginManager.isLoggedIn(getActivity());
        Bundle args = getArguments();
        speakerId = args.getString("speakerid");
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        sessionName = args.getString("sessionname");
        speakerName = args.getString("speakername");
        speakerAsAttendee = args.getBoolean("speakerAsAttendee");
        // Get the question settings
        questionSettings = AppDatabase.getRowWhere("questionsettings", "eventid", eventId);

        // The registrant row is looked up in the database by the signed-in registrant's id.
        DataRow registrant = AppDatabase.getRowWhere("registrant", "id", LoginManager.getRegistrant(getActivity()).getHtml("id"));
        if (questionSettings != null && questionSettings.hasValue("moderation"))
            moderation = questionSettings.getHtml("moderation");

        // Only the first listed role counts, so speaker,moderator gives speaker; a missing value
        // means attendee.
        userRole = registrant.getHtml("reg_roles");
        if (userRole == null) {
            userRole = Constants.roleAttendee;
        } else {
            String[] roles = userRole.split(",");
            if (roles != null)
                userRole = roles[0];
        }

        questionId = args.getString("questionid");
        fromNotification = args.getBoolean("FROM_NOIFICATION");

        // A speaker stays a speaker for a session only if the speakers table links this registrant
        // to that session. Otherwise they are treated as an attendee.
        if (!StringUtil.isBlankOrNull(sessionId) && userRole.equalsIgnoreCase(Constants.roleSpeaker)) {
            String regid = LoginManager.getRegistrantId(getActivity());
            String query = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = "
                    + sessionId
                    + " AND speakers.registrantid= " + regid;
            List<DataRow> rows = AppDatabase.rawQueryRows(query);
            if (rows == null || rows.isEmpty())
                userRole = Constants.roleAttendee;
        }

        // The speakerAsAttendee argument demotes every role except moderator.
        if (speakerAsAttendee && !userRole.equalsIgnoreCase(Constants.roleModerator))
            userRole = Constants.roleAttendee;

        // Speakers under onestep moderation see only moderated questions.
        if (userRole.equalsIgnoreCase(Constants.roleSpeaker) && moderation.equalsIgnoreCase("onestep"))
            moderated = true;

        // Determine the page limit
        autoRefreshEnabled = isAutoRefreshEnabled();
        // Auto refresh fetches the whole list in a single page.
        if (autoRefreshEnabled) {
            pageLimit = 10000;
        }

        // Bind and listen from views
        bindViews(rootView5);
        // Setup question list
        setupRecyclerView(rootView5);
        return rootView5;
    }

    /**
     * Drops every view and menu reference so the fragment does not keep the destroyed hierarchy
     * alive. State such as questions and knownQuestionIds survives.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        anonymousImage = null;
        adapter = null;
        dataAdapter = null;
        loadingBar = null;
        questionList = null;
        speakerTopLayout = null;
        typeQuestionLayout = null;
        typeQuestionRow = null;
        profileImage = null;
        swipeRefresh = null;
        emptyText = null;
        speakerListTopText = null;
        typeYourQuestionText = null;
        moderationItem = null;
        filterItem = null;
        infoItem = null;
        rootView5 = null;
    }

    /**
     * Adapter callback. It sends the signed-in credentials, the event id and the question id as
     * loader 10009, and updateStatus copies the result onto the row. The row callbacks below
     * differ only in loader id and result handler.
     */
    @Override
    public void onSessionAdded(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10009, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        // Restarting under the same id replaces an unfinished request of this kind, so only the
        // latest result is delivered.
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10009);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10009, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10009, params, this).forceLoad();
        }
    }

    /**
     * Sent as loader 10008; updateAnswered applies the returned question_isanswered.
     */
    @Override
    public void onSessionRemoved(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10008, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10008);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10008, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10008, params, this).forceLoad();
        }
    }

    /**
     * Records whether this page is the visible one; onCreateOptionsMenu reads it to decide whether
     * to reload.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        this.menuVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Filter opens the sort dialog. Edit toggles edit mode in both the title and the adapter. Info
     * opens the info screen with the role and the like and dislike settings. The result of super
     * is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 2361:
                showFilterDialog();
                break;
            case 2363:
                moderatedMode = !moderatedMode;
                updateModerationTitle();
                adapter.setDeleteMode(moderatedMode);
                break;
            case 2362:
                Intent intent = new Intent();
                intent.putExtra("screen", userRole);
                if (questionSettings != null) {
                    intent.putExtra("showlike", questionSettings.getHtmlOrDefault("allowlike", "0").equals("1"));
                    intent.putExtra("dislike", questionSettings.getHtmlOrDefault("allowdislike", "0").equals("1"));
                }
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.INFO_SCREEN, AppPrefs.getRawString(Constants.labelInfo));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sent as loader 10006; updateVote applies the counts with the state dislike.
     */
    @Override
    public void onRoomChanged(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10006, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10006);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10006, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10006, params, this).forceLoad();
        }
    }

    /**
     * Sent as loader 10012; the response updates question_showonexternalscreen.
     */
    @Override
    public void onVoteChanged(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10012, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10012);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10012, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10012, params, this).forceLoad();
        }
    }

    /**
     * Stops the timer while the fragment is hidden and marks the next result as the first, so
     * after resuming it is shown in full without a badge.
     */
    @Override
    public void onPause() {
        super.onPause();
        firstPage = true;
        if (autoRefreshEnabled) {
            stopAutoRefresh();
        }
    }

    /**
     * Every loader id gets the same AsyncLoader over QuestionApi. The id and the request travel
     * inside the AsyncInputOperations from the bundle, and a missing bundle passes null.
     */
    @Override
    public Loader<Object> onCreateLoader(int arg0, Bundle params) {
        AsyncInputOperations inputs = null;
        if (params != null)
            inputs = (AsyncInputOperations) params.getParcelable("addQuestionRequestObject");
        Loader<Object> mLoader = new AsyncLoader<Object>(getActivity(), new QuestionApi(getActivity()), inputs);
        return mLoader;
    }

    /**
     * Sent as loader 10004; updateVote applies the counts with the state like.
     */
    @Override
    public void onMessageReceived(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10004, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10004);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10004, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10004, params, this).forceLoad();
        }
    }

    /**
     * Sent as loader 10005; updateVote applies the counts and clears the vote state.
     */
    @Override
    public void onQuestionAsked(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10005, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10005);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10005, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10005, params, this).forceLoad();
        }
    }

    /**
     * Sent as loader 10011; updateStatus copies the returned status.
     */
    @Override
    public void onResultReady(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10011, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10011);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10011, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10011, params, this).forceLoad();
        }
    }

    /**
     * Restarts the timer on return. The exception is once after creation, after entering live mode
     * or after leaving for the ask screen; in those cases the timer starts only when the next
     * question load finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            if (autoRefreshEnabled) {
                startAutoRefresh();
            }
        }
    }

    /**
     * Paints the grey background and sets the host toolbar title, rendering it as HTML with the
     * legacy mode flag on Android N and later. The host must be a TCActivity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));

        String title = getTitle();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (title != null) {
                TCActivity activity = (TCActivity) getActivity();
                activity.findColouredToolbar().setTitle(Html.fromHtml(title));
            }
        } else {
            if (title != null) {
                TCActivity activity = (TCActivity) getActivity();
                activity.findColouredToolbar().setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    /**
     * Ask row. Opens the ask screen with the session, event, speaker and whether anonymous
     * questions are allowed. The title is the session name when there is a session and a name,
     * else the speaker name. The next resume does not restart the timer, known ids are reset, and
     * edit mode is left.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rel_type_question) {
            // These settings come from the event that EventManager reports, not from eventId.
            DataRow dataRow = AppDatabase.getRowWhere("questionsettings", "eventid", EventManager.getInstance().getEventId());
            boolean allowAnonymous = dataRow.getValueOrDefault("allowanonymous", "0", false).equalsIgnoreCase("1");
            Intent intent = new Intent();
            intent.putExtra("sessionid", sessionId);
            intent.putExtra("eventid", eventId);
            intent.putExtra("speakerid", speakerId);
            intent.putExtra("anonymous", allowAnonymous);
            String screenName = (sessionId != null && !StringUtil.isBlankOrNull(sessionName)) ? sessionName : speakerName;
            skipNextResume = true;
            knownQuestionIds.clear();
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.ASK_QUESTION, screenName);
            if (moderatedMode) {
                moderatedMode = false;
                updateModerationTitle();
            }
        }
    }

    /**
     * Sent as loader 10007; as with 10005, the counts are applied and the vote state is cleared.
     */
    @Override
    public void onPollClosed(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10007, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10007);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10007, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10007, params, this).forceLoad();
        }
    }

    /**
     * Sent as loader 100018; updateStatus copies the returned status.
     */
    @Override
    public void onRefresh(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);

        AsyncInputOperations input = new AsyncInputOperations(100018, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(100018);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(100018, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(100018, params, this).forceLoad();
        }
    }

    /**
     * A back press while editing leaves edit mode and returns true without asking super.
     */
    @Override
    public boolean canGoBack() {
        if (moderatedMode) {
            moderatedMode = false;
            updateModerationTitle();
            adapter.setDeleteMode(moderatedMode);
            return true;
        }
        return super.canGoBack();
    }

    /**
     * Sent as loader 10013; onModerationSaved leaves edit mode and shows the deleted notice.
     */
    @Override
    public void onFavoriteToggled(Object tag) {
        DataRow item = (DataRow) tag;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10013, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10013);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10013, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10013, params, this).forceLoad();
        }
    }

    /**
     * Sent as loader 10010; updateStatus copies the returned status.
     */
    @Override
    public void onLikeChanged(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10010, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10010);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10010, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10010, params, this).forceLoad();
        }
    }

    /**
     * Sent as loader 10016; the response updates question_showonexternalscreen.
     */
    @Override
    public void onItemSelected(Object obj) {
        DataRow item = (DataRow) obj;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(10016, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10016);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10016, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10016, params, this).forceLoad();
        }
    }

    /**
     * Dispatches loader results. A null result shows a generic error, and a String is shown as the
     * message. Both return before the timer is re-armed, so a failed page load ends the
     * auto-refresh cycle until something else starts it.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        if (result == null) {
            Snackbar.make(rootView5, AppPrefs.getRawString("general_alert_message_something_wrong"), Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (result instanceof String) {
            Snackbar.make(rootView5, result.toString(), Snackbar.LENGTH_SHORT).show();
            return;
        }
        switch (loader.getId()) {
            // Page results re-arm the one-shot timer here, and this is what keeps live mode
            // refreshing.
            case 10003:
            case 10033:
                handleQuestionsResult(result);
                if (autoRefreshEnabled) {
                    startAutoRefresh();
                }
                break;
            case 10004:
                updateVote(result, "like");
                break;
            case 10005:
                updateVote(result, null);
                break;
            case 10006:
                updateVote(result, "dislike");
                break;
            case 10007:
                updateVote(result, null);
                break;
            case 10008:
                updateAnswered(result);
                break;
            case 10009:
                updateStatus(result);
                break;
            case 10010:
                updateStatus(result);
                break;
            case 10011:
                updateStatus(result);
                break;
            case 10012:
                updateShowOnExternalScreen(result);
                break;
            case 10013:
                onModerationSaved(result);
                break;
            case 10016:
                updateShowOnExternalScreen(result);
                break;
            case 100015:
                onItemsLoaded(result);
                break;
            case 100017:
                updateAnswered(result);
                break;
            case 100018:
                updateStatus(result);
                break;
        }
    }

    /**
     * Sent as loader 100017; updateAnswered copies question_isanswered.
     */
    @Override
    public void onItemDeleted(Object tag) {
        DataRow item = (DataRow) tag;
        List<ParcelableNameValuePair> nvps = new ArrayList<ParcelableNameValuePair>();
        // Attach required login values
        nvps = addUserParams(nvps);
        nvps.add(new ParcelableNameValuePair("eventid", eventId));
        nvps.add(new ParcelableNameValuePair("questionid", item.getHtml("id")));
        QuestionRequestObject obj1 = new QuestionRequestObject(nvps, true);
        AsyncInputOperations input = new AsyncInputOperations(100017, obj1);
        Bundle params = new Bundle();
        params.putParcelable("addQuestionRequestObject", input);
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(100017);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(100017, params, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(100017, params, this).forceLoad();
        }
    }

    /**
     * Loads the given range without the loading bar; prepareAndLoad also enters here for each
     * timer tick.
     */
    @Override
    public void onRangeChanged(int offset, int limit) {
        loadQuestions(offset, limit, sortMode, false);
    }

    /**
     * No loader data is held, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Object> arg0) {
    }
}
