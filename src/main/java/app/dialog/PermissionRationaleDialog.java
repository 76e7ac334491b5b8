/*
 * Shows an email entry dialog, prefilled with the email stored by LoginManager. OK checks the
 * input: a valid email is saved, the dialog closes, notes are pushed and the SubmitListener is
 * told. An invalid email leaves the dialog open and shows a toast. Cancel closes it and, when a
 * confirmation message key was given, shows a yes/no dialog whose No button reopens this same
 * dialog. Every visible text, including that message, is a key looked up through
 * AppPrefs.getRawString.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import appsettings.AppPrefs;
import com.melvovio.app.utils.HashUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import app.notes.NoteSync;
import inbox.LoginManager;

public class PermissionRationaleDialog extends InfoDialog implements InfoDialog.PositiveListener, InfoDialog.NegativeListener {
        private SubmitListener listener;
        private String message;
        /**
         * The message is a key for the cancel confirmation text; null or blank turns the
         * confirmation off.
         */
        public PermissionRationaleDialog(final Context context, SubmitListener listener, String message) {
            super(context, true);
            // The title bar is dropped in the constructor, so the request comes before any content
            // is set, as Android requires.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.listener = listener;
            this.message = message;
        }
        /**
         * Set in onCreate from LoginManager; when it is null the input stays empty.
         */
        private String savedEmail;
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            setTitleText(AppPrefs.getRawString("general_dialog_title_enter_email"));
            setInputHint(AppPrefs.getRawString("general_label_email"));
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            savedEmail = LoginManager.getEmail(getContext().getApplicationContext());
            if (savedEmail != null) {
                setInputText(savedEmail);
            }
            setPositiveText(AppPrefs.getRawString("general_alert_button_ok"));
            setNegativeText(AppPrefs.getRawString("general_alert_button_cancel"));
            setPositiveListener(this);
            setNegativeListener(this);

            // All texts and listeners are set before the base onCreate runs, so they are in place
            // when it does.
            super.onCreate(savedInstanceState);
        }

    @Override
    public void onPositiveClick(View view, InfoDialog dialog) {
        if(HashUtils.isValidEmail(getInputText())) {
            // The email is saved before dismiss and the note push, so both run only after a valid
            // address is stored.
            LoginManager.saveEmail(context.getApplicationContext(), getInputText());
            dismiss();
            NoteSync.pushNotes(context);
            // The listener is optional; with null, submitting still saves and pushes notes.
            if (listener != null) listener.onSubmitted();
        } else {
            Toast.makeText(context, AppPrefs.getRawString("form_error_invalid_email"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNegativeClick(View view, InfoDialog dialog) {
        // on cancel, ask for confirmation; declining reopens this dialog
        dismiss();
        // A blank or null message key makes cancel only close the dialog.
        if(!StringUtil.isBlankOrNull(message)){
            InfoDialog.NegativeListener negativeListener = new InfoDialog.NegativeListener() {
                @Override
                public void onNegativeClick(View view, InfoDialog dialog) {
                    dialog.dismiss();
                    PermissionRationaleDialog.this.show();
                }
            };
            // The title is empty and Yes has no listener; only No has the reopening listener
            // above.
            DialogFactory.showDialog(context, false, "", AppPrefs.getRawString(message), AppPrefs.getRawString("general_alert_button_yes"), AppPrefs.getRawString("general_alert_button_no"), null, negativeListener);
        }

    }

    /**
     * Called only after a valid email has been saved and the dialog dismissed.
     */
    public interface SubmitListener {
            void onSubmitted();
        }

}
