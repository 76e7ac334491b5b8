/*
 * Shows one question from the local "question" table together with the person who asked it, the
 * speaker it was put to and either the answer or a field for answering it. onCreateView reads the
 * question row and the role from the arguments, then runs bindViews and bindQuestion, which turn
 * that row plus the "registrant" and "speakers" rows into view states. A viewer in the speaker
 * role gets a send menu item while the question is unanswered; submitAnswer sends the text through
 * loader 100014, and onLoadFinished either returns to the previous screen or re-enables sending.
 * When the screen is opened from a notification for an unanswered question while online,
 * fetchQuestion runs loader 10033 first and binding waits until that loader finishes.
 */
package app.askquestion;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import appsettings.AppPrefs;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import app.database.AppDatabase;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own callback for both loaders, so onCreateLoader and onLoadFinished tell the
 * two requests apart only by loader id.
 */
public class QuestionAnswerFragment extends BaseFragment implements
        LoaderCallbacks<Object> {

    private RoundedImageView speakerImage, attendeeImage;
    private TextView profileInitial;
    private TextView questionerName, questionerCompany, anonymousName;
    private TextView questionText, answerView;
    private EditText answerInput;
    private TextView speakerName, speakerInitial, speakerCompany, speakerNameCenter;
    private ImageView anonymousImage;
    private RelativeLayout speakerAnswerLayout, answerTypeLayout;
    private MenuItem submitItem;
    /**
     * Row for questionId from the local database; onLoadFinished replaces it after a fetch.
     */
    private DataRow question;
    /**
     * Kept in a field because the speaker image's error callback reads the name after bindQuestion
     * has returned.
     */
    private DataRow speaker = null;
    /**
     * registrantRole can be lowered from speaker to attendee inside bindQuestion, and later reads
     * see the lowered value; answerText holds the raw "question_answer" column.
     */
    private String questionId, eventId, registrantRole, answerText;
    /**
     * submitting blocks a second send while one is in flight; answered is false unless the
     * question row has a non-"0" "question_isanswered" value.
     */
    private boolean submitting, fromNotification, answered;
    /**
     * Root of the inflated layout, also used as the anchor for every Snackbar.
     */
    private View rootView12;

    /**
     * Must run before bindQuestion and before onCreateOptionsMenu, because both of them use the
     * view fields set here.
     */
    private void bindViews(View rootView) {

        attendeeImage = rootView.findViewById(R.id.rounded_image_attendee);
        questionerName = rootView.findViewById(R.id.tv_name_questioner);
        questionerCompany = rootView.findViewById(R.id.tv_company_name_questioner);
        questionText = rootView.findViewById(R.id.tv_question_to_speaker);
        answerView = rootView.findViewById(R.id.tv_answer);
        answerInput = rootView.findViewById(R.id.edit_text_answer);
        anonymousName = rootView.findViewById(R.id.tv_questioner_name_anonymous);
        profileInitial = rootView.findViewById(R.id.tv_profile_initial);
        speakerAnswerLayout = rootView.findViewById(R.id.rel_answer_from_speaker);
        answerTypeLayout = rootView.findViewById(R.id.rel_question_type_answer);
        speakerImage = rootView.findViewById(R.id.rounded_image_speaker);
        speakerName = rootView.findViewById(R.id.tv_name_speaker);
        speakerCompany = rootView.findViewById(R.id.tv_company_name_speaker);
        speakerInitial = rootView.findViewById(R.id.tv_profile_initial_speaker);
        speakerNameCenter = rootView.findViewById(R.id.tv_speaker_name_center);
        anonymousImage = rootView.findViewById(R.id.image_view_anonymous);

        ViewUtils.applyFont(questionerName);
        ViewUtils.applyFont(questionText);
        ViewUtils.applyFont(answerView);
        ViewUtils.applyFont(answerInput);
        ViewUtils.applyFont(anonymousName);
        ViewUtils.applyFont(speakerName);
        ViewUtils.applyFont(speakerNameCenter);

        // Every text view gets the same colour, read from the "textcolor" preference on each call.
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_name_questioner, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_company_name_questioner, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_question_to_speaker, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_answer, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.edit_text_answer, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_name_speaker, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_company_name_speaker, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_questioner_name_anonymous, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(com.melvovio.sisglobalforum20197935.R.id.tv_speaker_name_center,  AppPrefs.getInt("textcolor"), rootView);

        // Starting hint only; bindQuestion replaces or clears it depending on the answer state and
        // the role.
        answerInput.setHint(AppPrefs.getRawString(Constants.labelWaitingForAnswer));
        answerInput.setContentDescription(AppPrefs.getRawString(Constants.labelWaitingForAnswer));

        // Content descriptions give screen readers a label for the image and initial views.
        rootView.setBackgroundColor(Color.TRANSPARENT);
        attendeeImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
        speakerImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
        profileInitial.setContentDescription(AppPrefs.getRawString("general_label_image"));
        speakerInitial.setContentDescription(AppPrefs.getRawString("general_label_image"));

    }

    /**
     * Does nothing when the question row is missing. It sets the questioner block, the question
     * text, the speaker block and then the answer area, in that order.
     */
    private void bindQuestion() {
        if (question != null) {
            final DataRow registrantRow = AppDatabase.getRowWhere("registrant",
                    "id", question.getString("question_registrantid"));

            // A speaker role only counts if the logged-in registrant is the speaker linked to this
            // question. If a registrant id exists and differs from the speaker row's
            // "registrantid", the role becomes attendee, and the answer area below treats the
            // viewer as an attendee.
            if(registrantRole.equalsIgnoreCase(Constants.roleSpeaker)){
                String speakerId = question.getString("question_speakerid");
                if(!StringUtil.isBlankOrNull(speakerId)){
                    final DataRow speakerRow = AppDatabase.getRowWhere("speakers", "id", speakerId);
                    if(!StringUtil.isBlankOrNull(LoginManager.getRegistrantId(getActivity()))
                            && speakerRow.hasValue("registrantid")
                            && !LoginManager.getRegistrantId(getActivity()).equalsIgnoreCase(speakerRow.getString("registrantid"))){ //the logged-in registrant is not this speaker, so treat as attendee
                        registrantRole = Constants.roleAttendee;
                    }
                }
            }


            // A missing flag defaults to "0"; only "1" marks the question as anonymous.
            boolean isAnonymous = question.getStringOrDefault("question_anonymous", "0").equalsIgnoreCase("1");
            String name = question.getString("question_askedbyname");
            String company = question.getString("question_askedbycompany");


            // There are three ways to show the questioner: the anonymous flag, a registrant row
            // with no values, where the names stored on the question are used, or a registrant row
            // with values, which supplies the picture and name.
            if (isAnonymous) {
                questionerName.setVisibility(View.GONE);
                questionerCompany.setVisibility(View.GONE);
                anonymousName.setVisibility(View.VISIBLE);
                anonymousName.setText(AppPrefs.getRawString(Constants.labelAnonymous));
                attendeeImage.setVisibility(View.GONE);
                anonymousImage.setVisibility(View.VISIBLE);
                profileInitial.setVisibility(View.GONE);
            } else if(registrantRow.values.size() == 0) {
                // With a stored name the name and company are shown beside the anonymous picture;
                // with none the anonymous label replaces both.
                if(name != null) {

                    questionerName.setText(name);
                    if(company != null) {
                        questionerCompany.setText(company);
                    }

                    attendeeImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);

                }else {
                    questionerName.setVisibility(View.GONE);
                    questionerCompany.setVisibility(View.GONE);
                    anonymousName.setVisibility(View.VISIBLE);
                    anonymousName.setText(AppPrefs.getRawString(Constants.labelAnonymous));
                    attendeeImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                    profileInitial.setVisibility(View.GONE);
                }
            }

            else {

                // An image URL starts an image load. If loading fails, the callback swaps in
                // initials built from "firstname" and "name".
                if (registrantRow.hasValue("imageurl")) {
                    attendeeImage.setVisibility(View.VISIBLE);
                    profileInitial.setVisibility(View.GONE);
                    ImageUtil.ImageCallback callback = new ImageUtil.ImageCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // The load can fail after onDestroyView has cleared these fields, so
                            // the views are checked for null before they are touched.
                            if (attendeeImage != null && profileInitial != null) {
                                attendeeImage.setVisibility(View.GONE);
                                profileInitial.setVisibility(View.VISIBLE);
                                profileInitial.setText(MiscUtils.getInitials(registrantRow.getString("firstname"))
                                        + MiscUtils.getInitials(registrantRow.getString("name")));
                            }
                        }
                    };

                    ImageUtil.showImageWithCallback(attendeeImage, registrantRow.getString("imageurl"), callback);

                } else {
                    attendeeImage.setVisibility(View.GONE);
                    profileInitial.setVisibility(View.VISIBLE);
                    profileInitial.setText(MiscUtils.getInitials(registrantRow.getString("firstname"))
                            + MiscUtils.getInitials(registrantRow.getString("name")));
                }

                // Missing parts fall back to "", so the result is never null. With firstname "Ana"
                // and no name it is "Ana ", which is non-blank; with both missing it is " ", which
                // trims to empty and shows the anonymous label.
                String attendeeName = registrantRow.getStringOrDefault("firstname", "") + " "
                        + registrantRow.getStringOrDefault("name", "");

                if (attendeeName != null) {
                    if (attendeeName.trim().length() > 0) {
                        questionerName.setVisibility(View.VISIBLE);
                        questionerCompany.setVisibility(View.VISIBLE);
                        questionerName.setText(attendeeName);
                        anonymousName.setVisibility(View.GONE);

                        // With a company the name and company take two lines; without one, the
                        // name moves into the single anonymousName slot.
                        if (registrantRow.hasValue("company")) {
                            questionerCompany.setText(registrantRow.getString("company"));
                        }else {
                            questionerName.setVisibility(View.GONE);
                            questionerCompany.setVisibility(View.GONE);
                            anonymousName.setVisibility(View.VISIBLE);
                            anonymousName.setText(attendeeName);
                        }
                    } else {
                        questionerName.setVisibility(View.GONE);
                        questionerCompany.setVisibility(View.GONE);
                        anonymousName.setVisibility(View.VISIBLE);
                        anonymousName.setText(AppPrefs.getRawString(Constants.labelAnonymous));
                        attendeeImage.setVisibility(View.GONE);
                        anonymousImage.setVisibility(View.VISIBLE);
                    }
                }

            }

            // The stored text is unescaped for display, the reverse of the escapeUnicode applied
            // in submitAnswer. The linkify call may set the text again with clickable links, which
            // are coloured blue.
            String questionString = StringUtil.unescapeUnicode(question.getString("question_description"));
            questionText.setText(questionString);

            ViewUtils.setLinkifiedTextIfValid(questionText, questionString);
            questionText.setLinkTextColor(Color.BLUE);

            // The speaker block is built only when the question names a speaker id; the row
            // returned by the lookup is used without a null check.
            String speakerId = question.getString("question_speakerid");
            if (speakerId != null) {
                speaker = AppDatabase.getRowWhere("speakers", "id", speakerId);
                if (speaker.hasValue("imageurl")) {
                    speakerImage.setVisibility(View.VISIBLE);
                    speakerInitial.setVisibility(View.GONE);
                    // If the speaker image fails to load, it falls back to initials from the
                    // joined first name and name, read from the speaker field.
                    ImageUtil.ImageCallback callback = new ImageUtil.ImageCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            speakerImage.setVisibility(View.GONE);
                            speakerInitial.setVisibility(View.VISIBLE);

                            String name = StringUtil.joinWithSpace(speaker.getString("firstname"),
                                    speaker.getString("name"));
                            speakerInitial.setText(MiscUtils.getInitials(name));
                        }
                    };

                    ImageUtil.showImageWithCallback(speakerImage, speaker.getString("imageurl"), callback);
                } else {
                    speakerImage.setVisibility(View.GONE);
                    speakerInitial.setVisibility(View.VISIBLE);
                    String fullName = StringUtil.joinWithSpace(speaker.getString("firstname"),
                            speaker.getString("name"));
                    speakerInitial.setText(MiscUtils.getInitials(fullName));
                }

                String speakerName = StringUtil.joinWithSpace(speaker.getString("firstname"),
                        speaker.getString("name"));
                if (speakerName != null) {
                    if (speakerName.trim().length() > 0) {
                        this.speakerName.setVisibility(View.VISIBLE);
                        speakerCompany.setVisibility(View.VISIBLE);
                        this.speakerName.setText(speakerName);
                        // The same layout rule as for the questioner: without a company the
                        // speaker's name is shown alone in the centred view.
                        if(speaker.hasValue("company")){
                            speakerCompany.setText(speaker.getString("company"));
                        }else {
                            this.speakerName.setVisibility(View.GONE);
                            speakerCompany.setVisibility(View.GONE);
                            speakerNameCenter.setVisibility(View.VISIBLE);
                            speakerNameCenter.setText(speakerName);
                        }

                    } else {
                        // A blank speaker name shows the anonymous label and replaces the speaker
                        // image with the anonymous drawable.
                        this.speakerName.setVisibility(View.GONE);
                        speakerCompany.setVisibility(View.GONE);
                        speakerNameCenter.setVisibility(View.VISIBLE);
                        speakerNameCenter.setText(AppPrefs.getRawString(Constants.labelAnonymous));
                        speakerImage.setImageResource(com.melvovio.sisglobalforum20197935.R.drawable.profile_anonymous);
                    }
                }
            }

            // The field is editable only when the send item exists and is visible. On the first
            // bind from onCreateView submitItem can still be null, leaving the field disabled
            // until onCreateOptionsMenu enables it for speakers.
            answerInput.setEnabled(submitItem != null && submitItem.isVisible());
            if (answered) {
                speakerAnswerLayout.setVisibility(View.VISIBLE);
                answerTypeLayout.setVisibility(View.GONE);
                // A question marked answered but with no answer text gets the "answered during
                // presentation" hint in the input area. The field is disabled and its key listener
                // removed, so no typing is possible.
                if (answerText == null) {
                    speakerAnswerLayout.setVisibility(View.GONE);
                    answerTypeLayout.setVisibility(View.VISIBLE);
                    answerInput.setHint(AppPrefs.getRawString(Constants.labelAnsweredDuringPresentation));
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                } else {
                    answerView.setText(StringUtil.unescapeUnicode(question.getString("question_answer")));
                }
            } else {
                speakerAnswerLayout.setVisibility(View.GONE);
                answerTypeLayout.setVisibility(View.VISIBLE);
                answerInput.setHint(AppPrefs.getRawString(Constants.labelWaitingForAnswer));
                answerInput.setContentDescription(AppPrefs.getRawString(Constants.labelWaitingForAnswer));

                // Speakers get an empty hint on an enabled field; anyone else gets a disabled
                // field with no key listener.
                if (registrantRole.equalsIgnoreCase(Constants.roleSpeaker)) {
                    answerInput.setHint("");
                    answerInput.setContentDescription("");
                } else {
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                }
            }
        }
    }

    /**
     * The timestamp is computed once because the same value feeds both the hash and the
     * "currenttimestamp" field, and the two must agree. The answer is unicode-escaped, matching
     * the unescape used for display.
     */
    private void submitAnswer(final String answer) {
        String currentTimestamp = DateFormatter.currentTimestamp();
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<ParcelableNameValuePair>();
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("questionid",question.getString("id")));
        nameValuePairs.add(new ParcelableNameValuePair("answer", StringUtil.escapeUnicode(answer)));
        nameValuePairs.add(new ParcelableNameValuePair("login", LoginManager.getLogin(getContext())));
        nameValuePairs.add(new ParcelableNameValuePair("hashversion", "2"));
        nameValuePairs.add(new ParcelableNameValuePair("hash", LoginManager.computeHash(getContext(), currentTimestamp)));
        nameValuePairs.add(new ParcelableNameValuePair("currenttimestamp", currentTimestamp));

        QuestionRequestObject requestObject = new QuestionRequestObject(nameValuePairs, true);

        // The same id, 100014, names both the operation and the loader, and onLoadFinished matches
        // on it.
        AsyncInputOperations operations = new AsyncInputOperations(100014, requestObject);

        // onCreateLoader reads the operation back from this bundle key.
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);

        // restartLoader replaces any earlier loader with this id, so each tap on send runs with
        // the new arguments; forceLoad starts the work at once.
        getActivity().getSupportLoaderManager().restartLoader(100014, bundle, this).forceLoad();
    }

    /**
     * Requests the current state of the question, identified by question id, event id and device
     * id.
     */
    private void fetchQuestion(String questionId) {

        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<ParcelableNameValuePair>();
        nameValuePairs.add(new ParcelableNameValuePair("qId",questionId));
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        nameValuePairs.add(new ParcelableNameValuePair("udid", AppSettingsUtils.getDeviceId(getContext())));
        nameValuePairs.add(new ParcelableNameValuePair("viewtype",Constants.sortRecent));
        QuestionRequestObject requestObject = new QuestionRequestObject(nameValuePairs, false);

        AsyncInputOperations operations= new AsyncInputOperations(10033,requestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);

        // An existing loader 10033 is restarted so that it takes the new bundle; otherwise a new
        // one is created.
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10033);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10033, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10033, bundle, this).forceLoad();
        }
    }

    //////////////////////LIFECYCLE METHODS//////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads the same argument again, so both methods see the same questionId.
        questionId = getArguments().getString("questionid");
        Analytics.trackScreen(this, Analytics.buildScreenName("102", "detail", questionId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu would not run and the send item would never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9012 is the value onOptionsItemSelected checks for. The item starts hidden and
        // is shown only for an unanswered question viewed in the speaker role.
        submitItem = menu.add(0, 9012, 0, AppPrefs.getRawString(Constants.actionSend));
        submitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        submitItem.setVisible(false);

        if(answered){
            submitItem.setVisible(false);
        }else if (registrantRole.equalsIgnoreCase(Constants.roleSpeaker)){
            submitItem.setVisible(true);
            // The field is enabled here because bindQuestion may have disabled it while submitItem
            // was still null.
            answerInput.setEnabled(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every value here comes from the arguments and the local database, so the view can be
        // built without network access.
        rootView12 = inflater.inflate(R.layout.fragment_answer, null, false);
        Bundle bundle = getArguments();

        questionId = bundle.getString("questionid");
        eventId = bundle.getString("eventid");
        registrantRole = bundle.getString("registrant_role");
        question = AppDatabase.getRowWhere("question", "id", questionId);
        fromNotification = bundle.getBoolean("FROM_NOIFICATION");

        if (question != null) {
            String answeredStr = question.getString("question_isanswered");
            answerText = question.getString("question_answer");

            // A null column leaves answered false; "0" gives false, and any other value such as
            // "1" gives true.
            if (answeredStr != null) {
                answered = !answeredStr.equalsIgnoreCase("0");
            }
        }

        bindViews(rootView12);
        // Only an unanswered question opened from a notification while online is fetched first; in
        // that case bindQuestion runs later from onLoadFinished, and otherwise it runs at once on
        // local data.
        if(!answered && fromNotification && NetworkState.isNetworkConnected()){
            fetchQuestion(questionId);
        }else {
            bindQuestion();
        }

        return rootView12;
    }

    @Override
    public void onDestroyView() {
        // The view references are cleared so that nothing keeps the destroyed layout alive; late
        // image callbacks check for these nulls.
        super.onDestroyView();
        anonymousImage = null;
        answerInput = null;
        speakerAnswerLayout = null;
        answerTypeLayout = null;
        attendeeImage = null;
        speakerImage = null;
        submitItem = null;
        speakerNameCenter = null;

        answerView = null;
        questionerCompany = null;
        questionerName = null;
        speakerCompany = null;
        speakerName = null;
        questionText = null;
        profileInitial = null;
        speakerInitial = null;
        rootView12 = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 9012) {
            // A tap while a send is in flight is ignored. Whitespace-only input is rejected after
            // trimming, and going offline shows a message instead of sending.
            if (!submitting) {
                if (NetworkState.isOnline(getActivity())) {
                    String answer = answerInput.getText().toString().trim();
                    if (answer.length() > 0) {
                        submitting = true;
                        submitAnswer(answer);
                    } else {
                        Snackbar.make(rootView12, AppPrefs.getRawString(Constants.errorFillInAnswer), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView12, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Message 2 moves the back navigation out of onLoadFinished and runs it from the message
     * queue.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    getActivity().onBackPressed();
                    break;
            }

        }
    };

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations operations = null;
        if (args != null) {
            operations = (AsyncInputOperations) args.getParcelable("addQuestionRequestObject");

        }

        final QuestionApi answerApi = new QuestionApi(getActivity());
        AsyncLoader<Object> asyncLoader = new AsyncLoader<Object>(getActivity(), answerApi, operations);
        return asyncLoader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            // A success needs a returned row whose id matches this question and whose
            // "question_isanswered" is "1": the confirmation is shown and the screen closes. Any
            // other returned row with that id re-enables sending.
            case 100014:
                if (data != null) {
                    if (data instanceof DataRow) {
                        DataRow row = (DataRow) data;
                        if (row.getString("id") != null &&
                                row.getString("id").equalsIgnoreCase(question.getString("id"))) {
                            if (row.getString("question_isanswered").equalsIgnoreCase("1")) {
                                Snackbar.make(rootView12, AppPrefs.getRawString(Constants.labelAnswerSent), Snackbar.LENGTH_LONG).show();
                                handler.sendEmptyMessage(2);
                            } else {
                                submitting = false;
                            }
                        }
                    } else if (data instanceof String) {
                        Snackbar.make(rootView12, (String)data, Snackbar.LENGTH_LONG).show();
                        submitting = false;
                    }

                }
                break;

            case 10033:
                if(data != null){
                    // The returned object is not read for its contents; the question's new state
                    // is taken from the local database row for questionId.
                    QuestionRequestObject object = (QuestionRequestObject) data;
                    DataRow row = AppDatabase.getRowWhere("question", "id", questionId);
                    question = row;
                    if (question != null) {
                        String answeredStr = question.getString("question_isanswered");
                        answerText = question.getString("question_answer");

                        if (answeredStr != null) {
                            answered = !answeredStr.equalsIgnoreCase("0");
                        }
                    }
                }

                // bindQuestion runs even when the fetch returned null, so the screen is still
                // filled from whatever local data exists. The case then falls through to default,
                // which only breaks.
                if(question == null) {
                    question = AppDatabase.getRowWhere("question", "id", questionId);
                }
                bindQuestion();

                default:
                    break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
