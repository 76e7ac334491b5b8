/*
 * Declines a meeting session with an optional comment. J0 reads the session id, setupViews writes
 * the meeting owner's name into the intro, and the decline button sends the response through
 * MeetingApi. On success, the local persprog row for this session and the logged-in attendee gets
 * meetingstatus "declined", the action is tracked and the activity finishes. On error, the dialog
 * closes and the message from the error callback is shown.
 */
package app.attendees;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import appsettings.AppPrefs;

import app.database.AppDatabase;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import inbox.LoginManager;

import meeting.api.MeetingApi;

public class DeclineMeetingFragment extends BaseFragment {

    /**
     * Taken from the "id" argument. It keys the API call, the persprog update and the owner
     * lookup.
     */
    String sessionId;

    private View.OnClickListener declineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both callbacks dismiss this dialog, so it never stays open after a response.
            progressDialog.show();
            MeetingApi.MeetingCallback callback = new MeetingApi.MeetingCallback() {
                @Override
                public void onSuccess() {
                    ContentValues cv = new ContentValues();
                    cv.put("meetingstatus", "declined");
                    // The WHERE clause is built by concatenation, so both values go through
                    // sqlValue. A null attendee id becomes "attendeeid = NULL", which matches no
                    // row in SQL, and nothing is updated.
                    AppDatabase.updateWhere("persprog",cv,"sessionid = "+sqlValue(sessionId)+" AND attendeeid = "+ sqlValue(LoginManager.getAttendeeId(getContext())));

                    AnalyticsTracker.instance.trackAction("declinemeeting", "session", sessionId);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    getActivity().finish();
                }

                @Override
                public void onError(String mess) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    DialogFactory.showAlert(getActivity(), false, "", mess);
                }
            };
            // The comment is read from edComment at the moment of the click, so an empty field
            // sends an empty string.
            MeetingApi.respondToMeetingWithMessage(getActivity(), callback, sessionId, false, ((EditText) getView().findViewById(R.id.edComment)).getText().toString());
        }
    };

    /**
     * Quotes text as an SQL literal, for example O'Brien becomes 'O''Brien'. null becomes the bare
     * keyword NULL.
     */
    private static String sqlValue(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    private void setupViews() {
        ViewTextHelper.setTextByIdAsHint(rootView, R.id.edComment, "meetingrequest_placeholder_add_comment");
        TextView decline = (TextView) rootView.findViewById(R.id.decline);
        decline.setOnClickListener(declineListener);
        ViewTextHelper.setTextHtml(decline, "inbox_action_decline");
        TextView contact = (TextView) rootView.findViewById(R.id.declinemeetingintro);
        // Finds the persprog row with the owner role for this session, then looks up that owner's
        // attendees row to get the name shown in the intro.
        DataRow row = AppDatabase.getRowWhere("persprog","meetingrole = 'owner' AND sessionid",sessionId);
        DataRow  attendeeRow= AppDatabase.getRowWhere("attendees","id",row.getHtml("attendeeid"));
        // Inserts a space only when both parts are non-blank: "Ann" with an empty last name gives
        // "Ann". When both are blank, the intro line is hidden.
        StringBuilder contactName  =new StringBuilder() ;
        String firstName  =  attendeeRow.getHtmlOrDefault("firstname","");
        String lastName  =  attendeeRow.getHtmlOrDefault("name","");
        if(!StringUtil.isBlankOrNull(firstName)){
            contactName.append(firstName);
        }
        if(!StringUtil.isBlankOrNull(lastName)) {
            if (!StringUtil.isBlankOrNull(contactName.toString())) {
                contactName.append(" ");
            }
            contactName.append(lastName);
        }
        if(StringUtil.isBlankOrNull(contactName.toString())){
            contact.setVisibility(View.GONE);
        }else {
            contact.setText(String.format(AppPrefs.getRawString("meetingrequest_label_why_decline_android"), contactName.toString()));
        }
        ViewTextHelper.setTextHtml(decline, "inbox_action_decline");

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sessionId  =getArguments().getString("id");
        setupViews();
        Analytics.trackScreen(this, (String) null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the list fragments, no reuse flag is set, so J0 runs setupViews again on a reused
        // view.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.declinemeeting, container, false);
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }


}
