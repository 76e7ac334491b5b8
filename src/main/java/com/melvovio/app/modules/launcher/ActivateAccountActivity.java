/*
 * Builds an e-mail form in code. On submit it asks the back end for either a password recovery
 * mail or an account registration mail for the event, chosen by the passwordRecovery extra. On
 * success, or when the user taps the login button, the same event id and recovery flag go to the
 * Login screen and this activity finishes.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.views.DialogFactory;

import appsettings.AppPrefs;

import org.json.JSONObject;

/**
 * Account activation / password recovery for an event: the user enters an e-mail address and the
 * back end sends the activation or recovery mail. The login screen follows.
 */
public class ActivateAccountActivity extends TCActivity {
    /**
     * onCreate reads back eventid and passwordRecovery; a missing passwordRecovery counts as
     * false.
     */
    public static Intent createIntent(Context context, String eventId, boolean homeButton, boolean passwordRecovery, boolean fromContainer) {
        Intent intent = new Intent(context, ActivateAccountActivity.class);
        intent.putExtra("eventid", eventId);
        intent.putExtra("homebutton", homeButton);
        intent.putExtra("passwordRecovery", passwordRecovery);
        intent.putExtra("fromContainer", fromContainer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String eventId = getIntent().getStringExtra("eventid");
        final boolean recovery = getIntent().getBooleanExtra("passwordRecovery", false);

        // Vertical layout: the e-mail field, then the submit button, then the login button, all
        // labelled from AppPrefs strings.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(this);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(AppPrefs.getRawString("login_placeholder_login"));
        Button submit = new Button(this);
        submit.setText(AppPrefs.getRawString("login_action_login"));
        Button login = new Button(this);
        login.setText(AppPrefs.getRawString("login_title_login"));
        root.addView(email);
        root.addView(submit);
        root.addView(login);
        setContentView(root);

        // The back end mails the activation or recovery; its error shows in RequestBuilder's dialog
        submit.setOnClickListener(v -> new RequestBuilder(this, recovery ? "passwordrecovery" : "accountregistration")
                .addParam("eventid", eventId)
                .addParam("email", email.getText().toString().trim())
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void onReceivedJsonObject(JSONObject data) {
                        // Any JSON object reply counts as success and moves on to the login
                        // screen.
                        openLogin(eventId, recovery);
                    }
                })
                .executeAsync());
        // Goes to the login screen without sending a request.
        login.setOnClickListener(v -> openLogin(eventId, recovery));
    }

    private void openLogin(String eventId, boolean recovery) {
        Intent i = Login.createIntent(this);
        i.putExtra("eventid", eventId);
        i.putExtra("passwordRecovery", recovery);
        startActivity(i);
        // finish removes this screen from the back stack, so Back from Login doesn't return to the
        // form.
        finish();
    }
}
