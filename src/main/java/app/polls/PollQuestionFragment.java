/*
 * Shows a poll one question at a time and sends one vote per question. onCreateView binds the
 * views, and applyTheme both styles them and starts the question load. Both the question load and
 * each vote run as loaders, and onLoadFinished tells them apart by loader id. After loading, the
 * display resumes after the last answered question, and option clicks store an answer id through
 * onAnswerSelected. The vote button submits that id, and a successful vote either shows the next
 * question or, after the last one, shows an optional confirmation and then posts message 2, which
 * goes back and may open the results.
 */
package app.polls;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import loaders.AgendaLoader;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.Option;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollQuestionObject;
import com.melvovio.app.modules.voting.VotingRequestObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.SessionListAdapter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, OnAnswerSelectedListener {

    /**
     * Root view, set to null in onDestroyView; onLoadFinished returns early when it is null so
     * late loader results never touch released views.
     */
    private View rootView10;
    private TextView questionNumberView;
    private TextView questionView;
    private Button voteButton;
    private ProgressBar progressBar;
    private PollOptionsAdapter optionsAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout questionLayout;
    private TextView emptyView;
    private String pollId;
    /**
     * Payload of the latest question load; currentIndex and questionCount describe positions in
     * it.
     */
    private List<PollQuestionObject> questions = new ArrayList<>();
    private int questionCount;
    private int currentIndex = 0;
    /**
     * Null means no answer is chosen; the vote button then refuses with a snackbar.
     */
    private String selectedAnswerId;
    private PollObject poll;


    // Message 2 is sent once the last question has been answered
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    PollQuestionFragment.this.openResults();
                    break;
            }
        }
    };

    /**
     * Must run after bindViews because it uses the bound views and starts loading questions. The
     * cast requires the vote button's background to be a GradientDrawable.
     */
    private void applyTheme() {

        loadQuestions(pollId);
        ViewUtils.applyFont(questionView);
        ViewUtils.setTextColorById(R.id.tv_poll_question, AppPrefs.getInt("textcolor"), rootView10);
        ViewUtils.applyFont(questionNumberView);
        ViewUtils.setTextColorById(R.id.tv_question_number, AppPrefs.getInt("textcolor"), rootView10);
        ViewUtils.styleButton(R.id.button_vote, AppPrefs.getInt("textcolorButtons"), voteButton);
        voteButton.setOnClickListener(this);
        GradientDrawable shape = (GradientDrawable) voteButton.getBackground();
        int buttonBackgroundColor = AppPrefs.getInt("buttonBackgroundColor");
        shape.setColor(buttonBackgroundColor);
        shape.setStroke(1, buttonBackgroundColor);
    }

    /**
     * Goes back first, then opens the results screen only when showResultsInApp is "1"; the intent
     * carries the poll's record id and the poll itself.
     */
    private void openResults() {
        NavigationUtils.goBack(this);
        Intent intent = new Intent();
        intent.putExtra("pollid", poll.getRecordId());
        intent.putExtra("poll", poll);
        if (poll.getShowResultsInApp().equalsIgnoreCase("1")) {
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.POLL_RESULTS, poll.getPollName());
        }
    }

    /**
     * Hides the question and shows progress until onLoadFinished handles loader 200002; the
     * request carries event id, poll id, language and the device's ANDROID_ID.
     */
    private void loadQuestions(String pollId) {

        questionLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> parcelableNameValuePairs = new ArrayList<>();
        String eventId = EventManager.getInstance().getEventId();
        parcelableNameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("pollid", pollId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("lang",
                AppSettingsUtils.getLanguage(getActivity(), EventManager.getInstance().getEventId())));
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        parcelableNameValuePairs.add(new ParcelableNameValuePair("udid", deviceId));
        VotingRequestObject votingRequestObject = new VotingRequestObject(parcelableNameValuePairs, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(200002, votingRequestObject);
        String query = "Select * from votingpollquestions where votingpollid = " + pollId;
        asyncInputOperations.setLabel(query);
        Bundle arguments = new Bundle();
        arguments.putParcelable("votingRequestObject", asyncInputOperations);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // restartLoader is used when the loader already exists, because initLoader would reuse
            // it with its old arguments; forceLoad starts the work at once.
            Loader agendaLoader = activity.getSupportLoaderManager().getLoader(200002);
            if (agendaLoader != null) {
                activity.getSupportLoaderManager().restartLoader(200002, arguments, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200002, arguments, this).forceLoad();
            }
        }
    }

    /**
     * Sends the current question id with selectedAnswerId through loader 200003, whose result is
     * handled in the second case of onLoadFinished.
     */
    private void submitAnswer(PollQuestionObject pollQuestionObject) {

        questionLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> parcelableNameValuePairs = new ArrayList<>();
        String eventId = EventManager.getInstance().getEventId();
        parcelableNameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("votingpollid", pollId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("votingpollquestionid", pollQuestionObject.getQuestionId()));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("votingpollquestionanswerid", selectedAnswerId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("lang",
                AppSettingsUtils.getLanguage(getActivity(), EventManager.getInstance().getEventId())));
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        parcelableNameValuePairs.add(new ParcelableNameValuePair("udid", deviceId));
        VotingRequestObject votingRequestObject = new VotingRequestObject(parcelableNameValuePairs, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(200003, votingRequestObject);
        Bundle arguments = new Bundle();
        arguments.putParcelable("votingRequestObject", asyncInputOperations);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Loader agendaLoader = activity.getSupportLoaderManager().getLoader(200003);
            if (agendaLoader != null) {
                activity.getSupportLoaderManager().restartLoader(200003, arguments, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200003, arguments, this).forceLoad();
            }
        }
    }

    /**
     * The counter reads index+1, a localized label, then the total; e.g. index 0 with 3 questions
     * gives "1", the label, "3". A fresh adapter per question starts with no option marked as
     * selected by a click.
     */
    private void showQuestion(@NonNull List<PollQuestionObject> questions, int index, int questionCount) {

        questionNumberView.setText((index + 1) + " " + AppPrefs.getRawString(SessionListAdapter.ofLabel) + " " + questionCount);
        List<Option> optionsList = new ArrayList<>();
        optionsList = questions.get(index).getOptions();
        questionView.setText(questions.get(index).getQuestionName());
        optionsAdapter = new PollOptionsAdapter(optionsList, getActivity(), getActivity(), this);
        recyclerView.setAdapter(optionsAdapter);
        recyclerView.setNestedScrollingEnabled(false);

    }

    // Index of the question after the last answered one; starts over when every question is answered
    private int findAnsweredIndex(List<PollQuestionObject> pollQuestionObjectList) {
        int result = 0;
        List<PollQuestionObject> answeredQuestion = new ArrayList<>();
        // Only the last answered question in list order counts; e.g. flags 1,1,0,0 give 2, flags
        // 0,1,0 give 2 (index 0 is not revisited), and no answered flags give 0.
        for (PollQuestionObject questionObject : pollQuestionObjectList) {
            if (questionObject.getIsAnswered().equalsIgnoreCase("1")) {
                result = pollQuestionObjectList.indexOf(questionObject) + 1;
            }
        }
        // When the last question is answered, e.g. flags 1,0,1 with size 3, the result 3 is past
        // the end and wraps to 0.
        if (result == pollQuestionObjectList.size()) {
            result = 0;
        }
        return result;
    }


    /**
     * Must run before applyTheme; the empty-view text is set here, but it stays hidden until a
     * load returns no questions.
     */
    private void bindViews() {
        questionView = (TextView) rootView10.findViewById(R.id.tv_poll_question);
        questionNumberView = (TextView) rootView10.findViewById(R.id.tv_question_number);
        voteButton = (Button) rootView10.findViewById(R.id.button_vote);
        progressBar = (ProgressBar) rootView10.findViewById(R.id.pb_loading);
        emptyView = rootView10.findViewById(R.id.tv_polls_not_available);
        questionLayout = (RelativeLayout) rootView10.findViewById(R.id.rel_poll_question);
        recyclerView = rootView10.findViewById(R.id.recycler_view_options);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        emptyView.setVisibility(View.GONE);
        emptyView.setText(AppPrefs.getRawString(SessionListAdapter.noPollAvailable));
        voteButton.setText(AppPrefs.getRawString(SessionListAdapter.voteAction));


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here for the analytics screen name; onCreateView reads it again together with the
        // poll, so the arguments must hold both keys.
        pollId = getArguments().getString("pollid");
        Analytics.trackScreen(this, Analytics.buildScreenName("105", "detail", pollId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView10 = inflater.inflate(R.layout.fragment_poll_question, container, false);
        pollId = getArguments().getString("pollid");
        poll = getArguments().getParcelable("poll");
        bindViews();
        applyTheme();
        return rootView10;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        voteButton = null;
        progressBar = null;
        questionView = null;
        questionNumberView = null;
        recyclerView = null;
        questionLayout = null;
        emptyView = null;
        optionsAdapter = null;
        rootView10 = null;
        progressDialog = null;
    }


    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations asyncInputOperations = (AsyncInputOperations) (args != null ?
                args.getParcelable("votingRequestObject") : null);

        return new AgendaLoader<>(getActivity(), new VotingPollsLoader(this), asyncInputOperations);


    }

    @Override
    public void onClick(View view) {
        // Checks run in order: an answer must be chosen, then the device must be online, and only
        // then is the vote sent.
        if (view.getId() == R.id.button_vote) {

            if (selectedAnswerId == null) {
                Snackbar.make(rootView10, AppPrefs.getRawString(SessionListAdapter.alertEmptyVote), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!NetworkState.isOnline(getActivity())) {
                Snackbar.make(rootView10, AppPrefs.getRawString(SessionListAdapter.noInternet), Snackbar.LENGTH_LONG).show();
                return;
            }
            // Keeps the lookup from using a negative index.
            int index = currentIndex >= 0 ? currentIndex : 0;
            submitAnswer(questions.get(index));
        }
    }

    @Override
    public void onAnswerSelected(String pollAnswerId) {
        this.selectedAnswerId = pollAnswerId;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {

        // Dispatches on the loader id: 200002 is the question load, 200003 is a vote.
        int id = loader.getId();
        if (rootView10 == null) {
            return;
        }

        switch (id) {
            case 200002:
                progressBar.setVisibility(View.GONE);
                questionLayout.setVisibility(View.VISIBLE);
                if (data != null) {
                    VotingResponseObject votingResponseObject = (VotingResponseObject) data;
                    // A load succeeds only with a non-null label, null details, and a label of
                    // "200" or "dbsuccess". Non-null details or a null label show an error and
                    // hide the vote button; any other label shows an error but keeps the button.
                    if (votingResponseObject.getLabel() != null && (votingResponseObject.getDetails() == null)) {
                        if (votingResponseObject.getLabel().equalsIgnoreCase("200") || votingResponseObject.getLabel().equalsIgnoreCase("dbsuccess")) {
                            questions = (List<PollQuestionObject>) (votingResponseObject.getPayload());
                            if (questions.size() > 0) {
                                questionCount = questions.size();
                                // Starts at the first unanswered position found by
                                // findAnsweredIndex, so a returning user continues where they
                                // stopped.
                                currentIndex = findAnsweredIndex(questions);
                                showQuestion(questions, currentIndex, questionCount);
                            } else if (questions.size() == 0) {
                                // An empty payload replaces the question with the "no poll
                                // available" text.
                                questionLayout.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }

                        } else
                            Snackbar.make(rootView10, AppPrefs.getRawString(SessionListAdapter.somethingWrong), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(rootView10, AppPrefs.getRawString(SessionListAdapter.somethingWrong), Snackbar.LENGTH_LONG).show();
                        voteButton.setVisibility(View.GONE);
                    }
                }
                break;

            case 200003:
                questionLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (data != null) {
                    VotingResponseObject votingResponseObject = (VotingResponseObject) data;
                    // Only a "200" label counts as success; otherwise the response details are
                    // used as the key of the localized message shown.
                    if ("200".equalsIgnoreCase(votingResponseObject.getLabel())) {
                        // On the last question the flow ends here: it shows a confirmation dialog
                        // when the poll has confirmation text, else it goes straight on, and in
                        // both cases it posts message 2 and returns before the index would
                        // advance.
                        if (currentIndex == (questionCount - 1)) {
                            if (!StringUtil.isBlankOrNull(poll.getConfirmationText())) {
                                DialogFactory.showDialogWithConfirm(getActivity(), false, "", poll.getConfirmationText(), AppPrefs.getRawString(SessionListAdapter.alertButtonOk),
                                        new InfoDialog.PositiveListener() {
                                            @Override
                                            public void onPositiveClick(View view, InfoDialog dialog) {
                                                dialog.dismiss();
                                                questionLayout.setVisibility(View.GONE);
                                                progressBar.setVisibility(View.GONE);
                                                handler.sendEmptyMessage(2);
                                            }
                                        }
                                );
                            } else {
                                questionLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                handler.sendEmptyMessage(2);
                            }
                            return;
                        }
                        // e.g. with 3 questions and currentIndex 0, it moves to 1 and shows the
                        // second question. The stored answer is cleared because the new adapter
                        // has nothing selected yet.
                        currentIndex = currentIndex + 1;
                        if (currentIndex < questionCount) {
                            showQuestion(questions, currentIndex, questionCount);
                        }
                        onAnswerSelected(null);
                    } else {
                        Snackbar.make(rootView10, AppPrefs.getRawString(votingResponseObject.getDetails()), Snackbar.LENGTH_LONG).show();
                    }

                }
                break;
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {

    }
}
