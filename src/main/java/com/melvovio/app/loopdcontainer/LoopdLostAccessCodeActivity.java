/*
 * Lets a user request their lost access code by email. After the address passes a format check, a
 * background task posts it to each of six server base URLs in turn and reduces the replies to one
 * status code. While the task runs, the button spins and the window ignores touches; completion or
 * cancellation restores input. The status code picks which alert is shown, and only a success
 * alert closes the screen on OK.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.AventriEventsActivity;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoopdLostAccessCodeActivity extends AventriEventsActivity implements BackgroundTaskUtil.TaskCallback {
    private LoopdContainerButton submitButton;
    private EditText emailInput;

    /**
     * Posts to every URL in order and records which outcomes occurred across all of them, then
     * returns by priority: 1 if any server answered 200, else 2 if any said "Parameter not set",
     * else 3 if any reported no events for the address, else -1. Example: EU replies 400 "No
     * events..." and US replies 200, giving 1. A null reply from every server, such as when
     * offline, gives -1.
     */
    private Object lookupAccessCodeStatus(String email) {
        ArrayList urls = new ArrayList();
        urls.add(this.getContext().getResources().getString(R.string.base_api_url_eu) + "accesscode/lost");
        urls.add(this.getContext().getResources().getString(R.string.base_api_url_syd) + "accesscode/lost");
        urls.add(this.getContext().getResources().getString(R.string.base_api_url_us) + "accesscode/lost");
        urls.add(this.getContext().getResources().getString(R.string.base_api_url_uat) + "accesscode/lost");
        urls.add(this.getContext().getResources().getString(R.string.base_api_url_qa) + "accesscode/lost");
        urls.add(this.getContext().getResources().getString(R.string.base_api_url_stage) + "accesscode/lost");
        int codesFound = 0;
        int parameterNotSet = 0;
        int codeNotFound = 0;

        for (String url : (ArrayList<String>) urls) {
            JSONObject response = this.requestLostAccessCode(this.getContext(), url, email);
            if (response != null) {
                String httpStatusString = response.optString("httpstatus", "");
                // httpstatus is read from the JSON body as a string, not from the HTTP response
                // itself.
                if ("200".equals(httpStatusString)) {
                    codesFound = 1;
                } else if ("400".equals(httpStatusString)) {
                    String errorMessage = response.optString("error", "");
                    if (!StringUtil.isBlankOrNull(errorMessage)) {
                        if ("Parameter not set".equals(errorMessage)) {
                            parameterNotSet = 1;
                        } else if ("No events with accesscode for this e-mail address found.".equals(errorMessage)) {
                            codeNotFound = 1;
                        }
                    }
                }
            }
        }

        if (codesFound != 0) {
            return Integer.valueOf(1);
        } else if (parameterNotSet != 0) {
            return Integer.valueOf(2);
        } else {
            return codeNotFound != 0 ? Integer.valueOf(3) : Integer.valueOf(-1);
        }
    }

    /**
     * Returns null when offline (no request is made), when the reply is blank, or when it is not
     * valid JSON; parse errors are logged and swallowed.
     */
    private JSONObject requestLostAccessCode(Context context, String url, String email) {
        JSONObject responseJSONObject = null;
        List params = new ArrayList();
        params.add(new BasicNameValuePair("email", email));
        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated(url, params, context);
        }

        AppConstants.Logger.log("Lost Access Code", "Lost Access code response : " + response);

        try {
            if (!StringUtil.isBlankOrNull(response)) {
                responseJSONObject = new JSONObject(response);
            }
        } catch (Exception e) {
            AppConstants.Logger.log("Lost Access Code", "Error while getting lost access code response : " + e.getMessage());
        }

        return responseJSONObject;
    }

    /**
     * The dialog is non-cancelable with an empty title; finishActivity closes this screen once OK
     * is pressed.
     */
    private void showAlert(String message, final boolean finishActivity) {
        InfoDialog.PositiveListener okPositiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View container, InfoDialog dialog) {
                dialog.dismiss();
                if (finishActivity) {
                    LoopdLostAccessCodeActivity.this.finish();
                }

            }
        };
        DialogFactory.showDialogWithConfirm(this, false, "", message, AppPrefs.getRawString("general_alert_button_ok"), okPositiveListener);
    }

    private void requestAccessCode() {
        String email = this.emailInput.getText().toString();
        // Blank input or input not matching Patterns.EMAIL_ADDRESS only shows a toast; no task is
        // started.
        if (!StringUtil.isBlankOrNull(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            BackgroundTaskUtil.executeWithLifecycle(this, this, "Lost Access Code", email);
        } else {
            Toast.makeText(this.getApplicationContext(), AppPrefs.getRawString("general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public Object doTask(String tag, Object input) {
        return this.lookupAccessCodeStatus((String)input);
    }

    @Override
    public Context getContext() {
        // The application context supplies the resource strings and the context for the server
        // calls.
        return this.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_loopd_lost_access_code);
        this.setupViews();
    }

    @Override
    public void onTaskCancelled(String tag, Object input) {
        // Undoes onTaskPreExecute so the form is usable again after cancellation.
        if (this.submitButton != null) {
            this.submitButton.stopSpinner();
        }

        this.emailInput.setEnabled(true);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onTaskComplete(String tag, Object result) {
        if (this.submitButton != null) {
            this.submitButton.stopSpinner();
        }

        this.emailInput.setEnabled(true);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // A result that is not an Integer restores the form but shows no alert; -1 and any other
        // value show the connection message.
        if (result instanceof Integer) {
            switch(((Integer)result).intValue()) {
                case 1:
                    this.showAlert(AppPrefs.getRawString("lostcode_label_email_sent"), true);
                    break;
                case 2:
                    this.showAlert(AppPrefs.getRawString("general_alert_message_provide_valid_email"), false);
                    break;
                case 3:
                    this.showAlert(AppPrefs.getRawString("lostcode_label_not_found"), false);
                    break;
                default:
                    this.showAlert(AppPrefs.getRawString("general_alert_message_please_check_your_connection"), false);
            }
        }

    }

    @Override
    public void onTaskPreExecute(String tag) {
        if (this.submitButton != null) {
            this.submitButton.startSpinner();
        }

        this.emailInput.setEnabled(false);
        // FLAG_NOT_TOUCHABLE blocks all touches on the window until the task completes or is
        // cancelled.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Sets the label, hint and button text from the app's string keys, then wires the button to
     * validate and submit the email.
     */
    public void setupViews() {
        TextView labelTextView = (TextView)this.findViewById(R.id.access_code_lost_label);
        ViewTextHelper.setTextHtml(labelTextView, "lostcode_label_lost_access_code");
        EditText emailEditText = (EditText)this.findViewById(R.id.access_code_lost_email_input);
        ViewTextHelper.setEditHint(emailEditText, "lostcode_placeholder_email");
        LoopdContainerButton submitLoopdContainerButton = (LoopdContainerButton)this.findViewById(R.id.access_code_lost_submit_button);
        ViewTextHelper.setButtonText(submitLoopdContainerButton, "lostcode_action_sendmail");
        this.emailInput = (EditText)this.findViewById(R.id.access_code_lost_email_input);
        this.submitButton = (LoopdContainerButton)this.findViewById(R.id.access_code_lost_submit_button);
        this.submitButton.setContentDescription(AppPrefs.getRawString("lostcode_action_sendmail"));
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoopdLostAccessCodeActivity.this.requestAccessCode();
            }
        });
    }

}
