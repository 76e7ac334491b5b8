/*
 * Shows a login screen that collects either a login and password or a single pincode, hashes the
 * secret with LoginManager.computeSignature, stores the login and opens EventSplashScreen for a
 * result. The splash result, handled in onActivityResult, either goes straight to
 * proceedToLauncher or goes through finishWithCredentials, which may first open
 * FingerprintActivity. Fingerprint login runs beside the form: once enabled, a successful scan
 * reuses the stored login and hash when the typed name matches. loginName and passwordHash are
 * filled by submit or by a scan and read later by finishWithCredentials; cancellationSignal is
 * shared by the callback and onDestroy.
 */
package com.melvovio.app.modules.launcher;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;

import appsettings.AppPrefs;
import appsettings.ControlAppearance;
import app.database.AppDatabase;
import inbox.LoginManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.EventSplashScreen;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.FingerprintActivity;
import com.melvovio.app.loopdcontainer.LoopdLoginActivity;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.LauncherNavigator;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.PubNubManager;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.util.HashMap;
import java.util.List;

public class Login extends TCActivity {
    /**
     * Request code for FingerprintActivity; onActivityResult matches it to run
     * finishWithCredentials again.
     */
    public static int fingerprintRequestCode = 458;
    ViewGroup inputContainer;
    /**
     * Fields by key: "name" and "password" in the normal form, or only "pincode" in pincode mode,
     * so lookups of the other keys return null.
     */
    HashMap<String, EditText> inputFields = new HashMap<>();
    private FingerprintManager fingerprintManager;
    private Login.FingerprintAuthCallback authCallback;
    private String loginName, passwordHash;
    private boolean fingerprintAvailable;
    private boolean fingerprintRetryPending = false;
    private CancellationSignal cancellationSignal;

    /**
     * Prefers the event already set in EventManager and falls back to the intent's "eventid"
     * extra; the result can still be null when neither is present.
     */
    private String getEventId(){
        String eventId = EventManager.getInstance().getEventId();
        if (eventId == null) {
            Intent intent = getIntent();
            if(intent != null){
                if (intent.hasExtra("eventid")) {
                    eventId = getIntent().getStringExtra("eventid");
                }
            }
        }
        return eventId;
    }

    /**
     * Returns the LoopdLoginActivity intent only when a context is given and the feature flag is
     * on; otherwise it returns an intent for this activity.
     */
    public static Intent createIntent(Context context){
        if (context != null &&
                FeatureFlags.isLoopdLoginEnabled()) {
            return new Intent(context, LoopdLoginActivity.class);
        }

        return new Intent(context, Login.class);
    }
    private void hideFingerprintContainer() {
        findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
    }

    /**
     * Runs a chain of checks that can each clear fingerprintAvailable: API level M or higher, a
     * FingerprintManager with hardware, enrolled fingerprints, a secure keyguard, the event
     * allowing touch ID, and finally a stored login for the event.
     */
    private void initFingerprint() {
        fingerprintAvailable = false;
        // Below API level M the fingerprint classes are not available, so the flag stays false and
        // nothing else is set up.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return ;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

        try {
            fingerprintAvailable = fingerprintManager != null && fingerprintManager.isHardwareDetected();
            if(fingerprintManager != null) {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    fingerprintAvailable = false;
                }
            }
            if (!keyguardManager.isKeyguardSecure()) {
                fingerprintAvailable = false;
            }
        }
        catch (SecurityException s){
            s.printStackTrace();
        }


        if(fingerprintAvailable){
            fingerprintAvailable = LoginManager.isTouchIdAllowed(getEventId());
        }
        if (fingerprintManager != null) {
            // Listening starts here, before the stored-login check below; that later check only
            // changes the flag that callers use to decide whether to show the prompt.
            if (fingerprintAvailable) {
                authCallback = new Login.FingerprintAuthCallback();
                authCallback.startListening(fingerprintManager, null);
            }
        }
        if(fingerprintAvailable){
            fingerprintAvailable = PrefsHelper.FingerprintSettings.isLoginAvailable(this, AppConstants.prefsName, getEventId());
        }
    }

    /**
     * Panning keeps the soft keyboard from resizing the layout while the fingerprint area is
     * visible. The label colour uses the button text colour; when that setting reads -1 it falls
     * back to the button background colour.
     */
    private void showFingerprintPrompt() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        final View fingerprintContainer = findViewById(R.id.fingerprint_container);
        fingerprintContainer.setVisibility(View.VISIBLE);
        ViewTextHelper.setTextHtml((TextView)findViewById(R.id.fingerprint_label), "login_label_logging_in_with_touchid");
        int color = AppPrefs.getInt("textcolorButtons");
        if(color == -1) color = AppPrefs.getInt("buttonBackgroundColor");
        ((TextView)findViewById(R.id.fingerprint_label)).setTextColor(color);
        ViewUtils.loadMultiplyTintedDrawable(this, R.drawable.touch_id, color);
    }

    /**
     * Does nothing when there is no event id; otherwise it opens account activation for that event
     * and closes this screen.
     */
    private void openActivateAccount() {
        String eventId = getEventId();
        if (!StringUtil.isBlankOrNull(eventId)) {
            startActivity(ActivateAccountActivity.createIntent(Login.this , eventId, true, true, false));
            Login.this.finish();
        }
    }

    private void openEventSplash(String login, String passhash,String eventId) {
        Intent eventSplashScreen = EventSplashScreen.createIntent(Login.this, AppConstants.prefsName,eventId,login,passhash);
        // Request code 999 sends the splash result to the EXTRA_RESULT switch in onActivityResult.
        startActivityForResult(eventSplashScreen, 999);
    }

    /**
     * Sets the current event and its language before routing. The route depends on the number of
     * launcher rows for the event: with none, nothing opens; with exactly one, that row opens if
     * it counts as a launcher; with several, a launcher intent is built. The activity finishes
     * only in the data-capture-form and multiple-launcher paths.
     */
    private void openEvent(String eventId) {
        EventManager.getInstance().setEventId(this, eventId);
        AppSettingsUtils.getLanguage(this, eventId);
        TCApplication.updateLanguage(Login.this, eventId);
        if (LauncherNavigator.showDataCaptureForm(this, eventId)) {
            finish();
        } else if(AppDatabase.countWhere("launchers", "eventid", eventId) > 0){
            List<DataRow> launchers = AppDatabase.queryWhere("launchers", "eventid", eventId);
            if(launchers.size() == 1){
                for(DataRow launcher : launchers){
                    if(AppInfo.isLauncherRow(launcher)){
                        AppInfo.openLauncher(Login.this, launcher.getString("id"));
                    }
                }
            } else if(launchers.size() > 1){
                DataRow event = AppDatabase.getRowWhere("events", "id", eventId);
                // A missing "launcherview" value becomes an empty string before it is passed to
                // getLauncherIntent.
                String launcherIcon = event.getStringOrDefault("launcherview", "");

                Intent launcherIntent = LauncherNavigator.getLauncherIntent(this, launcherIcon, eventId);
                launcherIntent.putExtra("type", "eventid");
                launcherIntent.putExtra("typeid", eventId);

                // The up button and the event's name as title are added only when more than one
                // event is stored, so that a single-event app shows no way back.
                if (AppDatabase.countAll("events") > 1){
                    launcherIntent.putExtra(BaseFragment.showHomeAsUpKey, true);
                    launcherIntent.putExtra("title", AppDatabase.getRowWhere("events", "id", eventId).getString("name"));
                } else {
                    launcherIntent.putExtra(BaseFragment.showHomeAsUpKey, false);
                }
                startActivity(launcherIntent);
                finish();
            }
        }
    }

    /**
     * With an event id, it routes into that event. Without one, a "restart" extra ends this screen
     * with result 415; otherwise any deep link is handled and, after 500 ms, push notifications
     * are enabled if there is a non-zero attendee id and a stored registration id.
     */
    private void proceedToLauncher() {
        String eventId = getEventId();
        if (!StringUtil.isBlankOrNull(eventId)) {
            openEvent(eventId);
        } else {
            AppDatabase.getRowWhere("app", "id", AppConstants.prefsName);

            Intent data = getIntent();
            if (data.getBooleanExtra("restart", false)){
                setResult(415);
                finish();
            } else {
                LauncherNavigator.handleDeepLink(this, getIntent());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long attendeeId = LoginManager.getAttendeeIdLong(getApplicationContext());

                        if (attendeeId != 0) {
                            String registrationId = PushUtil.getStoredRegistrationId(getApplicationContext());
                            if (registrationId != null) {
                                PubNubManager.INSTANCE.enablePushNotifications(registrationId, attendeeId);
                            }
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * The result intent carries the login, the password hash and the event id, and it is set
     * before any routing so that a caller receives the credentials however this screen ends.
     */
    private void finishWithCredentials(){
        String eventId = getEventId();
        Intent data = new Intent();
        data.putExtra("login", loginName);
        data.putExtra("passhash", passwordHash);
        data.putExtra("eventId", eventId);
        setResult(RESULT_OK, data);

        if(!LoginManager.isTouchIdAllowed(eventId)){
            proceedToLauncher();
        } else if(PrefsHelper.FingerprintSettings.shouldShowPrompt(getApplicationContext())){
            // When FingerprintActivity returns, onActivityResult calls this method again, so the
            // second pass reaches proceedToLauncher once shouldShowPrompt reports false.
            startActivityForResult(new Intent(this, FingerprintActivity.class), fingerprintRequestCode);
        } else {
            proceedToLauncher();
        }
    }

    /**
     * Without a network connection it only shows an alert. Otherwise it sets timestamp to "-1" in
     * every app row and, when there is an event id, in that event's row, then stores the login and
     * hash and opens the splash screen.
     */
    public void performLogin(String login, String passhash) {
        if(!NetworkState.isNetworkConnected()){
            DialogFactory.showAlert(this, false, "",
                    AppPrefs.getRawString("general_alert_message_please_check_your_connection"));
            return ;
        }

        final String eventId = getEventId();

        ContentValues values = new ContentValues();
        values.put("timestamp", "-1");

        if(eventId == null) {
            AppDatabase.updateAll("app", values);
        } else {
            AppDatabase.updateAll("app", values);
            // Single quotes are doubled for the SQL literal; for example, event id a'b gives the
            // clause id = 'a''b'.
            AppDatabase.updateWhere("events", values, "id = '" + eventId.replace("'", "''") + "'");
        }
        // Remember the login for this event
        PrefsHelper.LoginStore.saveLogin(this, AppConstants.prefsName, getEventId(), login,passhash);
        openEventSplash(login, passhash, getEventId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 634 returns a login and a plain password that are placed into the form
        // fields; a "name" field must exist, so this only applies to the non-pincode form.
        if(requestCode == 634 && resultCode == RESULT_OK){
            String l = data.getStringExtra("login");
            String p = data.getStringExtra("password");
            inputFields.get("name").setText(l);
            inputFields.get("password").setText(p);
        }
        else if (requestCode == fingerprintRequestCode) {
            finishWithCredentials();
        }
        else if(requestCode == 999){
            if(RESULT_OK == resultCode){
                // A missing EXTRA_RESULT reads as -1, which matches no case, so nothing happens.
                int result=data.getIntExtra("EXTRA_RESULT", -1);
                switch (result){
                    case 1111: proceedToLauncher();break;
                    case 1112: finishWithCredentials(); break;
                    // splash screen reported an error message
                    case 1113: DialogFactory.showAlert(Login.this, false, "",data.getStringExtra("EXTRA_MESSAGE")); break;
                }
            }
        }
        else{
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event id is read before the layout is set, and the same value is used for
        // placeholders and the remembered login below.
        String eventId = getEventId();

        setContentView(R.layout.conference_bag_layout);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(AppPrefs.getRawString("login_title_login"));
            actionBar.setBackgroundDrawable(new ColorDrawable(AppPrefs.getInt("navbarColor")));

            final Intent data = getIntent();
            if(data.getBooleanExtra("homebutton", false)){
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        View icon = findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);
        icon.setVisibility(View.VISIBLE);
        icon.setContentDescription(AppPrefs.getRawString("general_label_image"));


        inputContainer = (ViewGroup) findViewById(R.id.container);
        // The "isPincode" extra gives a single phone-keyboard field in place of the login and
        // password fields, and submit reads the same extra to choose which fields to use.
        if(getIntent().getBooleanExtra("isPincode",false)){
            addInputField("RIZIV / BIG", "pincode", InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_DONE);
        }
        else{
            addInputField("Login", "name", InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
            addInputField("Password", "password",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    EditorInfo.IME_ACTION_DONE);

            String placeholderLogin = "";
            String placeholderPassword = "";
            // Event-specific placeholder texts come first; blank values fall back to the app-wide
            // strings under the same keys.
            if (!StringUtil.isBlankOrNull(eventId)){
                placeholderLogin = ControlAppearance.getEventValue(eventId, "login_placeholder_login");
                placeholderPassword = ControlAppearance.getEventValue(eventId, "login_placeholder_password");
            }

            if (StringUtil.isBlankOrNull(placeholderLogin)){
                placeholderLogin = AppPrefs.getRawString("login_placeholder_login");
            }

            if (StringUtil.isBlankOrNull(placeholderPassword)){
                placeholderPassword = AppPrefs.getRawString("login_placeholder_password");
            }

            inputFields.get("name").setHint(placeholderLogin);
            inputFields.get("password").setHint(placeholderPassword);

        }


        String login = PrefsHelper.LoginStore.getLogin(this, AppConstants.prefsName, eventId);

        // The containsKey check is needed because pincode mode has no "name" field to prefill.
        if (!StringUtil.isBlankOrNull(login) && inputFields.containsKey("name")) {
            inputFields.get("name").setText(login);
        }

        String intro = "";
        if (getIntent().hasExtra("eventid")){
            intro = ControlAppearance.getEventValue(getIntent().getStringExtra("eventid"), "login_label_intro");
        } else {
            intro = AppPrefs.getRawString("login_label_intro");
        }

        // A value equal to the key name itself is treated as no intro, so the intro text view
        // keeps its layout default.
        if (!StringUtil.isBlankOrNull(intro) && !"login_label_intro".equals(intro)) {
            TextView tvIntro = (TextView) findViewById(R.id.loginintro);
            tvIntro.setText(intro);
        }

        Button submit = (Button) findViewById(R.id.submit);
        submit.setBackgroundColor(AppPrefs.getInt("buttonBackgroundColor"));
        submit.setText(AppPrefs.getRawString("login_action_login").toUpperCase());
        submit.setTextColor(AppPrefs.getInt("textcolorButtons"));

        // The forgot-password link is shown only when the caller passes "passwordRecovery".
        if(getIntent().getBooleanExtra("passwordRecovery", false)){
            TextView tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
            tvForgotPassword.setText(AppPrefs.getRawString("login_label_forgot_password"));
            tvForgotPassword.setVisibility(View.VISIBLE);
            tvForgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openActivateAccount();
                }
            });
        }

        initFingerprint();
        if (fingerprintAvailable) {
            showFingerprintPrompt();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Set by onAuthenticationError after a cancellation; the flag is cleared first so that
        // fingerprint setup is retried once per cancellation, not on every resume.
        if( fingerprintRetryPending){
            fingerprintRetryPending=false;
            initFingerprint();
            if (fingerprintAvailable) {
                showFingerprintPrompt();
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the pending fingerprint authentication so that its callback does not
        // fire after the activity is gone.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * The login is lower-cased and trimmed, so "  Alice " becomes "alice". In pincode mode the
     * pincode is both the login and the hashed secret. The password emptiness check uses the
     * untrimmed text, so a password of only spaces passes while a blank login does not.
     */
    public void submit(View view) {
        String login;
        boolean passwordIsEmpty;
        if(getIntent().getBooleanExtra("isPincode",false)){
            login = inputFields.get("pincode").getText().toString().toLowerCase().trim();
            passwordIsEmpty = inputFields.get("pincode").getText().toString().isEmpty();
            passwordHash = LoginManager.computeSignature(Login.this, inputFields.get("pincode").getText().toString());
        }
        else{
            login = inputFields.get("name").getText().toString().toLowerCase().trim();
            passwordHash = LoginManager.computeSignature(Login.this, inputFields.get("password").getText().toString());
            passwordIsEmpty = inputFields.get("password").getText().toString().isEmpty();
        }

        if ( !StringUtil.isBlankOrNull(login) && !passwordIsEmpty) {
            loginName = login;
            performLogin(login,passwordHash);
        } else {
            DialogFactory.showAlert(this, false, "",
                    AppPrefs.getRawString("login_alert_message_incorrect_credentials"));
        }
    }

    /**
     * Fields appear in the container in the order of the calls; a repeated key replaces the map
     * entry, but the earlier view stays in the container.
     */
    public void addInputField(String hint, String key, int inputType, int imeOptions) {
        EditText field = new HintEditText(this, hint);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        inputContainer.addView(field);
        inputFields.put(key, field);
    }

    private class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        public void startListening(FingerprintManager fpManager, FingerprintManager.CryptoObject cryptoObject) {
            // Each call creates a new signal and overwrites the shared field, so onDestroy cancels
            // only the most recent authentication.
            cancellationSignal = new CancellationSignal();
            try {
                fpManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            }
            catch (SecurityException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            AppConstants.Logger.log("Login", "Finger print : " + errMsgId + " : " + errString.toString());
            // Only error code 5 is handled: it hides the fingerprint area and marks a retry for
            // the next onResume. Other errors are only logged.
            final int FINGERPRINT_ERROR_CANCELED = 5;
            if(errMsgId == FINGERPRINT_ERROR_CANCELED){

                fingerprintAvailable=false;

                // set up fingerprint again on the next resume
                fingerprintRetryPending=true;
                hideFingerprintContainer();
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

            // The stored login and hash for the event replace any values set by submit, and
            // performLogin is then called with them.
            loginName = PrefsHelper.LoginStore.getLogin(Login.this, AppConstants.prefsName, getEventId());
            passwordHash = PrefsHelper.LoginStore.getPasshash(Login.this, AppConstants.prefsName, getEventId());

            String login = inputFields.get("name").getText().toString().toLowerCase().trim();
            String error = AppPrefs.getRawString("login_alert_message_incorrect_credentials");
            if (login != null) {
                // The typed name must match the stored login, ignoring case; on a mismatch a toast
                // is shown and listening restarts for another scan.
                if (!login.equalsIgnoreCase(loginName)) {
                    Toast.makeText(Login.this, error, Toast.LENGTH_SHORT).show();
                    if (fingerprintManager != null) {
                        startListening(fingerprintManager, null);
                    }
                } else { performLogin(loginName, passwordHash); }
            } else { Toast.makeText(Login.this, error, Toast.LENGTH_SHORT).show(); }
        }
    }

    private class HintEditText extends AppCompatEditText {
        public HintEditText(Context context, String hintText) {
            super(context);
            setHint(hintText);
            // Each field fills the width, wraps its height and has a 10 dp bottom margin to
            // separate it from the next field.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, MiscUtils.dpToPx(10.0F, Login.this));
            setLayoutParams(params);
        }
    }
}
