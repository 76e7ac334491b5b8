/*
 * Shows an alert dialog with login and password fields; the positive button passes the entered
 * values to submit. submit rejects empty input or a missing network with an alert, hashes the
 * password and runs the back-end check on a new thread. That thread stores the entered login for
 * the check, then restores or clears the stored credentials if the check fails. It posts the
 * outcome to the main thread, where onLoginChecked either shows the incorrect-credentials alert or
 * opens the module through the hosting activity.
 */
package inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import appsettings.AppPrefs;

import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.views.DialogFactory;

import org.json.JSONException;

/**
 * Asks for login and password before a secured module (securedmodules table) opens. The
 * credentials are checked with the back end through LoginManager.checkLoginRequest; the module
 * opens only when the answer unlocks it.
 */
public class LoginDialog {

    private final Context context;
    private final Fragment callFragment;
    private final String moduleId;
    private final String title;

    public LoginDialog(Context context, Fragment callFragment, String moduleId, String title) {
        this.context = context;
        this.callFragment = callFragment;
        this.moduleId = moduleId;
        this.title = title;
    }

    public void show() {
        final EditText nameInput = new EditText(context);
        nameInput.setHint(AppPrefs.getRawString("login_placeholder_login"));
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final EditText passwordInput = new EditText(context);
        passwordInput.setHint(AppPrefs.getRawString("login_placeholder_password"));
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(nameInput);
        fields.addView(passwordInput);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(fields)
                .setPositiveButton(AppPrefs.getRawString("login_action_login"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The login is lower-cased and trimmed, so " User@Mail " becomes
                        // "user@mail"; the password is kept exactly as typed.
                        String login = nameInput.getText().toString().toLowerCase().trim();
                        String password = passwordInput.getText().toString();
                        // The dialog closes before the check starts; a failed check shows an alert
                        // instead of reopening it.
                        dialog.dismiss();
                        submit(login, password);
                    }
                })
                .setNegativeButton(AppPrefs.getRawString("general_alert_button_cancel"), null)
                .show();
    }

    private void submit(final String login, final String password) {
        // The password is not trimmed, so a password of spaces passes this test.
        if (login.isEmpty() || password.isEmpty()) {
            DialogFactory.showAlert(context, false, "", AppPrefs.getRawString("login_alert_message_incorrect_credentials"));
            return;
        }
        if (!NetworkState.isNetworkConnected()) {
            DialogFactory.showAlert(context, false, "", AppPrefs.getRawString("general_alert_message_please_check_your_connection"));
            return;
        }

        final Context appContext = context.getApplicationContext();
        // Hashed on the calling thread before the worker starts; only the hash is stored and sent.
        final String passwordHash = LoginManager.computeSignature(appContext, password);
        final Handler uiHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // checkLoginRequest signs with the stored credentials: store the entered ones and
                // put the previous ones back when the back end refuses them
                String previousLogin = LoginManager.getLogin(appContext);
                // Both previous values are read before saveLogin overwrites them, so they can be
                // put back below.
                String previousHash = LoginManager.getPasswordHash(appContext);
                LoginManager.saveLogin(appContext, login, passwordHash, false, false);

                boolean loginOk = false;
                try {
                    // A null result or a JSONException leaves loginOk false and takes the restore
                    // path.
                    String result = LoginManager.checkLoginRequest(appContext, login, passwordHash);
                    if (result != null) {
                        loginOk = LoginManager.handleLoginResponse(appContext, result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!loginOk) {
                    // Restored only when both previous values exist; otherwise the stored login is
                    // cleared, so a refused attempt never stays saved.
                    if (previousLogin != null && previousHash != null) {
                        LoginManager.saveLogin(appContext, previousLogin, previousHash, false, false);
                    } else {
                        LoginManager.clearLogin(appContext);
                    }
                }

                // Both conditions must hold: correct credentials that do not unlock this module
                // still end in the incorrect-credentials alert.
                final boolean unlocked = loginOk && !LoginManager.isModuleLocked(appContext, moduleId);
                // Dialogs and module opening must happen on the main thread, hence the post.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoginChecked(unlocked);
                    }
                });
            }
        }).start();
    }

    private void onLoginChecked(boolean unlocked) {
        if (!unlocked) {
            DialogFactory.showAlert(context, false, "", AppPrefs.getRawString("login_alert_message_incorrect_credentials"));
            return;
        }

        // The activity comes from the context, else from the calling fragment, which yields null
        // once the fragment is detached.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (callFragment != null) {
            activity = callFragment.getActivity();
        }
        // With no live activity the module is not opened and no message is shown.
        if (activity != null && !activity.isFinishing()) {
            AppInfo.openModule(activity, moduleId);
        }
    }
}
