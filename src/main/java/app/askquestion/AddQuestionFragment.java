/*
 * Shows a form for posting a question to a speaker, optionally tied to an event or session, and
 * sends it through the loader framework. onCreateView reads the arguments and login state,
 * bindViews styles and fills the views, and loadSpeakers either fixes one speaker from the local
 * database or starts loader 10002 to query speakers that allow Q&A. The send menu item is
 * validated in onOptionsItemSelected, which calls submitQuestion to build name/value parameters
 * and run loader 10001. onLoadFinished handles both results: it fills the speaker list, or it
 * closes the screen through the handler once the send succeeds. The fields anonymous,
 * attendeeFieldsShown and submitting carry the form state between these steps, and
 * updateInputVisibility re-derives the layout each time the anonymous checkbox toggles.
 */
package app.askquestion;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the checkbox and the arrow, and as the callbacks for both
 * loaders, which onLoadFinished tells apart by loader id.
 */
public class AddQuestionFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * Read from the fragment arguments in onCreateView. A non-null speakerId fixes the speaker and
     * hides the picker. A non-null sessionId narrows the speaker query and is sent with the
     * question.
     */
    private String speakerId;
    private String eventId;
    private String sessionId;
    private TextView speakerNameText;
    private TextView questionerNameText;
    /**
     * Current checkbox state. It starts false and changes only in onClick, which then re-runs
     * updateInputVisibility.
     */
    private boolean anonymous;

    /**
     * Read from the "anonymous" argument. updateInputVisibility uses it only to show or hide the
     * anonymous checkbox row, and it never sets anonymous itself.
     */
    private boolean anonymousByDefault = false;
    private boolean loggedIn;
    /**
     * Set just before a send starts and cleared on an error or an unparsable response. While it is
     * true, further taps on the send item are ignored. On success it stays set because the screen
     * closes.
     */
    private boolean submitting;
    /**
     * True only when the user is not logged in and not anonymous. It gates both the name/company
     * validation and the sending of the typed askbyname/askbycompany values.
     */
    private boolean attendeeFieldsShown;

    private TextView nameLabel;
    private TextView companyLabel;
    private EditText nameEdit;
    private EditText companyEdit;
    private ImageView anonymousCheck;
    private ImageView arrowDown;

    private EditText questionText;

    private RelativeLayout inputLayout;
    private RelativeLayout detailLayout;
    private RelativeLayout speakersLayout;
    private RelativeLayout anonymousLayout;

    /**
     * Reset at the start of each send attempt, so submitQuestion records at most one tracking
     * action per attempt.
     */
    private boolean analyticsLogged;
    /**
     * Filled from the database only when a speakerId argument is given.
     */
    private DataRow currentSpeaker = null;
    /**
     * The speaker whose id is sent with the question. It may be the synthetic "to all" row, which
     * has no id.
     */
    private DataRow selectedSpeaker;
    private View rootView13;
    /**
     * Replaced by the result of loader 10002. When there are two or more speakers, index 0 holds a
     * synthetic row named with the labelToAll text.
     */
    private List<DataRow> speakers = new ArrayList<>();
    private Dialog speakerDialog;
    /**
     * Message what 2 closes the screen. It is posted from onLoadFinished, so the back navigation
     * runs on a later pass of the message loop, not inside the loader callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                closeScreen();
            }
        }
    };

    /**
     * RecycleViewAdapter to handle the list of speaker cell
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

        /**
         * Holds the list passed in when the dialog is built. Click handling indexes the fragment's
         * speakers field instead, which is the same list at that moment.
         */
        private List<DataRow> speakers;

        SpeakerAdapter(List<DataRow> speakers) {
            this.speakers = speakers;
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {

            DataRow speaker = speakers.get(position);

            // Joins firstname and name. Html.fromHtml then turns any markup or entities in the
            // stored names into plain text before display.
            String speakerName = StringUtil.joinWithSpace(
                    speaker.get("firstname"), speaker.get("name"));


            holder.speakerName.setText(MiscUtils.nullToEmpty(Html.fromHtml(speakerName).toString()));
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View speakerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);

            SpeakerViewHolder viewHolder = new SpeakerViewHolder(speakerView);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {

            private TextView speakerName;

            SpeakerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter position indexes the fragment's list. Tapping index 0 when
                        // several speakers exist selects the "to all" row, which submitQuestion
                        // then sends without a speakerid.
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());

                        // Shows the choice in the header and closes the dialog. speakerDialog is
                        // assigned in showSpeakerDialog before this adapter is attached.
                        speakerNameText.setText(StringUtil.joinWithSpace(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")));
                        speakerDialog.dismiss();
                    }
                });


                speakerName = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(speakerName);

                // Item text takes the themed "textcolor" preference, and the row background is
                // made transparent.
                ViewUtils.setTextColorById(R.id.text_view_speaker_name, AppPrefs.getInt("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }


    /**
     * Looks up every form view, applies the app font and themed text color, sets label texts from
     * preferences and wires the click listeners. For a logged-in user it also fills the avatar,
     * name and company from the registrant row.
     */
    private void bindViews(View rootView) {
        final RoundedImageView attendeeImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        attendeeImage.setContentDescription("general_label_image");
        TextView attendeeName = (TextView) rootView.findViewById(R.id.tv_name_attendee);
        TextView attendeeCompany = (TextView) rootView.findViewById(R.id.tv_company_name_attendee);

        nameEdit = (EditText) rootView.findViewById(R.id.et_name_attendee);
        companyEdit = (EditText) rootView.findViewById(R.id.et_company_attendee);
        anonymousCheck = (ImageView) rootView.findViewById(R.id.image_button_checked_anonymous);
        arrowDown = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
        speakerNameText = (TextView) rootView.findViewById(R.id.tv_speaker_name);
        inputLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_data_input);
        detailLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_detail);
        TextView profileInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial);
        anonymousLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = (TextView) rootView.findViewById(R.id.tv_label_name);
        companyLabel = (TextView) rootView.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) rootView.findViewById(R.id.tv_speaker);
        TextView anonymousLabel = (TextView) rootView.findViewById(R.id.tv_post_question_anonymously);
        questionText = (EditText) rootView.findViewById(R.id.tv_question);
        speakersLayout = (RelativeLayout) rootView.findViewById(R.id.rel_show_speakers);
        questionerNameText = (TextView) rootView.findViewById(R.id.tv_questioner_name_center);

        ViewUtils.applyFont(attendeeName);
        ViewUtils.applyFont(attendeeCompany);
        ViewUtils.applyFont(nameEdit);
        ViewUtils.applyFont(companyEdit);
        ViewUtils.applyFont(speakerNameText);
        ViewUtils.applyFont(nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speakerLabel);
        ViewUtils.applyFont(anonymousLabel);
        ViewUtils.applyFont(questionText);
        ViewUtils.applyFont(questionerNameText);

        ViewUtils.setTextColorById(R.id.tv_name_attendee, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_company_name_attendee, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.et_name_attendee, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.et_company_attendee, AppPrefs.getInt("textcolor"), rootView);

        ViewUtils.setTextColorById(R.id.tv_speaker_name, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_label_name, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_label_company, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_post_question_anonymously, AppPrefs.getInt("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_question, AppPrefs.getInt("textcolor"), rootView);

        ViewUtils.setTextColorById(R.id.tv_questioner_name_center, AppPrefs.getInt("textcolor"), rootView);


        // These are the initial label texts. updateInputVisibility may swap them for the optional
        // variants.
        nameLabel.setText(AppPrefs.getRawString(Constants.placeholderName));
        companyLabel.setText(AppPrefs.getRawString(Constants.placeholderCompany));
        speakerLabel.setText(AppPrefs.getRawString(Constants.labelSpeaker));
        anonymousLabel.setText(AppPrefs.getRawString(Constants.labelPostAnonymously));
        questionText.setHint(AppPrefs.getRawString(Constants.labelTypeYourQuestion));

        rootView.setBackgroundColor(Color.TRANSPARENT);
        // Both listeners route to onClick, which switches on the view id.
        anonymousCheck.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        arrowDown.setContentDescription("general_action_filter");


        if (loggedIn) {
            final DataRow dataRow = LoginManager.getRegistrant(getActivity());
            ImageUtil.ImageCallback imageCallback;
            // When the registrant has an image URL, the image is loaded, and a load error falls
            // back to the same initials display the else branch uses.
            if (dataRow.hasKey("imageurl")) {
                imageCallback = new ImageUtil.ImageCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        attendeeImage.setVisibility(View.GONE);
                        TextView profileInitialTV = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                        profileInitialTV.setVisibility(View.VISIBLE);
                        profileInitialTV.setText(MiscUtils.getInitials(dataRow.get("firstname")) + MiscUtils.getInitials(dataRow.get("name")));

                    }
                };
                ImageUtil.showImageWithCallback(attendeeImage, dataRow.get("imageurl"), imageCallback);
            } else {

                attendeeImage.setVisibility(View.GONE);
                TextView profileInitialTV = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                profileInitialTV.setVisibility(View.VISIBLE);
                profileInitialTV.setText(MiscUtils.getInitials(dataRow.get("firstname")) + MiscUtils.getInitials(dataRow.get("name")));

            }

            // getOrDefault turns a missing key into an empty string. For example, firstname "Ana"
            // with no name gives "Ana ".
            attendeeName.setText(dataRow.getOrDefault("firstname", "") + " " + dataRow.getOrDefault("name", ""));

            String name = dataRow.getOrDefault("firstname", "") + " " + dataRow.getOrDefault("name", "");
            // If both parts are missing, the result is a single space, which trims to empty. In
            // that case binding stops here and the visibility changes below are skipped.
            if (name == null || name.trim().length() <= 0)
                return;
            attendeeName.setVisibility(View.VISIBLE);
            attendeeCompany.setVisibility(View.VISIBLE);
            attendeeName.setText(name);
            questionerNameText.setVisibility(View.GONE);
            // With a company, the name and company lines are shown. Without one, both are hidden
            // and the name moves to the centered questioner view.
            if (dataRow.hasKey("company")) {
                attendeeCompany.setText(dataRow.get("company"));
            } else {
                attendeeName.setVisibility(View.GONE);
                attendeeCompany.setVisibility(View.GONE);
                questionerNameText.setVisibility(View.VISIBLE);
                questionerNameText.setText(name);

            }
        }
    }

    private void loadSpeakers() {
        // Runs first so the input or detail layout matches the login and anonymous state before
        // any speaker data arrives.
        updateInputVisibility();
        if (speakerId != null) {
            // This lookup is synchronous, and the arrow is hidden so the picker cannot open for a
            // fixed speaker.
            currentSpeaker = AppDatabase.getRowWhere("speakers", "id", speakerId);
            selectedSpeaker = currentSpeaker;
            speakerNameText.setText(StringUtil.joinWithSpace(currentSpeaker.get("firstname"), currentSpeaker.get("name")));
            arrowDown.setVisibility(View.GONE);
        } else {
            String query;
            // The session query keeps speakers linked through speaker_session and orders them
            // case-insensitively by name, then firstname. sqlEscapeString quotes the id and
            // doubles any single quotes inside it.
            if (sessionId != null) {
                //Show only speakers connect with this session
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            } else {
                //Show all speakers which allow Q&A
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + (eventId == null ? "NULL" : DatabaseUtils.sqlEscapeString(eventId));
            }


            // The query travels inside a parcelable request under the bundle key that
            // onCreateLoader reads back. restartLoader replaces any earlier loader 10002 so the
            // new query is used, and forceLoad starts it.
            QuestionRequestObject questionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations addQuestionInputOperations = new AsyncInputOperations(10002, questionRequestObject);
            Bundle args = new Bundle();
            args.putParcelable("addQuestionRequestObject", addQuestionInputOperations);

            // Uses the activity's loader manager, so results can still arrive after this
            // fragment's view is destroyed. This is why onLoadFinished checks rootView13.
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            loaderManager.restartLoader(10002, args, this).forceLoad();
        }

    }

    /**
     * Leaves the screen through the activity's normal back handling.
     */
    private void closeScreen() {
        getActivity().onBackPressed();
    }

    /**
     * Builds the request as ordered name/value pairs. eventid is always added, and the other
     * parameters depend on the session, the selected speaker, the anonymous flag, the registrant
     * and the typed fields.
     */
    private void submitQuestion(String question) {

        DateFormatter.currentTimestamp();
        List<ParcelableNameValuePair> parameterList = new ArrayList<>();

        parameterList.add(new ParcelableNameValuePair("eventid", eventId));

        if (sessionId != null) {
            parameterList.add(new ParcelableNameValuePair("sessionid", sessionId));
            // A session question is tracked against the session. The speaker branch below tracks
            // only when there is no session, so one attempt yields at most one tracking call.
            if (!analyticsLogged) {
                // session analytics
                AnalyticsTracker.INSTANCE.trackAction("addquestion", "session", sessionId);
                analyticsLogged = true;
            }
        }

        // The "to all" row has no id, so it is recognized by comparing its display name with the
        // labelToAll text, ignoring case. Only other rows add a speakerid.
        if (selectedSpeaker != null && !(StringUtil.joinWithSpace(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")).equalsIgnoreCase(AppPrefs.getRawString(Constants.labelToAll)))) {
            parameterList.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.get("id")));

            if (sessionId == null) {
                if (!analyticsLogged) {
                    AnalyticsTracker.INSTANCE.trackAction("addquestion", "speaker", selectedSpeaker.get("id"));
                    analyticsLogged = true;
                }
            }
        }


        // The question text is unicode-escaped before it is added. anonymous is sent as "1" or
        // "0".
        parameterList.add(new ParcelableNameValuePair("description", StringUtil.escapeUnicode(question)));
        String isAnonymous = anonymous ? "1" : "0";
        parameterList.add(new ParcelableNameValuePair("anonymous", isAnonymous));

        String registrantIdval;
        LoginManager.getLoginPrefs(getContext());
        final DataRow dataRowRegistrant = LoginManager.getRegistrant(getActivity());

        // In both branches the registrant id is sent when the stored registrant has a non-blank
        // id. In the anonymous branch the registrant's name and company are also added as
        // askbyname and askbycompany.
        if (!anonymous) {//not anonymous

            if (dataRowRegistrant != null && !StringUtil.isBlankOrNull(dataRowRegistrant.get("id"))) {
                registrantIdval = dataRowRegistrant.get("id");
                parameterList.add(new ParcelableNameValuePair("registrant", registrantIdval));
            }
        } else {//anonymous
            if (dataRowRegistrant != null && !StringUtil.isBlankOrNull(dataRowRegistrant.get("id"))) {
                registrantIdval = dataRowRegistrant.get("id");
                parameterList.add(new ParcelableNameValuePair("registrant", registrantIdval));
                parameterList.add(new ParcelableNameValuePair("askbyname", dataRowRegistrant.get("name")));
                parameterList.add(new ParcelableNameValuePair("askbycompany", dataRowRegistrant.get("company")));

            }
        }

        // attendeeFieldsShown is only true when anonymous is false. So these trimmed typed values
        // never duplicate the askbyname entries from the anonymous branch.
        if (attendeeFieldsShown) {

            if (nameEdit.getText() != null && !StringUtil.isBlankOrNull(nameEdit.getText().toString()))
                parameterList.add(new ParcelableNameValuePair("askbyname", nameEdit.getText().toString().trim()));

            if (companyEdit.getText() != null && !StringUtil.isBlankOrNull(companyEdit.getText().toString()))
                parameterList.add(new ParcelableNameValuePair("askbycompany", companyEdit.getText().toString().trim()));
        }

        QuestionRequestObject questionRequestObject = new QuestionRequestObject(parameterList, false);
        AsyncInputOperations addQuestionInputOperations = new AsyncInputOperations(10001, questionRequestObject);
        Bundle args = new Bundle();
        args.putParcelable("addQuestionRequestObject", addQuestionInputOperations);


        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // The first send uses initLoader. Later sends use restartLoader, because initLoader on an
        // existing id would keep the old loader and ignore the new arguments.
        Loader addQuestionLoader = loaderManager.<Object>getLoader(10001);
        if (addQuestionLoader == null) {
            loaderManager.initLoader(10001, args, this).forceLoad();
        } else {
            loaderManager.restartLoader(10001, args, this).forceLoad();
        }
    }

    /**
     * When not logged in, shows the editable name/company form and picks required or optional
     * labels. When logged in, shows the registrant detail card instead. For example, when not
     * logged in and anonymous is turned on, the labels become the optional texts and
     * attendeeFieldsShown becomes false, so no validation runs and the typed values are not sent.
     */
    private void updateInputVisibility() {


        if (!loggedIn) {//not Logged in
            detailLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);
            if (!anonymous) {//Anonymous NO

                nameLabel.setText(AppPrefs.getRawString(Constants.placeholderName));
                companyLabel.setText(AppPrefs.getRawString(Constants.placeholderCompany));
                attendeeFieldsShown = true;

            } else {//user is anonymous

                nameLabel.setText(AppPrefs.getRawString(Constants.labelNameOptional));
                companyLabel.setText(AppPrefs.getRawString(Constants.labelCompanyOptional));
                attendeeFieldsShown = false;
            }
        } else {//logged in

            detailLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
        }
        // The anonymous row is visible only when the "anonymous" argument was true.
        if (!anonymousByDefault) {
            anonymousLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds a new dialog on every call, listing the current speakers. Each divider is a 2x2
     * rectangle in the "cellSeparator" color.
     */
    private void showSpeakerDialog() {

        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(AppPrefs.getRawString(Constants.actionSelectSpeaker));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(root);
        speakerDialog.setCancelable(true);
        RecyclerView speakersRV = (RecyclerView) speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        speakersRV.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(speakersRV.getContext(),
                layoutManager.getOrientation());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setSize(2, 2);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(AppPrefs.getInt("cellSeparator"));
        dividerItemDecoration.setDrawable(gradientDrawable);
        speakersRV.addItemDecoration(dividerItemDecoration);
        SpeakerAdapter speakerAdapter = new SpeakerAdapter(speakers);
        speakersRV.setAdapter(speakerAdapter);
        speakerDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9000 is what onOptionsItemSelected matches. SHOW_AS_ACTION_ALWAYS keeps the send
        // action in the toolbar.
        MenuItem menuItem = menu.add(0, 9000, 0, AppPrefs.getRawString(Constants.actionSend));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView13 = inflater.inflate(R.layout.fragment_add_question, null, false);

        // Arguments are required here because the bundle is dereferenced directly. A missing
        // "anonymous" key reads as false.
        Bundle bundle = getArguments();
        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        anonymousByDefault = bundle.getBoolean("anonymous");
        loggedIn = LoginManager.isLoggedIn(getActivity());

        // bindViews must run before loadSpeakers, because loadSpeakers and updateInputVisibility
        // use the bound views and loggedIn.
        bindViews(rootView13);
        loadSpeakers();
        return rootView13;
    }

    @Override
    public void onDestroyView() {
        // Drops the view references. A null rootView13 is the signal onLoadFinished uses to ignore
        // late loader results.
        super.onDestroyView();
        questionText = null;
        nameEdit = null;
        companyEdit = null;
        anonymousCheck = null;
        arrowDown = null;
        inputLayout = null;
        detailLayout = null;
        speakersLayout = null;
        anonymousLayout = null;
        nameLabel=null;
        companyLabel=null;
        speakerNameText=null;
        questionerNameText=null;
        speakerDialog = null;
        rootView13 = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignores taps while a send is in flight.
        if (item.getItemId() == 9000 && !submitting) {

            analyticsLogged = false;

            if (NetworkState.isOnline(getActivity())) {
                String question = questionText.getText().toString().trim();

                //LoginManager not logged in fields validation
                if (attendeeFieldsShown) {
                    // Checks in this order: both fields empty, then name, then company. The first
                    // failure shows its message and stops before the question is checked.
                    if (nameEdit.getText().toString().trim().length() == 0 && companyEdit.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView13, AppPrefs.getRawString(Constants.pleaseTypeNameAndCompany), Snackbar.LENGTH_LONG).show();

                        return super.onOptionsItemSelected(item);
                    } else if (nameEdit.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView13, AppPrefs.getRawString(Constants.errorFillInName), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (companyEdit.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView13, AppPrefs.getRawString(Constants.errorFillInCompany), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }

                //Anonymous Name and Company Validation
                if (!anonymous && anonymousByDefault && inputLayout.getVisibility() == View.VISIBLE) {
                    if (nameEdit.getText().toString().trim().length() == 0 && companyEdit.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView13, AppPrefs.getRawString(Constants.pleaseTypeNameAndCompany), Snackbar.LENGTH_LONG).show();

                        return super.onOptionsItemSelected(item);
                    } else if (nameEdit.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView13, AppPrefs.getRawString(Constants.errorFillInName), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (companyEdit.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView13, AppPrefs.getRawString(Constants.errorFillInCompany), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }


                // An empty question after trimming only shows a message. Otherwise submitting is
                // set before the request starts, so repeat taps are blocked.
                if (question.length() > 0) {
                    submitting = true;
                    submitQuestion(question);
                } else {
                    Snackbar.make(rootView13, AppPrefs.getRawString(Constants.errorFillInQuestion), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // When offline, nothing is sent and only a message is shown.
                Snackbar.make(rootView13, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations addQuestionRequestObject = null;
        // Without args, a null request is handed to the loader.
        if (args != null) {
            addQuestionRequestObject = args
                    .getParcelable("addQuestionRequestObject");
        }
        return new AsyncLoader<Object>(getActivity(), new QuestionApi(getActivity()), addQuestionRequestObject);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Android N and later use the flags overload of Html.fromHtml. Older versions only have
        // the single-argument form.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ((TCActivity) getActivity()).findColouredToolbar().setTitle(Html.fromHtml(getTitle()));
        } else {
            ((TCActivity) getActivity()).findColouredToolbar().setTitle(Html.fromHtml(getTitle(), Html.FROM_HTML_MODE_LEGACY));
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:

                // Flips the flag, swaps the checkbox image and re-runs updateInputVisibility so
                // the labels and the attendeeFieldsShown flag follow the new state.
                if (!anonymous) {
                    anonymous = true;
                    anonymousCheck.setImageResource(R.drawable.checkbox_checked);
                    updateInputVisibility();
                } else {
                    anonymous = false;
                    anonymousCheck.setImageResource(R.drawable.checkbox_unchecked);
                    updateInputVisibility();
                }

                break;

            case R.id.iv_arrow_down:
                // The picker opens only when there is more than one entry. With exactly one
                // speaker, the arrow is already hidden.
                if (speakers.size() > 1) {
                    showSpeakerDialog();
                }
                break;
        }

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Results that arrive after onDestroyView are dropped, because the views are gone.
        if (rootView13 == null) {
            return;
        }
        switch (loader.getId()) {

            case 10002:
                if (data != null) {
                    // The result is copied so inserting the "to all" row does not change the
                    // loader's own list.
                    speakers = new ArrayList<>((ArrayList<DataRow>) data);
                    // No speakers hides the whole speaker row. One speaker hides the arrow and
                    // leaves that speaker selected. With three speakers, the list becomes four
                    // entries and the "to all" row at index 0 is selected and shown.
                    if (speakers.size() == 0) {
                        speakersLayout.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        arrowDown.setVisibility(View.GONE);
                    }

                    if (speakers.size() > 0) {
                        selectedSpeaker = speakers.get(0);
                        String title = StringUtil.joinWithSpace(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerNameText.setText(title);
                        if (speakers.size() > 1) {
                            DataRow allSpeakersRow = new DataRow();
                            String allSpeakers = AppPrefs.getRawString(Constants.labelToAll);
                            allSpeakersRow.values.put("name", allSpeakers);
                            speakers.add(0, allSpeakersRow);

                            selectedSpeaker = speakers.get(0);
                            speakerNameText.setText(allSpeakers);
                        }
                    }

                }
                break;

            case 10001:
                if (data != null) {
                    // Success needs status "200" and an empty error string. For example,
                    // {"status":"200"} with no error key throws after statusCode is set, leaves
                    // errorMessage empty and still counts as success. If "status" is missing,
                    // statusCode stays empty and the else branch runs.
                    JSONObject jsonObject = (JSONObject) data;
                    String statusCode = "";
                    String errorMessage = "";
                    try {

                        statusCode = jsonObject.getString("status");
                        errorMessage = jsonObject.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        AppConstants.Logger.logError("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }
                    if (statusCode.equalsIgnoreCase("200") && errorMessage.equalsIgnoreCase("")) {
                        // Closes through the handler, so the back navigation runs after this
                        // callback returns.
                        handler.sendEmptyMessage(2);
                    } else {
                        // Re-enables sending and shows the server's error text, which may be
                        // empty.
                        submitting = false;
                        Snackbar.make(rootView13, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                }
                break;
        }

    }

    /**
     * Nothing is held from the loader data, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
