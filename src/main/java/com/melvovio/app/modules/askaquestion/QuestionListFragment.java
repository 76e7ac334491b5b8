/*
 * Shows the question list for one session or speaker and sends every question action through the
 * fragment's own LoaderManager. onCreateView reads the arguments, the event's questionsettings row and
 * the registrant row to settle the user role, moderation flags and page size, then binds views and
 * builds an AskAQuestionAdapter that shares the questions list with the fragment. Lists are
 * fetched online under loader 10003, a single question under 10033, and offline as local SQL under
 * 100015; each adapter action posts its parameters under its own loader id, and onLoadFinished
 * switches on that id to patch the matching row and redraw. When auto refresh is on, every list
 * result arms a one-shot ten-second timer whose tick re-fetches the whole list and raises a badge
 * for ids not yet seen instead of showing them.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.network.AsyncInputOperations;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.melvovio.app.utils.MiscUtils;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.RoundedImageView;

import app.askquestion.AsyncLoader;
import app.askquestion.ListLoadCallback;
import app.askquestion.QuestionApi;
import app.askquestion.ResultCallback;
import app.database.AppDatabase;
import appsettings.AppPrefs;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the compose bar, as the callbacks for every loader it starts, and
 * as the ResultCallback the adapter receives as `this`, so a user action on a row comes back here
 * as the row object.
 */
public class QuestionListFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, ResultCallback {

    /**
     * setupList matches userRole to these names ignoring case; any other role counts as attendee.
     */
    public enum Role {attendee, moderator, speaker}

    private AskAQuestionAdapter adapter;
    private ImageView anonymousImage;
    private TextView emptyText;
    private String eventId;
    private TextView yourQuestionText;
    /**
     * Rows per request: 20 by default and 10000 while auto refresh is on, so that a single request
     * returns the whole list the refresh compares against seen ids.
     */
    private int pageSize = 20;
    private ProgressBar loadingBar;
    private TextView speakerListTopText;
    private RecyclerView recyclerView;
    private String sessionId, speakerId;
    private RelativeLayout speakerTopLayout, typeQuestionLayout;
    private String speakerName, sessionName;
    private RelativeLayout typeQuestionButton;
    private String questionId;
    private boolean fromNotification;
    private boolean speakerAsAttendee;
    /**
     * Cleared only when the settings row has no displayquestions value; onCreateOptionsMenu reads
     * it to hide the menu items if the menu is built after that fetch already ran.
     */
    private boolean questionsDisplayed = true;
    private RoundedImageView profileImage;
    private boolean isTablet;
    /**
     * Shared by reference with the adapter; most handlers change rows in place and then hand the
     * list to listUpdater. The auto-refresh path of onQuestionsLoaded swaps in a new list, and
     * resetAdapter gives the current one to a fresh adapter.
     */
    private ArrayList<DataRow> questions = new ArrayList<>();
    /**
     * Always the current adapter, reassigned alongside it in setupList and resetAdapter, and set
     * to null in onDestroyView.
     */
    private ListLoadCallback listUpdater;
    /**
     * Sort order sent as viewtype and used to pick the offline query; changed only by
     * onSortSelected.
     */
    private String viewType = Constants.sortRecent;
    private DataRow questionSettings;
    /**
     * Copied from the moderation column of questionsettings; it stays empty when the row or column
     * is missing, so the equalsIgnoreCase checks on it never meet null.
     */
    private String moderationMode = "";
    /**
     * Sent as moderated 1 or 0 and, offline, limits queries to the listed statuses. Set for
     * speakers under onestep moderation and when the menu is built while the page is visible.
     */
    private boolean moderated;
    /**
     * Edit mode toggled by menu item 2363; resetAdapter, onClick, canGoBack and a delete result
     * switch it off again, each also refreshing the menu title.
     */
    private boolean moderatorMode;
    private MenuItem moderatorMenuItem;
    private MenuItem filterMenuItem;
    private MenuItem infoMenuItem;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView4;
    /**
     * A Timer cannot be scheduled again once cancelled, so startAutoRefresh creates a new Timer
     * and TimerTask on every start.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    boolean visibleToUser;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer ticks run on the
     * Timer's own thread and are posted through this handler before they touch the list or views.
     */
    final Handler mainHandler = new Handler();
    /**
     * Set from the autorefresh flag of questionsettings unless disableAutoRefresh cleared it;
     * while false, startAutoRefresh and stopAutoRefresh return at once.
     */
    boolean autoRefreshEnabled = true;
    /**
     * Ids already known during auto refresh. A fetched row whose id is missing here is held back
     * and announced by the badge. Filled from the local question table only when empty, and
     * cleared wherever the list is rebuilt.
     */
    HashSet<String> loadedQuestionIds = new HashSet<>();
    /**
     * True until one auto-refresh result has been shown in full; results after that are filtered
     * against loadedQuestionIds.
     */
    boolean firstLoad = true;
    /**
     * Makes the next onResume skip starting the timer once; onResume then sets it to false.
     */
    boolean resumedFromDetail = true;
    private String userRole = Constants.roleAttendee;


    /**
     * Copies like_count and dislike_count from the returned row into the listed row with the same
     * id, compared case-insensitively, and stores likeDislike as the user's vote, where null
     * clears it. Only the first match changes. With null extra or an empty list nothing is
     * redrawn. Example: a like result for id 42 carrying like_count 5 and dislike_count 1 leaves
     * row 42 with like_dislike like, 5 and 1, and the whole list goes back to the adapter.
     */
    private void updateLikeDislike(Object extra, String likeDislike) {
        if (extra != null) {
            DataRow q = (DataRow) extra;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    // A returned row without an id matches no row, so nothing changes but the list
                    // is still handed back to the adapter.
                    if (q.getHtml("id") != null && q.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String like_count = q.getHtml("like_count");
                        String dislike_count = q.getHtml("dislike_count");
                        row.values.put("like_dislike", likeDislike);
                        row.values.put("like_count", like_count);
                        row.values.put("dislike_count", dislike_count);
                        break;
                    }
                }
                listUpdater.onListLoaded(questions, false);
            }
        }
    }


    /**
     * Handles both the show and the hide results for the external screen: copies
     * question_showonexternalscreen from the returned row onto the listed row with the same id,
     * then redraws.
     */
    private void updateExternalScreen(Object extra) {
        if (extra != null) {
            DataRow q = (DataRow) extra;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (q.getHtml("id") != null && q.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String showonexternalscreen = q.getHtml("question_showonexternalscreen");
                        row.values.put("question_showonexternalscreen", showonexternalscreen);
                        break;
                    }
                }
                listUpdater.onListLoaded(questions, false);
            }
        }
    }


    /**
     * Handles offline results under loader 100015. Appends each returned row that questions does
     * not already contain, which relies on DataRow equality, so a row equal to one already shown
     * is not added twice.
     */
    private void onQuestionsAdded(Object extra) {
        // Hidden first because both offline paths in fetchQuestions may have shown the bar before
        // querying.
        loadingBar.setVisibility(View.GONE);
        if (extra != null) {
            List<DataRow> list = (List<DataRow>) extra;
            for (DataRow row : list) {
                if (!questions.contains(row))
                    questions.add(row);
            }
            if (list.size() > 0) {
                listUpdater.onListLoaded(questions, true);
            }
            // Offline queries are only issued when there is no connection, so every non-null
            // offline result comes with the no-internet notice.
            Snackbar.make(rootView4, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
        }
        // With nothing to show, the empty label replaces the list and pull-to-refresh is switched
        // off; menu items are hidden only when both the filter and info items exist.
        if (questions.size() == 0) {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
            if (filterMenuItem != null && infoMenuItem != null) {
                filterMenuItem.setVisible(false);
                infoMenuItem.setVisible(false);
                if (moderatorMenuItem != null) {
                    moderatorMenuItem.setVisible(false);
                }
            }
        }
        // A question opened from a notification is shown alone, so the sort item is hidden.
        if (fromNotification) {
            if (filterMenuItem != null) {
                filterMenuItem.setVisible(false);
            }
        }
    }


    /**
     * Adds credentials only when LoginManager has a non-blank login: login, hashversion 2, a hash
     * computed from the timestamp, that same timestamp, and the registrant id. With a blank login
     * the list comes back unchanged. The list passed in is the list returned, so callers can
     * either reassign it or ignore the result.
     */
    private List<ParcelableNameValuePair> addRegistrantParams(List<ParcelableNameValuePair> nameValuePairs) {
        // One timestamp feeds both the hash and currenttimestamp, so the two values sent always
        // agree.
        String currentTimestamp = DateFormatter.currentTimestamp();
        String login = LoginManager.getLogin(getContext());
        if (!StringUtil.isBlankOrNull(login)) {
            nameValuePairs.add(new ParcelableNameValuePair("login", login));
            nameValuePairs.add(new ParcelableNameValuePair("hashversion", "2"));
            nameValuePairs.add(new ParcelableNameValuePair("hash", LoginManager.computeHash(getContext(), currentTimestamp)));
            nameValuePairs.add(new ParcelableNameValuePair("currenttimestamp", currentTimestamp));
            DataRow failedCheckin = LoginManager.getRegistrant(getActivity());
            nameValuePairs.add(new ParcelableNameValuePair("registrant", failedCheckin.getHtml("id")));
        }
        return nameValuePairs;
    }


    /**
     * Badge click path: fades the badge, stops the pending tick and reloads up to 10000 rows from
     * offset 0 with the loading bar. Clearing the seen ids and setting firstLoad makes the next
     * result show in full, and the next tick reads the id set again from the local table.
     */
    private void reloadQuestions(View newContentBadge) {
        // Without a badge view there is nothing to fade, so no reload happens either.
        if (newContentBadge == null)
            return;
        fadeOutView(newContentBadge);
        // The pending tick is cancelled so it cannot start a second fetch while this one runs; the
        // result arms a new tick in onLoadFinished.
        stopAutoRefresh();
        loadedQuestionIds.clear();
        firstLoad = true;
        fetchQuestions(0, 10000, viewType, true);
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Static entry point that the timer task posts through mainHandler, so it runs on the
     * handler's thread.
     */
    static void onAutoRefreshTick(QuestionListFragment thisObject) {
        thisObject.loadSeenQuestionIds();
    }


    /**
     * Runs on each auto-refresh tick. When the id set is empty it first reads every question id
     * for the event from the local table, then fetches rows 0 to 9999 without the loading bar;
     * onQuestionsLoaded compares that result with these ids.
     */
    private void loadSeenQuestionIds() {
        if (loadedQuestionIds.size() == 0) {
            try {
                String query = "SELECT id FROM question WHERE eventid = ?";
                // The event id is passed in a separate argument array rather than being joined
                // into the SQL text.
                Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new Object[]{eventId});
                while (cursor.moveToNext()) {
                    loadedQuestionIds.add(cursor.getString(cursor.getColumnIndex("id")));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        onRangeChanged(0, 10000);
    }

    /**
     * Static bridge the sort dialog's listener calls with the chosen position.
     */
    static void onSortOptionChosen(QuestionListFragment thisObject, int which) {
        thisObject.onSortSelected(which);
    }

    /**
     * Writes to moderatorMenuItem, which exists only after onCreateOptionsMenu added the edit item:
     * actionDoneEditing while in moderator mode, actionEdit otherwise.
     */
    private void updateMenuTitle() {
        if (moderatorMode) {
            moderatorMenuItem.setTitle(AppPrefs.getRawString(Constants.actionDoneEditing));
        } else {
            moderatorMenuItem.setTitle(AppPrefs.getRawString(Constants.actionEdit));
        }
    }

    /**
     * True only when the event's questionsettings row has autorefresh equal to 1; a missing value
     * is treated as 0.
     */
    private boolean isAutoRefreshEnabled() {
        DataRow question = AppDatabase.getRowWhere("questionsettings", "eventid", eventId);
        return question != null && question.getHtmlOrDefault("autorefresh", "0").equals("1");
    }

    /**
     * Online lookup of a single question for the notification path, always in recent order. Its
     * result comes back under 10033 and is handled like a list load by onQuestionsLoaded, which
     * also arms the refresh timer.
     */
    private void fetchQuestion(String qId) {
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new ParcelableNameValuePair("qId", qId));
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("udid", AppSettingsUtils.getDeviceId(getContext())));
        nameValuePairs.add(new ParcelableNameValuePair("viewtype", Constants.sortRecent));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, false);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10033, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        // For an existing loader, initLoader would keep the old arguments, so the existing case
        // must use restartLoader to send the new bundle; forceLoad then starts the work in both
        // branches.
        Loader loader = LoaderManager.getInstance(this).getLoader(10033);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10033, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10033, bundle, this);
            loader.forceLoad();
        }
    }


    /**
     * Looks the badge up from rootView4 rather than keeping a field, so it does nothing once
     * onDestroyView has cleared the root.
     */
    private void hideNewContentBadge() {
        if (rootView4 != null) {
            View newContentBadge = rootView4.findViewById(com.melvovio.sisglobalforum20197935.R.id.new_content_badge);
            fadeOutView(newContentBadge);
        }
    }

    /**
     * Fades over 300 ms while the view is set to GONE at once. setFillAfter holds the faded state,
     * and showNewContentBadge starts its own fade-in, which replaces it.
     */
    private void fadeOutView(View view) {
        if (view == null)
            return;

        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        alpha.setDuration(300);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
        view.setVisibility(View.GONE);
    }


    /**
     * Looks up every view from the inflated root, fills labels and content descriptions from
     * Labels, and wires the compose bar and the new-content badge. It must run before setupList,
     * which uses recyclerView, profileImage and swipeRefresh, and after moderationMode is set in
     * onCreateView, because the speaker heading depends on it.
     */
    private void bindViews(View v) {
        typeQuestionButton = (RelativeLayout) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.rel_type_question);
        recyclerView = (RecyclerView) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.recycle_view_questions);
        profileImage = (RoundedImageView) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.rounded_image_attendee);
        profileImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
        yourQuestionText = (TextView) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.tv_type_your_question);
        typeQuestionLayout = (RelativeLayout) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.relative_layout_type_question);
        speakerTopLayout = (RelativeLayout) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.relative_layout_speaker_top);
        emptyText = (TextView) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.tv_question_not_available);
        anonymousImage = (ImageView) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.image_view_anonymous);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.swipeRefreshLayout);

        // Starts hidden; the fetch and result handlers show it when there are no questions.
        emptyText.setVisibility(View.GONE);
        emptyText.setText(AppPrefs.getRawString(Constants.labelContentUnavailable));
        anonymousImage.setContentDescription(AppPrefs.getRawString("general_label_image"));


        speakerListTopText = (TextView) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.text_view_speaker_list_top);
        // Both none and stepOne get the moderator-off heading and stepTwo the moderator-on one; an
        // empty or unknown value keeps the layout's own text.
        if (moderationMode != null && moderationMode.length() > 0) {
            if (moderationMode.equalsIgnoreCase(Constants.roleNone)) {
                speakerListTopText.setText(AppPrefs.getRawString(Constants.labelSpeakerHeadingModeratorOff));
            } else if (moderationMode.equalsIgnoreCase(Constants.stepOne)) {
                speakerListTopText.setText(AppPrefs.getRawString(Constants.labelSpeakerHeadingModeratorOff));
            } else if (moderationMode.equalsIgnoreCase(Constants.stepTwo)) {
                speakerListTopText.setText(AppPrefs.getRawString(Constants.labelSpeakerHeadingModeratorOn));
            }
        }


        yourQuestionText.setText(AppPrefs.getRawString(Constants.labelTypeYourQuestion));
        ViewUtils.applyFont(yourQuestionText);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_type_your_question, AppPrefs.getInt("textcolor"), v);
        // The fragment handles this click itself; onClick checks the view id.
        typeQuestionButton.setOnClickListener(this);
        loadingBar = (ProgressBar) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.pb_loading);

        String newQuestionsLabel = AppPrefs.getRawString("general_new_questions");

        // Starts hidden; showNewContentBadge reveals it when auto refresh finds unseen ids, and
        // tapping it reloads the full list.
        View newContentBadge = v.findViewById(com.melvovio.sisglobalforum20197935.R.id.new_content_badge);
        newContentBadge.setVisibility(View.GONE);
        newContentBadge.setContentDescription(newQuestionsLabel);

        newContentBadge.setOnClickListener(
                v1 -> onBadgeClicked(newContentBadge, v1));

        TextView newContentBadgeLabel = (TextView) newContentBadge.findViewById(com.melvovio.sisglobalforum20197935.R.id.new_content_badge_label);
        newContentBadgeLabel.setText(newQuestionsLabel);
    }

    private void onBadgeClicked(View newContentBadge, View v1) {
        reloadQuestions(newContentBadge);
    }


    /**
     * Pull-to-refresh handler. Unlike reloadQuestions it asks for only pageSize rows and without
     * the loading bar, since the swipe spinner shows progress and onQuestionsLoaded stops it.
     * Offline, it stops the spinner itself and shows the no-internet notice without touching the
     * list.
     */
    private void refreshQuestions() {
        stopAutoRefresh();
        hideNewContentBadge();
        loadedQuestionIds.clear();
        firstLoad = true;
        if (NetworkState.isOnline(getActivity())) {
            fetchQuestions(0, pageSize, viewType, false);

        } else {
            swipeRefresh.setRefreshing(false);
            Snackbar.make(rootView4, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Builds the online list request and sends it under loader 10003: optional sessionid and
     * speakerid, offset, limit, eventid, viewtype, the moderated flag as 1 or 0, and the
     * registrant id. Example: the first page of a moderated session in recent order sends offset
     * 0, limit 20, the recent view type and moderated 1.
     */
    private void requestQuestions(int offset, final int limit, String viewType, boolean initial) {
        // Only the first page of an initial load shows the bar; refresh, paging and auto-refresh
        // fetches do not.
        if (offset == 0 && initial) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        if (sessionId != null) {
            nameValuePairs.add(new ParcelableNameValuePair("sessionid", sessionId));
        }
        if (speakerId != null) {
            nameValuePairs.add(new ParcelableNameValuePair("speakerid", speakerId));
        }

        nameValuePairs.add(new ParcelableNameValuePair("offset", offset + ""));
        nameValuePairs.add(new ParcelableNameValuePair("limit", limit + ""));

        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("viewtype", viewType));

        nameValuePairs.add(new ParcelableNameValuePair("moderated", moderated ? "1" : "0"));
        // Unlike addRegistrantParams, the registrant id is sent whether or not a login exists.
        DataRow failedCheckin = LoginManager.getRegistrant(getActivity());
        nameValuePairs.add(new ParcelableNameValuePair("registrant", failedCheckin.getHtml("id")));


        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, false);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10003, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        FragmentActivity activity = getActivity();
        // Without an attached activity there is no LoaderManager, so the request is not sent.
        if (activity == null)
            return;
        Loader loader = LoaderManager.getInstance(this).getLoader(10003);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10003, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10003, bundle, this);
            loader.forceLoad();
        }

    }


    /**
     * Adds the index as position to the caller's bundle and makes that same bundle the fragment's
     * arguments, so the caller's bundle is changed too.
     */
    public static QuestionListFragment newInstance(Bundle bundle, int index, CustomViewPager pager, View v) {
        QuestionListFragment llf = new QuestionListFragment();
        bundle.putInt("position", index);
        llf.setArguments(bundle);
        return llf;
    }


    /**
     * Chooses the header and adapter from isTablet, which onCreateView sets from
     * LoginManager.isLoggedIn. A logged-in user sees a photo or initials and a layout chosen by
     * role; anyone else gets the anonymous image and the attendee role. Both paths build an
     * adapter over the shared questions list and make it listUpdater.
     */
    private void setupList(final View rootView) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);


        if (isTablet) {
            final DataRow registrant = LoginManager.getRegistrant(getActivity());
            if (registrant.hasValue("imageurl")) {
                // The success callback leaves the loaded photo in place; only a failed load
                // switches to initials.
                ImageUtil.ImageCallback callback = new ImageUtil.ImageCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // On a failed load the photo is replaced by initials built from firstname
                        // and name, the same fallback used when no imageurl exists.
                        profileImage.setVisibility(View.GONE);
                        TextView initials = (TextView) rootView.findViewById(com.melvovio.sisglobalforum20197935.R.id.tv_profile_initial);
                        initials.setVisibility(View.VISIBLE);
                        String text = MiscUtils.getInitials(registrant.getHtml("firstname"))
                                + MiscUtils.getInitials(registrant.getHtml("name"));
                        initials.setText(text);
                        initials.setContentDescription(AppPrefs.getRawString("general_label_image"));
                    }
                };
                ImageUtil.showImageWithCallback(profileImage, registrant.getHtml("imageurl"), callback);
            } else {
                profileImage.setVisibility(View.GONE);
                TextView initials = (TextView) rootView.findViewById(com.melvovio.sisglobalforum20197935.R.id.tv_profile_initial);
                initials.setVisibility(View.VISIBLE);
                String text = MiscUtils.getInitials(registrant.getHtml("firstname")) +
                        MiscUtils.getInitials(registrant.getHtml("name"));
                initials.setText(text);
            }
            // Attendees and moderators get the compose bar; speakers get the speaker heading
            // instead.
            Role role = Role.attendee;
            for (Role r : Role.values())
                if (r.name().equalsIgnoreCase(userRole)) role = r;
            switch (role) {
                case attendee:
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    break;
                case moderator:
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    break;
                case speaker:
                    typeQuestionLayout.setVisibility(View.GONE);
                    speakerTopLayout.setVisibility(View.VISIBLE);
                    break;
            }
            adapter = new AskAQuestionAdapter(questions, getActivity(), this, userRole, questionSettings, pageSize);
            listUpdater = adapter;
            recyclerView.setAdapter(adapter);
        } else {
            profileImage.setVisibility(View.GONE);
            anonymousImage.setVisibility(View.VISIBLE);
            // A user who is not logged in is always treated as an attendee, overriding the role
            // resolved in onCreateView.
            userRole = Constants.roleAttendee;
            adapter = new AskAQuestionAdapter(questions, getActivity(), this,
                    userRole, questionSettings, pageSize);
            listUpdater = adapter;
            recyclerView.setAdapter(adapter);
        }


        // Pulling down reruns the first page through refreshQuestions.
        swipeRefresh.setOnRefreshListener(
                () -> refreshQuestions()
        );
    }


    /**
     * Index 0 is most popular and 1 most recent, matching the order in showSortDialog. Popular
     * never auto refreshes and goes back to 20-row pages; recent turns auto refresh back on unless
     * the list is moderated. Both then reload from offset 0 through resetAdapter.
     */
    private void onSortSelected(int which) {
        switch (which) {
            case 0:
                disableAutoRefresh();
                viewType = Constants.sortPopular;
                resetAdapter();
                break;
            case 1:
                if (moderated)
                    disableAutoRefresh();
                else
                    enableAutoRefresh();
                viewType = Constants.sortRecent;
                resetAdapter();
                break;
        }
    }

    /**
     * Central fetch dispatcher. With a notification question id it loads only that question,
     * online through fetchQuestion or offline from the local table. Otherwise an online fetch goes
     * through requestQuestions, subject to displayquestions, and an offline one builds a local SQL
     * query for the session or speaker. Example offline: speakerId set, popular order, moderated,
     * limit 20, offset 40 sorts by question_answer, then likes minus dislikes, then newest, and
     * returns rows 41 to 60.
     */
    private void fetchQuestions(int offset, final int limit, final String viewType, final boolean initial) {
        // Applies only when the fragment was opened from a notification and a question id was
        // actually given.
        if (fromNotification && !StringUtil.isBlankOrNull(questionId)) {
            if (filterMenuItem != null)
                filterMenuItem.setVisible(false);
            // The single-question view hides both the compose bar and the speaker heading.
            typeQuestionLayout.setVisibility(View.GONE);
            speakerTopLayout.setVisibility(View.GONE);
            String query = "";
            if (NetworkState.isNetworkConnected()) {
                loadingBar.setVisibility(View.VISIBLE);
                fetchQuestion(questionId);
            } else {
                // the id comes from a notification; doubled quotes keep it inside the string literal
                String safeQuestionId = questionId.replace("'", "''");
                // Moderated lists show only questions sent to the speaker, approved, answered or
                // denied.
                if (moderated) {
                    query = "Select * from question WHERE id = '" + safeQuestionId + "' AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' ) ";
                } else {
                    query = "Select * from question WHERE id = '" + safeQuestionId + "'";
                }

                // The one-argument QuestionRequestObject carries raw SQL; under loader 100015 its
                // result goes to onQuestionsAdded.
                final QuestionRequestObject questionRequestObject = new QuestionRequestObject(query);
                final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100015, questionRequestObject);
                final Bundle bundle = new Bundle();
                bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
                Loader loader = LoaderManager.getInstance(this).getLoader(100015);
                if (loader != null) {
                    loader = LoaderManager.getInstance(this).restartLoader(100015, bundle, this);
                    loader.forceLoad();
                } else {
                    loader = LoaderManager.getInstance(this).initLoader(100015, bundle, this);
                    loader.forceLoad();
                }
            }
        } else {
            if (NetworkState.isOnline(getActivity())) {
                // With no questionsettings row, an online fetch sends nothing and changes no view.
                if (questionSettings != null) {

                    // A missing displayquestions value hides the list for every role. When it is
                    // present, attendees also need it to be 1, while moderators and speakers
                    // always fetch.
                    if (questionSettings.hasValue("displayquestions")) {
                        if (userRole.equalsIgnoreCase(Constants.roleAttendee)) {
                            if (questionSettings.getHtml("displayquestions").equalsIgnoreCase("1")) {
                                requestQuestions(offset, limit, viewType, initial);
                            } else {
                                recyclerView.setVisibility(View.INVISIBLE);
                                emptyText.setVisibility(View.VISIBLE);
                                if (filterMenuItem != null && infoMenuItem != null) {
                                    filterMenuItem.setVisible(false);
                                    infoMenuItem.setVisible(false);
                                    if (moderatorMenuItem != null) {
                                        moderatorMenuItem.setVisible(false);
                                    }
                                }
                            }
                        } else {

                            requestQuestions(offset, limit, viewType, initial);
                        }
                    } else {
                        recyclerView.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        if (filterMenuItem != null && infoMenuItem != null) {
                            filterMenuItem.setVisible(false);
                            infoMenuItem.setVisible(false);
                            if (moderatorMenuItem != null) {
                                moderatorMenuItem.setVisible(false);
                            }
                        }
                        // Only this branch clears questionsDisplayed, so a menu built after this
                        // point starts with its items hidden.
                        questionsDisplayed = false;
                    }
                }
            } else {
                // The query stays empty when neither sessionId nor speakerId is set; when both are
                // set, the speaker query wins because it is assigned last.
                String query = "";
                if (viewType.equalsIgnoreCase("popular")) {
                    if (sessionId != null) {
                        if (moderated) {
                            // popularity is like_count minus dislike_count, so 7 likes and 2
                            // dislikes rank as 5. Rows with the lower question_answer value come
                            // first. sqlEscapeString wraps the id in single quotes and doubles any
                            // inside it.
                            query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                        } else {
                            query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;

                        }
                    }
                    if (speakerId != null) {
                        if (moderated) {
                            query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(speakerId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                        } else {
                            query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(speakerId) + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;

                        }
                    }

                } else {
                    // Recent order sorts newest first by question_timestampcreated; LIMIT and
                    // OFFSET page the local table the same way offset and limit page the online
                    // request.
                    if (sessionId != null) {
                        if (moderated) {
                            query = "Select * from question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )   ORDER BY question_timestampcreated DESC LIMIT "
                                    + limit + " OFFSET " + offset;
                        } else {

                            query = "Select * from question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + "  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                        }
                    }
                    if (speakerId != null) {
                        if (moderated) {
                            query = "Select * from question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(speakerId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                        } else {
                            query = "Select * from question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(speakerId) + " ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                        }
                    }
                }

                final QuestionRequestObject questionRequestObject = new QuestionRequestObject(query);
                final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100015, questionRequestObject);
                final Bundle bundle = new Bundle();
                bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
                Loader loader = LoaderManager.getInstance(this).getLoader(100015);
                if (loader != null) {
                    loader = LoaderManager.getInstance(this).restartLoader(100015, bundle, this);
                    loader.forceLoad();
                } else {
                    loader = LoaderManager.getInstance(this).initLoader(100015, bundle, this);
                    loader.forceLoad();
                }
            }
        }
    }


    /**
     * Leaves moderator mode, empties the shared list and tells the old adapter before detaching
     * it, then builds a fresh adapter over the same list and reloads from offset 0 with the
     * loading bar. The new adapter is built with the current userRole, questionSettings and
     * pageSize, so changes to those take effect here.
     */
    private void resetAdapter() {
        if (moderatorMode) {
            moderatorMode = false;
            updateMenuTitle();
        }
        questions.clear();
        // The old adapter is told the list is empty before it is detached, so it holds no stale
        // rows.
        listUpdater.onListLoaded(questions, false);
        recyclerView.setAdapter(null);
        adapter = new AskAQuestionAdapter(questions, getActivity(), this, userRole, questionSettings, pageSize);
        listUpdater = adapter;
        recyclerView.setAdapter(adapter);
        fetchQuestions(0, pageSize, viewType, true);

    }

    /**
     * The codes 0 and 1 match the cases in onSortSelected, but the listener passes on the selected
     * position rather than the code, so the order items are added in must stay the same.
     */
    private void showSortDialog() {
        List<ListItem> sortArr = new ArrayList<>(2);
        sortArr.add(new ListItem(0, AppPrefs.getRawString(Constants.labelMostPopular)));
        sortArr.add(new ListItem(1, AppPrefs.getRawString(Constants.labelMostRecent)));

        DialogFactory.showListDialog(getContext(), sortArr, new DialogFactory.ItemSelectListener() {

            @Override
            public void onItemSelected(int position, String label) {
                onSortOptionChosen(QuestionListFragment.this, position);
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //track screen view
        String screenTag = Analytics.buildScreenName("102", "list", null);
        Analytics.trackScreen(this, screenTag);

    }

    /**
     * Any returning activity result, whatever its request or result code, rebuilds the adapter and
     * reloads the list from offset 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resetAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for the options menu so onCreateOptionsMenu adds the sort, info and edit
        // items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancels any earlier timer and task, then schedules a single tick ten seconds out. The tick
     * re-fetches, and the result calls this method again from onLoadFinished, so refreshes repeat
     * ten seconds after each response rather than at a fixed rate.
     */
    private void startAutoRefresh() {

        if (!autoRefreshEnabled)
            return;
        if (refreshTimer != null)
            refreshTimer.cancel();

        refreshTimer = new Timer();
        if (refreshTask != null)
            refreshTask.cancel();
        refreshTask = new TimerTask() {
            private void refresh() {
                QuestionListFragment.onAutoRefreshTick(QuestionListFragment.this);
            }

            public void run() {
                mainHandler.post(
                        () -> refresh()
                );
            }
        };
        // 10 * 1000 is ten seconds in milliseconds; schedule without a period fires only once.
        refreshTimer.schedule(refreshTask, 10 * 1000);
    }

    /**
     * Does nothing while auto refresh is disabled, which is why disableAutoRefresh stops the timer
     * before clearing the flag.
     */
    private void stopAutoRefresh() {
        if (!autoRefreshEnabled)
            return;
        if (refreshTimer != null)
            refreshTimer.cancel();
        if (refreshTask != null)
            refreshTask.cancel();
        refreshTask = null;
        refreshTimer = null;
    }

    /**
     * Goes back to 20-row pages, hides the badge and stops the timer; the flag is cleared last
     * because stopAutoRefresh returns early once it is false.
     */
    private void disableAutoRefresh() {
        pageSize = 20;
        hideNewContentBadge();
        stopAutoRefresh();
        autoRefreshEnabled = false;
    }

    /**
     * Switches to full-list pages and a clean comparison state, then reads the flag again from
     * settings, so nothing is scheduled if the event has autorefresh off. Setting
     * resumedFromDetail makes the next onResume skip a second start.
     */
    private void enableAutoRefresh() {
        pageSize = 10000;
        loadedQuestionIds.clear();
        resumedFromDetail = true;
        firstLoad = true;
        autoRefreshEnabled = isAutoRefreshEnabled();
        startAutoRefresh();
    }

    /**
     * Fades in only when the badge is not already visible, so repeated ticks that find new ids do
     * not restart the animation.
     */
    public void showNewContentBadge() {
        if (rootView4 != null) {
            View newContentBadge = rootView4.findViewById(com.melvovio.sisglobalforum20197935.R.id.new_content_badge);
            if (newContentBadge.getVisibility() != View.VISIBLE) {
                AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
                alpha.setDuration(300);
                alpha.setFillAfter(true);
                newContentBadge.startAnimation(alpha);
                newContentBadge.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Always adds the filter item 2361; adds info 2362 and edit 2363 depending on role and
     * settings. The items are then hidden to match states reached before the menu existed, since
     * the fetch handlers only hide items that already exist.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.add(0, 2361, 0, AppPrefs.getRawString("session_action_filter"));
        filterMenuItem = item;
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable icon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), com.melvovio.sisglobalforum20197935.R.drawable.icon_sessionfilter, AppPrefs.getInt("navigationColor"));
        item.setIcon(icon);

        // The info item is also offered when either likes or dislikes are allowed; missing values
        // count as 0.
        boolean showInfoOptions = false;
        if (questionSettings != null) {
            boolean showlike = questionSettings.getHtmlOrDefault("allowlike", "0").equals("1");
            boolean showdislike = questionSettings.getHtmlOrDefault("allowdislike", "0").equals("1");
            if (showlike || showdislike)
                showInfoOptions = true;
        }
        if (!Constants.roleAttendee.equals(userRole) || showInfoOptions) {
            MenuItem infoItem = menu.add(0, 2362, 1, AppPrefs.getRawString(Constants.labelInfo));
            infoMenuItem = infoItem;
            infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            Drawable infoIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), com.melvovio.sisglobalforum20197935.R.drawable.navbar_icon_info, AppPrefs.getInt("navigationColor"));
            infoMenuItem.setIcon(infoIcon);
        }
        // The edit item appears for moderators when moderation is not none, and for speakers only
        // when it is none.
        if (userRole.equalsIgnoreCase("moderator") && !moderationMode.equalsIgnoreCase("none")) {
            MenuItem moderatorItem = menu.add(0, 2363, 2, AppPrefs.getRawString(Constants.actionEdit));
            moderatorMenuItem = moderatorItem;
            moderatorItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }else if (userRole.equalsIgnoreCase(Constants.roleSpeaker) && (moderationMode.equalsIgnoreCase("none"))) {
            MenuItem moderatorItem = menu.add(0, 2363, 2, AppPrefs.getRawString(Constants.actionEdit));
            moderatorMenuItem = moderatorItem;
            moderatorItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // Repeats the hiding that fetchQuestions does when displayquestions is missing, for menus
        // built after that fetch.
        if (!questionsDisplayed) {
            if (filterMenuItem != null && infoMenuItem != null) {
                filterMenuItem.setVisible(false);
                infoMenuItem.setVisible(false);
                if (moderatorMenuItem != null) {
                    moderatorMenuItem.setVisible(false);
                }
            }
        }
        if (fromNotification) {
            if (filterMenuItem != null) {
                filterMenuItem.setVisible(false);
            }

        }
        // If the page is visible when the menu is built, the list switches to moderated, drops
        // auto refresh and reloads from scratch.
        if (visibleToUser) {
            moderated = true;
            disableAutoRefresh();
            resetAdapter();
        }
    }

    /**
     * The order matters: arguments and settings are read first, then the role is resolved, then
     * the moderation and auto-refresh flags are set, and only then are views bound and the list
     * built, because bindViews and setupList read all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView4 = inflater.inflate(com.melvovio.sisglobalforum20197935.R.layout.fragment_question_list, null, false);
        // isTablet holds the login state; setupList uses it to choose between the named and the
        // anonymous layout.
        isTablet = LoginManager.isLoggedIn(getActivity());
        final Bundle args = getArguments();
        speakerId = args.getString("speakerid");
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        sessionName = args.getString("sessionname");
        speakerName = args.getString("speakername");
        speakerAsAttendee = args.getBoolean("speakerAsAttendee");
        questionSettings = AppDatabase.getRowWhere("questionsettings", "eventid", eventId);
        // Looks up the stored registrant row by the logged-in registrant's id to read reg_roles.
        DataRow failedCheckin = AppDatabase.getRowWhere("registrant", "id", LoginManager.getRegistrant(getActivity()).getHtml("id"));

        if (questionSettings != null && questionSettings.hasValue("moderation")) {
            moderationMode = questionSettings.getHtml("moderation");
        }
        // reg_roles may hold several comma-separated roles, and only the first counts, so
        // speaker,moderator is treated as speaker. A missing value means attendee.
        userRole = failedCheckin != null ? failedCheckin.getHtml("reg_roles") : null;
        if (userRole == null) {
            userRole = Constants.roleAttendee;
        } else {
            String[] roles = userRole.split(",");

            if (roles != null) {
                userRole = roles[0];
            }
        }
        questionId = args.getString("questionid");
        fromNotification = args.getBoolean("FROM_NOIFICATION");

        // A speaker keeps that role for a session only if speaker_session links the session to a
        // speaker row with their registrant id; otherwise they act as an attendee.
        if (!StringUtil.isBlankOrNull(sessionId) && userRole.equalsIgnoreCase(Constants.roleSpeaker)) {
            String registrantId = LoginManager.getRegistrantId(getActivity());
            String query = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id " +
                    "WHERE speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + " " +
                    "AND speakers.registrantid= " + DatabaseUtils.sqlEscapeString(String.valueOf(registrantId));
            List<DataRow> dataRows = AppDatabase.rawQueryRows(query);
            if (dataRows == null || dataRows.isEmpty()) {
                userRole = Constants.roleAttendee;
            }
        }

        // speakerAsAttendee turns every role except moderator into attendee.
        if (speakerAsAttendee) {
            if (!userRole.equalsIgnoreCase(Constants.roleModerator)) {
                userRole = Constants.roleAttendee;
            }
        }
        // Speakers under onestep moderation see only the moderated statuses.
        if (userRole.equalsIgnoreCase(Constants.roleSpeaker) && moderationMode.equalsIgnoreCase("onestep")) {
            moderated = true;
            System.out.println("aaa rolereg 11");
        }
        // Auto refresh compares whole lists, so the page size is raised to 10000 and a single
        // request returns everything.
        autoRefreshEnabled = isAutoRefreshEnabled();
        if (autoRefreshEnabled)
            pageSize = 10000;
        bindViews(rootView4);
        setupList(rootView4);
        return rootView4;
    }

    /**
     * Drops view and menu references so the fragment does not hold the destroyed view tree;
     * non-view state such as questions, flags and the seen ids is kept for the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        anonymousImage = null;
        adapter = null;
        listUpdater = null;
        loadingBar = null;
        recyclerView = null;
        speakerTopLayout = null;
        typeQuestionLayout = null;
        typeQuestionButton = null;
        profileImage = null;
        swipeRefresh = null;
        emptyText = null;
        speakerListTopText = null;
        yourQuestionText = null;
        moderatorMenuItem = null;
        filterMenuItem = null;
        infoMenuItem = null;
        rootView4 = null;
    }

    /**
     * Every adapter action below follows one pattern: registrant credentials, eventid and the
     * question id, wrapped in the two-argument QuestionRequestObject flagged true and run under a
     * loader id of its own. This one uses 10009, whose result updates question_questionstatus
     * through updateQuestionStatus.
     */
    @Override
    public void onSessionAdded(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10009, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10009);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10009, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10009, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * Runs under 10008; updateAnsweredState copies question_isanswered from the returned row onto
     * the listed one.
     */
    @Override
    public void onSessionRemoved(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10008, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10008);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10008, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10008, bundle, this);
            loader.forceLoad();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Records visibility before super so that onCreateOptionsMenu can use it.
        this.visibleToUser = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 2361 opens the sort dialog, 2362 opens the info screen with the role and the like and
     * dislike flags, and 2363 toggles moderator mode and tells the adapter. Every case falls
     * through to super for the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2361:
                showSortDialog();
                break;

            case 2362: {
                Intent intent = new Intent();
                // The info screen receives the role as screen; the like flags are added only when
                // a settings row exists.
                intent.putExtra("screen", userRole);
                if (questionSettings != null) {
                    boolean showlike = questionSettings.getHtmlOrDefault("allowlike", "0").equals("1");
                    boolean showdislike = questionSettings.getHtmlOrDefault("allowdislike", "0").equals("1");

                    intent.putExtra("showlike", showlike);
                    intent.putExtra("dislike", showdislike);
                }
                NavigationUtils.openActivity(getActivity(), intent,
                        NavigationUtils.questionInfoScreen, AppPrefs.getRawString(Constants.labelInfo));
            }
            break;

            case 2363:
                moderatorMode = !moderatorMode;
                updateMenuTitle();
                adapter.setDeleteMode(moderatorMode);
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Runs under 10006; the result records dislike as the user's vote through updateLikeDislike.
     */
    @Override
    public void onRoomChanged(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10006, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10006);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10006, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10006, bundle, this);
            loader.forceLoad();
        }
    }


    /**
     * Runs under 10012; the result copies question_showonexternalscreen onto the listed row.
     */
    @Override
    public void onVoteChanged(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10012, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10012);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10012, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10012, bundle, this);
            loader.forceLoad();
        }

    }

    /**
     * The timer is stopped so no tick runs while paused, and firstLoad is set so the first
     * auto-refresh result after returning is shown in full.
     */
    @Override
    public void onPause() {
        super.onPause();
        firstLoad = true;
        if (autoRefreshEnabled)
            stopAutoRefresh();

    }


    /**
     * Builds the same AsyncLoader over a new QuestionApi for every id, passing the
     * AsyncInputOperations the caller put in the bundle; onLoadFinished tells the results apart
     * only by loader id. A null bundle gives the loader a null request.
     */
    @Override
    public Loader<Object> onCreateLoader(int i, Bundle bundle) {
        AsyncInputOperations ao = null;
        if (bundle != null) {
            ao = bundle.getParcelable("addQuestionRequestObject");
        }

        QuestionApi api = new QuestionApi(getActivity());

        return new AsyncLoader<>(getActivity(), api, ao);
    }


    /**
     * Runs under 10004; the result records like as the user's vote through updateLikeDislike.
     */
    @Override
    public void onMessageReceived(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10004, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10004);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10004, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10004, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * Runs under 10005; the result updates the counts and clears the stored vote, since
     * updateLikeDislike receives null.
     */
    @Override
    public void onQuestionAsked(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10005, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10005);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10005, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10005, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * Runs under 10011; the result copies question_questionstatus onto the listed row.
     */
    @Override
    public void onResultReady(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10011, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10011);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10011, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10011, bundle, this);
            loader.forceLoad();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume after resumedFromDetail was set only clears the flag; later resumes
        // restart the timer when auto refresh is on.
        if (resumedFromDetail) {
            resumedFromDetail = false;
        } else if (autoRefreshEnabled)
            startAutoRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(ContextCompat.getColor(getActivity(), com.melvovio.sisglobalforum20197935.R.color.grey));

        String title = getTitle();
        // The two-argument Html.fromHtml exists only from API 24 (N), so older versions use the
        // one-argument form; both render the title's HTML in the toolbar.
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            if (title != null) {
                ((TCActivity) getActivity()).findColouredToolbar().setTitle(Html.fromHtml(title));
            }
        } else {
            if (title != null) {
                ((TCActivity) getActivity()).findColouredToolbar().setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            }
        }

    }

    /**
     * Opens the compose screen with the session, event and speaker ids and whether anonymous
     * questions are allowed. That flag comes from the questionsettings of EventManager's current
     * event, not from eventId. The title prefers sessionName when a session is set and otherwise
     * uses speakerName.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == com.melvovio.sisglobalforum20197935.R.id.rel_type_question) {
            DataRow anonymousSettings = AppDatabase.getRowWhere("questionsettings", "eventid",
                    EventManager.getInstance().getEventId());
            boolean isAnonymous = anonymousSettings != null && anonymousSettings.getValueOrDefault("allowanonymous", "0", false).equalsIgnoreCase("1");

            Intent intent = new Intent();
            intent.putExtra("sessionid", sessionId);
            intent.putExtra("eventid", eventId);
            intent.putExtra("speakerid", speakerId);
            intent.putExtra("anonymous", isAnonymous);
            String title = "";
            if (sessionId != null && !StringUtil.isBlankOrNull(sessionName))
                title = sessionName;
            else
                title = speakerName;
            // Clearing the seen ids and setting resumedFromDetail keeps the timer from starting on
            // the next resume and makes the id set reload from the local table on the next tick.
            resumedFromDetail = true;
            loadedQuestionIds.clear();
            NavigationUtils.openActivity(getActivity(), intent,
                    NavigationUtils.addQuestionScreen, title);
            if (moderatorMode) {
                moderatorMode = false;
                updateMenuTitle();
            }

        }
    }

    /**
     * Runs under 10007; the result updates the counts and clears the stored vote.
     */
    @Override
    public void onPollClosed(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10007, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10007);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10007, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10007, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * Runs under 100018; the result copies the new question_questionstatus onto the listed row.
     */
    @Override
    public void onRefresh(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100018, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(100018);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(100018, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(100018, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * Back first leaves moderator mode and consumes the press; only outside that mode does the
     * default back behaviour apply.
     */
    @Override
    public boolean canGoBack() {
        if (moderatorMode) {
            moderatorMode = false;
            updateMenuTitle();
            adapter.setDeleteMode(moderatorMode);
            return true;
        }
        return super.canGoBack();
    }

    /**
     * Runs under 10013; its result goes to onModerationFailed, which leaves moderator mode and
     * shows the deleted label.
     */
    @Override
    public void onFavoriteToggled(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10013, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10013);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10013, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10013, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * Runs under 10010; the result copies the new question_questionstatus onto the listed row.
     */
    @Override
    public void onLikeChanged(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10010, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10010);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10010, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10010, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * Runs under 10016 and shares updateExternalScreen with the show action.
     */
    @Override
    public void onItemSelected(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));

        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10016, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(10016);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(10016, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(10016, bundle, this);
            loader.forceLoad();
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> objectLoader) {
    }


    /**
     * A null result shows a generic error and a String result is shown as the message; both stop
     * before routing. Any other result goes to the handler chosen by the loader id.
     */
    @Override
    public void onLoadFinished(Loader<Object> objectLoader, Object o) {

        if (o == null || o instanceof String) {
            loadingBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            if (autoRefreshEnabled && (objectLoader.getId() == 10003 || objectLoader.getId() == 10033))
                startAutoRefresh();
        }
        if (o == null) {
            Snackbar.make(rootView4, AppPrefs.getRawString("general_alert_message_something_wrong"), Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (o instanceof String) {
            Snackbar.make(rootView4, o.toString(), Snackbar.LENGTH_SHORT).show();
            return;
        }
        switch (objectLoader.getId()) {
            // Both list fetches and the single-question fetch arm the next tick after their
            // result, which is what keeps auto refresh repeating.
            case 10003:
            case 10033:
                onQuestionsLoaded(o);
                if (autoRefreshEnabled)
                    startAutoRefresh();
                break;
            case 100015:
                onQuestionsAdded(o);
                break;
            case 10004:
                updateLikeDislike(o, "like");
                break;
            case 10005:
                updateLikeDislike(o, null);
                break;
            case 10006:
                updateLikeDislike(o, "dislike");
                break;
            case 10007:
                updateLikeDislike(o, null);
                break;
            case 10008:
                updateAnsweredState(o);
                break;
            case 10009:
                updateQuestionStatus(o);
                break;
            case 10010:
                updateQuestionStatus(o);
                break;
            case 10011:
                updateQuestionStatus(o);
                break;
            case 10012:
                updateExternalScreen(o);
                break;
            case 10013:
                onModerationFailed(o);
                break;
            case 10016:
                updateExternalScreen(o);
                break;
            case 100017:
                updateAnsweredState(o);
                break;
            case 100018:
                updateQuestionStatus(o);
                break;


        }
    }


    /**
     * Handles online list and single-question results. It reads the offset back from the request's
     * own params to tell a first page from a later one, and then either replaces the list for auto
     * refresh or merges the page into it.
     */
    private void onQuestionsLoaded(Object o) {
        loadingBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (o != null) {
            QuestionRequestObject questionRequestObject = (QuestionRequestObject) o;
            if (questionRequestObject.getExtra() != null) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                // Example: params holding offset 0 give textOffset 0, so a non-empty page replaces
                // the list; offset 20 appends to it. Without an offset param textOffset stays
                // empty and pages always append.
                Iterator<ParcelableNameValuePair> itr = questionRequestObject.getParams().iterator();
                String textOffset = "";
                while (itr.hasNext()) {
                    ParcelableNameValuePair p = itr.next();
                    if (p.getName().equalsIgnoreCase("offset")) {
                        textOffset = p.getValue();
                        break;
                    }
                }
                if (filterMenuItem != null && infoMenuItem != null) {
                    filterMenuItem.setVisible(true);
                    infoMenuItem.setVisible(true);
                    if (moderatorMenuItem != null) {
                        moderatorMenuItem.setVisible(true);
                    }
                }
                if (fromNotification) {
                    if (filterMenuItem != null) {
                        filterMenuItem.setVisible(false);
                    }
                }
                List<DataRow> list = (List<DataRow>) questionRequestObject.getExtra();
                if (list != null) {
                    if (autoRefreshEnabled) {
                        // A new list replaces the shared one, so the adapter keeps the old
                        // reference until onListLoaded passes this one on.
                        questions = new ArrayList<>(list);
                        boolean hasNewQuestions = false;

                        // After the first load, rows whose id is not among the seen ids are left
                        // out and only announced by the badge. Example: seen ids 1 and 2, fetched
                        // 1, 2 and 3: rows 1 and 2 are shown and the badge appears.
                        if (!firstLoad) {
                            for (DataRow row : list) {
                                if (!loadedQuestionIds.contains(row.getHtml("id"))) {
                                    questions.remove(row);
                                    hasNewQuestions = true;
                                }
                            }
                        } else {
                            firstLoad = false;
                        }

                        listUpdater.onListLoaded(questions, false);
                        if (hasNewQuestions)
                            showNewContentBadge();


                    } else {
                        // Only a non-empty first page clears the list, so an empty refresh leaves
                        // what is already shown.
                        if (textOffset.equalsIgnoreCase("0") && list.size() > 0) {
                            questions.clear();
                            if (listUpdater != null) {
                                listUpdater.onListLoaded(questions, false);
                            }
                        }
                        // contains relies on DataRow equality to skip rows already present when
                        // pages overlap.
                        for (DataRow row : list) {
                            if (!questions.contains(row))
                                questions.add(row);
                        }

                        if (list.size() > 0) {
                            listUpdater.onListLoaded(questions, true);
                        }
                    }
                }
            }
        }
        // An empty result shows the empty label, disables pull-to-refresh and hides the menu items
        // that exist.
        if (questions.size() == 0) {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
            if (filterMenuItem != null && infoMenuItem != null) {
                filterMenuItem.setVisible(false);
                infoMenuItem.setVisible(false);
                if (moderatorMenuItem != null) {
                    moderatorMenuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Handles the delete result: leaves moderator mode and shows the deleted label, but only when
     * the returned row and the list are both non-empty; questions itself is not changed here.
     */
    private void onModerationFailed(Object extra) {
        if (extra != null) {
            DataRow q = (DataRow) extra;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (q.getHtml("id") != null && q.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        break;
                    }
                }
                moderatorMode = false;
                updateMenuTitle();
                Snackbar.make(rootView4, AppPrefs.getRawString(Constants.labelQuestionDeleted), Snackbar.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Shared by the results of sendToSpeaker, approveQuestion, onResultReady and denyQuestion:
     * copies question_questionstatus from the returned row onto the first listed row with the same
     * id, then redraws.
     */
    private void updateQuestionStatus(Object extra) {
        if (extra != null) {
            DataRow q = (DataRow) extra;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (q.getHtml("id") != null && q.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String questionStatus = q.getHtml("question_questionstatus");
                        row.values.put("question_questionstatus", questionStatus);
                        break;
                    }
                }
                listUpdater.onListLoaded(questions, false);
            }
        }
    }

    /**
     * Shared by the mark answered and mark unanswered results: copies question_isanswered onto the
     * matching row, then redraws.
     */
    private void updateAnsweredState(Object extra) {
        if (extra != null) {
            DataRow q = (DataRow) extra;
            if (questions.size() > 0) {
                for (DataRow row : questions) {
                    if (q.getHtml("id") != null && q.getHtml("id").equalsIgnoreCase(row.getHtml("id"))) {
                        String ansState = q.getHtml("question_isanswered");
                        row.values.put("question_isanswered", ansState);
                        break;
                    }
                }
                listUpdater.onListLoaded(questions, false);
            }
        }
    }


    /**
     * Runs under 100017; the result goes to updateAnsweredState like a mark answered result.
     */
    @Override
    public void onItemDeleted(Object extra) {
        DataRow question = (DataRow) extra;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs = addRegistrantParams(nameValuePairs);
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid", question.getHtml("id")));
        final QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100017, questionRequestObject);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader loader = LoaderManager.getInstance(this).getLoader(100017);
        if (loader != null) {
            loader = LoaderManager.getInstance(this).restartLoader(100017, bundle, this);
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).initLoader(100017, bundle, this);
            loader.forceLoad();
        }
    }

    /**
     * ResultCallback entry for later pages; the auto-refresh tick also calls it with offset 0 and
     * limit 10000. It never shows the loading bar and always uses the current viewType.
     */
    @Override
    public void onRangeChanged(int offset, int limit) {

        fetchQuestions(offset, limit, viewType, false);
    }
}
