/*
 * Builds a form for requesting a one-to-one meeting during an event, covering title, message,
 * location, start and end time, and invitees. onActivityCreated sets up the views once, and the
 * options-menu action runs submitRequest. submitRequest validates the form, shows a blocking
 * progress dialog and passes the values with requestCallback to MeetingApi.createMeeting. On
 * success the callback shows a toast and reloads the agenda through AgendaManager, leaving the
 * screen when that reports "complete"; on error it shows the message. Start and end times live in
 * two Calendar fields that DateSetListener and TimeSetListener fill in turn, and the invitee list
 * comes back from a picker screen through onActivityResult.
 */
package app.attendees;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;
import meeting.api.MeetingApi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import io.reactivex.schedulers.Schedulers;

public class AddMeetingRequestFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Add a request for 1to1 meeting
     *
     */
    public AddMeetingRequestFragment() {
        // Required empty public constructor
    }

    /**
     * Read from the "eventid" argument; passed to the API call and the invitees picker, and used
     * to look up the time zone abbreviation shown next to the times.
     */
    String eventId;
    /**
     * Created in onCreateOptionsMenu and dereferenced by both callbacks; it stays disabled while a
     * submission is checked or in flight and is re-enabled on every failure path and on success.
     */
    private MenuItem submitItem;
    /**
     * Both calendars start at the moment the fragment is built, and the pickers change only date,
     * hour and minute, so seconds and milliseconds keep that moment's values; endCalendar is
     * created second, so untouched times pass the end-before-start check.
     */
    Calendar startCalendar = Calendar.getInstance();
    Calendar endCalendar = Calendar.getInstance();
    /**
     * Format of the times sent to MeetingApi; the English locale keeps the digits ASCII whatever
     * the device language.
     */
    private SimpleDateFormat dateFormat;

    private EditText titleField;
    private EditText messageField;
    private EditText locationField;
    TextView startTimeView;
    TextView endTimeView;
    private TextView inviteesCountView;
    /**
     * Comma-separated list as returned by the invitees picker, or the single "attendeeid"
     * argument; empty means nobody is chosen, which submitRequest rejects.
     */
    private String invitees = "";

    /**
     * Created anew for each submission and dismissed by whichever callback path finishes first;
     * every dismissal checks isShowing, so repeats do nothing.
     */
    private ProgressDialog progressDialog7;

    private MeetingApi.MeetingCallback requestCallback = new MeetingApi.MeetingCallback() {

        // Handles the AgendaManager result, cast to String: blank text does nothing, "complete" in
        // any case leaves the screen through a back press, and any other text is shown as an
        // alert.
        private void onSubmitResult(Object response) {
            if (progressDialog7 != null && progressDialog7.isShowing())
                progressDialog7.dismiss();

            String errorMessage = (String) response;
            if (!StringUtil.isBlankOrNull(errorMessage)) {
                if (errorMessage.equalsIgnoreCase("complete")) {
                    Activity activity = getActivity();
                    if (activity != null)
                        activity.onBackPressed();
                } else {
                    DialogFactory.showAlert(getActivity(), false, "", errorMessage);
                }
            }
        }

        // The value is ignored; used in doOnSuccess so the dialog is closed before onSubmitResult
        // runs.
        private void dismissProgress(Object response) {
            if (progressDialog7 != null && progressDialog7.isShowing())
                progressDialog7.dismiss();
        }

        @Override
        public void onSuccess() {
            submitItem.setEnabled(true);
            // The application context does not depend on the fragment still being attached when
            // the toast is shown.
            Context context = TCApplication.getInstance().getApplicationContext();
            Toast.makeText(context, AppPrefs.getRawString("meetingrequest_alert_message_request_send"), Toast.LENGTH_SHORT).show();
            // The agenda reload runs on the io scheduler and its result is observed on the main
            // thread, because the handlers touch dialogs and the activity.
            new AgendaManager(getActivity()).asTask(getActivity())
                    .subscribeOn(Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSuccess(this::dismissProgress)
                    .subscribe(this::onSubmitResult);

            // Closes the dialog right away, without waiting for the agenda reload; the later
            // dismissDialog call then finds it no longer showing.
            if (progressDialog7 != null && progressDialog7.isShowing())
                progressDialog7.dismiss();

        }

        @Override
        public void onError(String value) {
            submitItem.setEnabled(true);
            if (progressDialog7 != null && progressDialog7.isShowing())
                progressDialog7.dismiss();
            // The server's message becomes the alert body, with an empty title.
            DialogFactory.showAlert(getActivity(),false,"",value);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tracked on every call, including when the retained view is reused.
        Analytics.trackScreen(this, Analytics.buildScreenName("95", "detail", null));

        // A reused view already holds its listeners, texts and field values from the first pass,
        // so repeating the setup would reset what the user entered and the chosen invitees.
        if (viewReused) {
            return;
        }

        eventId = getArguments().getString("eventid");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        titleField = (EditText) getView().findViewById(R.id.title);
        messageField = (EditText) getView().findViewById(R.id.message);
        locationField = (EditText)getView().findViewById(R.id.location);

        startTimeView = (TextView) getView().findViewById(R.id.starttime);
        endTimeView = (TextView) getView().findViewById(R.id.endtime);
        inviteesCountView = (TextView) getView().findViewById(R.id.inviteescount);


        // An optional "attendeeid" argument preselects that attendee as the only invitee, so the
        // count reads 1.
        String attendeeId = getArguments().getString("attendeeid");
        if (attendeeId != null){
            invitees = attendeeId;
            inviteesCountView.setText("1");
        }

        // Hints and labels come from AppPrefs string keys, not from the layout.
        ViewTextHelper.setEditHint(titleField, "meetingrequest_label_title");
        ViewTextHelper.setEditHint(messageField, "meetingrequest_label_message");
        ViewTextHelper.setEditHint(locationField, "meetingrequest_label_location");
        ViewTextHelper.setTextById(rootView, R.id.starttxt, "meetingrequest_label_starts");
        ViewTextHelper.setTextById(rootView, R.id.endtxt, "meetingrequest_label_ends");
        ViewTextHelper.setTextById(rootView, R.id.invitieestxt, "meetingrequest_label_invitees");


        getView().findViewById(R.id.start).setOnClickListener(this);
        getView().findViewById(R.id.end).setOnClickListener(this);
        getView().findViewById(R.id.invitees).setOnClickListener(this);
        getView().findViewById(R.id.start).setBackgroundDrawable(ViewUtils.getDefaultBackground());
        getView().findViewById(R.id.end).setBackgroundDrawable(ViewUtils.getDefaultBackground());
        getView().findViewById(R.id.invitees).setBackgroundDrawable(ViewUtils.getDefaultBackground());

        // Both time views first show the current time plus the event's zone abbreviation; this
        // text is built separately from the two Calendar fields.
        startTimeView.setText(StringUtil.joinWithSpace(DateFormatter.formatDateTimeLocalized(getActivity(), new Date()),
                DateUtils3.getZoneAbbreviation(eventId)));
        endTimeView.setText(StringUtil.joinWithSpace(DateFormatter.formatDateTimeLocalized(getActivity(), new Date()),
                DateUtils3.getZoneAbbreviation(eventId)));

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 17887 matches the request code used in openInviteesPicker; only OK results replace the
        // list. The count is the number of comma parts, e.g. "12,40,7" gives 3, and an empty
        // string gives 0.
        if(requestCode == 17887 && resultCode == Activity.RESULT_OK){
            invitees = data.getStringExtra("invitees");
            inviteesCountView.setText(TextUtils.split(invitees, ",").length+"");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked and the submit action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 18987 is the one onOptionsItemSelected checks for.
        submitItem = menu.add(0, 18987, 0, AppPrefs.getRawString("meetingrequest_action_add"));
        submitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view destruction. A view may have only one parent, so it is
        // detached from the old container before being returned again, and viewReused tells
        // onActivityCreated to skip setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_meeting_request, container,
                    false);
        } else {
            // do not inflate the layout again.
            // recycle the existing root view.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submits, and still hands the item to the superclass afterwards.
        if (item.getItemId() == 18987) {
            submitRequest();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.invitees:{
                openInviteesPicker();
                return;
            }
            case R.id.end:
            case R.id.start:{
                // Closes the soft keyboard left open by the text fields before the date dialog
                // appears; the chosen row's id decides which calendar is edited.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                showDatePicker(v.getId());
                break;
            }
        }
    }

    private void submitRequest() {
        // Disabled first so repeated taps cannot send duplicate requests; each early return below
        // re-enables it.
        this.submitItem.setEnabled(false);
        // Title, location and invitees are required and the message is optional; lengths are raw,
        // so whitespace-only text counts as filled.
        if(titleField.getText().length() == 0 || invitees.length() == 0 || locationField.getText().length() == 0){
            Context context = getActivity();
            Toast.makeText(context, AppPrefs.getRawString("meetingrequest_alert_message_complete_form"), Toast.LENGTH_SHORT).show();
            this.submitItem.setEnabled(true);
            return;
        }

        // Equal start and end times are accepted; only an end strictly before the start is
        // rejected.
        if(endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
            Toast.makeText(getContext(), AppPrefs.getRawString("meetingrequest_error_endtime_greater_than_starttime"), Toast.LENGTH_SHORT).show();
            this.submitItem.setEnabled(true);
            return;
        }
        // Not cancelable, so the form cannot be used until a callback dismisses it.
        progressDialog7 = new ProgressDialog(getActivity());
        progressDialog7.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
        progressDialog7.setCancelable(false);
        progressDialog7.show();

        // SimpleDateFormat uses the device's default time zone; only the location is trimmed,
        // while title and message are sent as typed.
        MeetingApi.createMeeting(getActivity(), requestCallback, eventId, titleField.getText().toString(), messageField.getText().toString(),
                dateFormat.format(startCalendar.getTime()), dateFormat.format(endCalendar.getTime()), locationField.getText().toString().trim(),
                invitees);

        // Set as soon as the request starts, before any response, so the caller is told to refresh
        // the agenda even if creation fails.
        setAgendaRefreshResult(true);

    }

    /**
     * The current selection and event id go to the invitees screen; its answer returns through
     * onActivityResult under request code 17887.
     */
    private void openInviteesPicker() {
        Intent intent = new Intent();
        intent.putExtra("invitees", invitees);
        intent.putExtra("eventid", eventId);
        NavigationUtils.startForResult(getActivity(), intent,
                NavigationUtils.INVITEES_SCREEN, AppPrefs.getRawString("meetingrequest_label_invitees"),
                17887);
    }

    /**
     * Reports result code 6989 with the refresh flag both on the activity and through
     * BaseFragment's forwardResult.
     */
    private void setAgendaRefreshResult(boolean refreshAgenda) {
        Intent intent = new Intent();
        intent.putExtra("AGENDA_KEY_REFRESH_DATA", refreshAgenda);
        getActivity().setResult(6989, intent);
        forwardResult(6989, intent);
    }


    /**
     * The dialog opens on the selected calendar's current date; DateSetListener keeps the view id
     * so the later time picker edits the same calendar.
     */
    private void showDatePicker(int id) {
        Calendar cal = (id == R.id.start) ? startCalendar : null;
        cal = (id == R.id.end) ? endCalendar : cal;
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DateSetListener(this, id),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
}
