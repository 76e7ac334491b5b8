/*
 * Loads one form, chosen by launcher id or by linked object id, on a BackgroundTaskUtil task. It
 * then reads the form's screens from the local database and shows each one as a FormScreenFragment
 * in the fl_form_screen container, moving between them with next and previous buttons. When the
 * user leaves a screen, answers from its FormFieldViews are gathered into answersByScreen, keyed
 * by screen index, and sticky values into stickyValues. An option jump on a field can change which
 * screen comes next. On submit, answersByScreen goes to the server through the TASK_ID_SUBMIT task
 * when online, or is saved locally on a thread when offline. The form and screens fields are set
 * only after the load task completes, so navigation and submission depend on that load having
 * finished.
 */
package app.form;

import com.melvovio.app.utils.AppConstants;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import inbox.LoginManager;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.TaskCallback {
    /**
     * Form row from the load task, assigned in onFormDetailsLoaded only after the
     * already-submitted and login checks pass; it stays null until then, yet submitFormTask,
     * submitForm and showAnonymousOption read it.
     */
    private DataRow form;
    /**
     * Screens of the form sorted by order_value descending; currentIndex indexes into this list.
     */
    private List<DataRow> screens;
    /**
     * Position of the shown screen in screens and the key used in answersByScreen;
     * setCurrentIndexById may leave it one below the jump target until showNextScreen increments
     * it.
     */
    private int currentIndex = 0;

    private String launcherId;
    private String linkedObjectId;
    private String submissionConfirmationText;

    private TextView indicatorText;
    private Button nextButton, prevButton, submitButton;
    /**
     * One JSON array of answer objects per screen index; written by collectScreenData and
     * updateScreenAnswers, and passed whole as the submit task argument.
     */
    private HashMap<Integer, JSONArray> answersByScreen = new HashMap<>();
    /**
     * Sticky values keyed by field id, persisted after a successful or offline submission.
     */
    private HashMap<String, String> stickyValues = new HashMap<>();


    // True when option jumps make the number of screens unpredictable
    private boolean hasScreenFlow = false;


    private View anonymousLayout,anonymousSeparator;
    /**
     * Becomes "1" while the anonymous checkbox is selected; with "0" and no logged-in user,
     * submitForm starts login instead of submitting.
     */
    private String anonymousFlag = "0";
    /**
     * Set when the form was already filled in but the launcher view is "slidein"; it then blocks
     * next and submit, while previous still works.
     */
    private boolean alreadySubmitted = false;

    /**
     * Copies only the JSONObject entries of the array in order, skipping any other entries; used
     * by updateScreenAnswers when JSONArray.remove is not available.
     */
    private List<JSONObject> toJsonObjectList(JSONArray array) {
        int len = array.length();
        List<JSONObject> list = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Bundle check
        if (getArguments() == null) {
            NavigationUtils.goBack(this);
            return;
        }

        // Param Validation
        launcherId = getArguments().getString("launcherid", "");
        linkedObjectId = getArguments().getString("linkedObjectId", "");
        if (StringUtil.isBlankOrNull(launcherId) && StringUtil.isBlankOrNull(linkedObjectId)) {
            AppConstants.Logger.error("Form UI", "LauncherId & LinkedObjectId not found");
            NavigationUtils.goBack(this);
            return;
        }

        if (StringUtil.isBlankOrNull(launcherId)) {
            AnalyticsTracker.instance.trackPageView("linkedobject", linkedObjectId);
        } else {
            AnalyticsTracker.instance.trackPageView("launcher", launcherId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
        if(current == null) return;
        if(current instanceof FormScreenFragment) {
            current.onRequestPermissionsResult(requestCode, permissions,grantResults);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (StringUtil.isBlankOrNull(launcherId)) {
            Analytics.trackScreen(this, Analytics.buildScreenName("44", "detail", linkedObjectId));
        } else {
            Analytics.trackScreen(this, Analytics.buildScreenName("44", "detail", launcherId));
        }
        return inflater.inflate(R.layout.layout_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // UI Initialisation
        indicatorText = (TextView) view.findViewById(R.id.tv_indicator);
        indicatorText.setTextColor(AppPrefs.getInt("textcolor"));
        nextButton = (Button) view.findViewById(R.id.bt_next);
        prevButton = (Button) view.findViewById(R.id.bt_prev);
        submitButton = (Button) view.findViewById(R.id.bt_submit);

        anonymousLayout = view.findViewById(R.id.ll_post_anonymous);
        anonymousSeparator = view.findViewById(R.id.view_anonymous_separator);
        TextView tvLabel=(TextView)view.findViewById(R.id.tv_check_box_value);
        String Elabal=AppPrefs.getRawString("survey_checkbox_anonymous");
        tvLabel.setText(Elabal);

        // UI Theme Implementation
        int textColor = AppPrefs.getInt("textcolorButtons");
        int backgroundColor = AppPrefs.getInt("buttonBackgroundColor");

        nextButton.setTextColor(textColor);
        prevButton.setTextColor(textColor);
        submitButton.setTextColor(textColor);

        nextButton.setTypeface(null, Typeface.BOLD);
        prevButton.setTypeface(null, Typeface.BOLD);
        submitButton.setTypeface(null, Typeface.BOLD);

        // Changing the Color of the background color
        GradientDrawable nextButtonBackground = (GradientDrawable) nextButton.getBackground();
        nextButtonBackground.setColor(backgroundColor);
        nextButtonBackground.setCornerRadius(10f);

        GradientDrawable prevButtonBackground = (GradientDrawable) prevButton.getBackground();
        prevButtonBackground.setColor(backgroundColor);
        prevButtonBackground.setCornerRadius(10f);

        GradientDrawable submitButtonBackground = (GradientDrawable) submitButton.getBackground();
        submitButtonBackground.setColor(backgroundColor);
        submitButtonBackground.setCornerRadius(10f);

        // UI localisation
        nextButton.setText(AppPrefs.getRawString("form_action_next"));
        prevButton.setText(AppPrefs.getRawString("form_action_previous"));

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        anonymousLayout.setOnClickListener(this);

        // Loading starts only after the buttons and listeners exist, because the completion path
        // changes their text and visibility.
        loadFormDetails();
        ViewUtils.applyFontsRecursively((ViewGroup) view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                if (alreadySubmitted) {
                    showAlreadySubmittedAlert();
                    return;
                }
                goToNextScreen();
                break;
            case R.id.bt_prev:
                goToPreviousScreen();
                break;
            case R.id.bt_submit:
                if (alreadySubmitted) {
                    showAlreadySubmittedAlert();
                    return;
                }
                submitForm();
                break;
            case R.id.ll_post_anonymous:
                // The checkbox is looked up inside the clicked layout; its selected state is
                // flipped, then the tinted check image is shown when selected and the unchecked
                // image otherwise, and anonymousFlag follows the new state.
                ImageView checkBox=(ImageView)v.findViewById(R.id.iv_checkbox);
                checkBox.setSelected(!checkBox.isSelected());

                int check_color=AppPrefs.getInt("actionImageOverlayColor");
                Drawable checkDrawable=ViewUtils.loadMultiplyTintedDrawable(v.getContext(), R.drawable.ic_check, check_color);
                checkBox.setImageDrawable(checkDrawable);
                if (checkBox.isSelected()) {
                    checkBox.setImageDrawable(checkDrawable);
                } else {
                    checkBox.setImageResource(R.drawable.checkbox_unchecked);
                }

                anonymousFlag=checkBox.isSelected()?"1":"0";
                break;

        }
    }

    private void goBack() {
        NavigationUtils.goBack(this);
    }

    private void loadFormDetails() {
        // Runs doTask on the background with the id TASK_ID_GET_DETAILS, then onTaskComplete,
        // which calls onFormDetailsLoaded.
        BackgroundTaskUtil.executeWithDialog(this, "TASK_ID_GET_DETAILS", null);
    }

    /**
     * With option jumps the total is unknown, so the indicator is hidden; otherwise the format
     * gets two integers, e.g. currentIndex 1 of 3 screens fills in 2 and 3.
     */
    private void updateIndicator() {
        if (hasScreenFlow) {
            indicatorText.setVisibility(View.GONE);
        } else {
            indicatorText.setText(String.format(AppPrefs.getRawString("form_label_screen_x_of_x_android"), currentIndex + 1, screens.size()));
        }
    }

    /**
     * An empty or null list leaves the form when online; offline it shows an alert whose OK also
     * leaves, because showAlert always goes back. A non-empty list restarts at the first screen.
     */
    private void setScreens(List<DataRow> screenList) {
        if (screenList == null || screenList.isEmpty()) {
            if (NetworkState.isOnline(getContext())) {
                NavigationUtils.goBack(this);
            } else {
                showAlert(getContext(), AppPrefs.getRawString("general_alert_message_please_check_your_connection"), false);
            }
        } else {
            this.screens = screenList;
            this.currentIndex = 0;
            showScreen(screens.get(currentIndex));
        }
    }

    /**
     * Builds a new FormScreenFragment from an intent carrying its class name, index and title. The
     * first screen, shown with an empty back stack, replaces the container without a back stack
     * entry. Later screens are added to the back stack under their index, which goToPreviousScreen
     * pops. Any exception leaves the form.
     */
    private void showScreen(DataRow screenRow) {
        if(getActivity() == null){
            return;
        }

        // Buttons are set before the screen swap; on most screens next and submit start disabled
        // until setNavigationEnabled turns them back on.
        updateNavigationButtons();

        try {
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_FORM_SCREEN_INDEX", currentIndex);
            bundle.putString("KEY_FORM_SCREEN_TITLE", screenRow.getOrDefault("title", ""));
            i.putExtras(bundle);
            i.putExtra("clazz", FormScreenFragment.class.getCanonicalName());

            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction fragT = fm.beginTransaction();
                if (fragT != null && getView() != null && getView().findViewById(R.id.fl_form_screen) != null) {
                    if (currentIndex == 0 && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        fragT.replace(R.id.fl_form_screen, NavigationUtils.createFragmentFromIntent(getActivity(), i)).commit();
                    } else {
                        // Hide the previous screen from accessibility services
                        Fragment previous = fm.findFragmentById(R.id.fl_form_screen);
                        if(previous!=null){
                            previous.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        }
                        fragT.replace(R.id.fl_form_screen, NavigationUtils.createFragmentFromIntent(getActivity(), i)).addToBackStack(currentIndex + "").commit();
                    }
                }
            }
        } catch (Exception ex) {
            NavigationUtils.goBack(this);
            return;
        }
        updateIndicator();
    }

    /**
     * Advances only if another screen exists. After a jump, setCurrentIndexById has left the index
     * one below the target, so the increment here lands on it, e.g. target 3 means 2 becomes 3.
     */
    private void showNextScreen() {
        if (screens.size() > currentIndex + 1) {
            ++currentIndex;
            showScreen(screens.get(currentIndex));
        }
    }

    /**
     * Pops the back stack, then takes the index from the screen that is now shown rather than
     * trusting the decrement, because jumps can skip screens. For example, after jumping from 0 to
     * 3, going back shows screen 0 and the index becomes 0, not 2.
     */
    private void goToPreviousScreen() {
        FormScreenFragment formScreenCurrent = null;
        if (currentIndex > 0 || getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (screens.size() > currentIndex - 1) {
                --currentIndex;
                popBackStack();
                Fragment currentFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
                if (currentFrag != null && currentFrag instanceof FormScreenFragment) {
                    formScreenCurrent = (FormScreenFragment) currentFrag;
                    formScreenCurrent.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (formScreenCurrent != null) {
                    currentIndex = formScreenCurrent.getScreenIndex();
                }
            }
        }
        // Buttons and indicator are recomputed for the restored index, and the restored screen is
        // told to update its navigation with true.
        updateNavigationButtons();
        if (formScreenCurrent != null) {
            formScreenCurrent.updateNavigation(true);
        }
        updateIndicator();
    }


    @Override
    public void onTaskPreExecute(String taskId) {
    }

    @Override
    public Object doTask(String taskId, Object arg) {
        switch (taskId) {
            case "TASK_ID_GET_DETAILS":
                return loadFormTask(arg);

            case "TASK_ID_SUBMIT":
                return submitFormTask(arg);
        }
        return null;
    }

    private Object loadFormTask(Object arg) {
        // Same launcher-over-linked-object precedence as onCreate.
        FormManager manager = new FormManager();
        return StringUtil.isBlankOrNull(launcherId) ? manager.getFormByLinkedObject(getContext(), linkedObjectId) : manager.getFormByLauncher(getContext(), launcherId);
    }

    private Object submitFormTask(Object arg) {
        // The argument must be the answersByScreen map; otherwise null is returned, which
        // onFormSubmitted reports as an error toast.
        if (arg == null || !(arg instanceof HashMap)) {
            return null;
        }
        FormManager manager = new FormManager();
        return manager.submitFormData(getContext(), form.get("id"), (HashMap<Integer, JSONArray>) arg, launcherId, linkedObjectId,anonymousFlag);
    }

    @Override
    public void onTaskComplete(String taskId, Object result) {
        switch (taskId) {
            case "TASK_ID_GET_DETAILS":
                onFormDetailsLoaded(result);
                break;
            case "TASK_ID_SUBMIT":
                onFormSubmitted(result);
                break;
        }
    }


    /**
     * Moves on only when every field on the current screen passes validation.
     */
    private void goToNextScreen() {
        if (collectScreenData()) {
            showNextScreen();
        }
    }

    /**
     * Collects the current screen first. It starts login unless a user is logged in or anonymous
     * submission was chosen. Online, it sends answersByScreen through the submit task. Offline, it
     * saves the answers locally, saves sticky values and shows an alert whose OK opens the
     * confirmation and then leaves.
     */
    private void submitForm() {
        if (collectScreenData()) {
            if(!LoginManager.isLoggedInNow() && anonymousFlag.equals("0")){
            	startLogin();
                return;
            }
            // Tracked before the network check, so offline submissions are counted as well.
            AnalyticsTracker.instance.trackAction("submittedform", "form", form.get("id"));
            if (NetworkState.isOnline(getContext())) {
                BackgroundTaskUtil.executeWithMessage(FormFragment.this, "TASK_ID_SUBMIT", answersByScreen, AppPrefs.getRawString("photosharer_alert_message_uploading"));
            } else {
                submitInBackground();
                saveStickyValues(stickyValues);
                showAlert(getContext(), AppPrefs.getRawString("form_alert_message_offline"), true);
                hideKeyboard();
            }
        }
    }

    /**
     * The thread reads form and answersByScreen when it runs, not when it is started.
     */
    private void submitInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormManager manager = new FormManager();
                manager.saveSubmission(getContext(), form.get("id"), answersByScreen, launcherId, linkedObjectId, "", "0",anonymousFlag);
            }
        }).start();
    }

    private void saveStickyValues(HashMap<String, String> stickyValues) {
        FormManager manager = new FormManager();
        manager.saveStickyValues(getContext(), stickyValues);
    }

    /**
     * Opens the confirmation activity with the form's confirmation text, which is null if the form
     * row has none.
     */
    private void completeForm() {
        String title = AppPrefs.getRawString("form_title_complete");
        Intent i = new Intent();
        i.putExtra("ConfirmationText", submissionConfirmationText);
        NavigationUtils.openActivity(getActivity(), i, NavigationUtils.FORM_CONFIRMATION, title);
    }

    private void hideKeyboard() {
        ServerApi.hideKeyboard(getContext());
    }

    /**
     * Every alert shown through here ends the form on OK: it dismisses, optionally opens the
     * confirmation first, and always goes back.
     */
    private void showAlert(Context context, String message, final boolean completeOnDismiss) {
        InfoDialog.PositiveListener listener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                if (completeOnDismiss) {
                    completeForm();
                }
                goBack();
            }
        };
        DialogFactory.showDialogWithConfirm(context, false, "", message, AppPrefs.getRawString("general_alert_button_ok"), listener);
    }

    private void onFormDetailsLoaded(Object result) {
        // Anything other than a DataRow is treated as a failed load: a toast is shown and the form
        // is left.
        if (result == null || !(result instanceof DataRow)) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            NavigationUtils.goBack(this);
        } else {
            if (getView() != null) {
                getView().findViewById(R.id.iv_form_loading_place_holder).setVisibility(View.GONE);
            }
            DataRow form = (DataRow) result;
            // For an already-submitted form, linked-object forms and launchers whose event
            // launcher view is not "slidein" stop with an alert that leaves on OK. Slide-in
            // launchers carry on with alreadySubmitted set.
            if (form.containsKey("KEY_ALREADY_SUBMITTED")) {
                if (StringUtil.isBlankOrNull(launcherId)) {
                    showAlert(getContext(), AppPrefs.getRawString("form_error_alreadyfilledin"), false);
                    return;
                }
                String launcherView = AppDatabase.getFirstRow("events", "id", EventManager.getInstance().getEventId()).getOrDefault("launcherview", "");
                if (!launcherView.equals("slidein")) {
                    showAlert(getContext(), AppPrefs.getRawString("form_error_alreadyfilledin"), false);
                    return;
                }
                alreadySubmitted = true;
            }
            // Stored only after the checks above, so the early returns leave this.form null.
            this.form = form;

            String allowAnonymousSubmission=this.form.getValue("allowanonymoussubmissions","0",false);
            // When anonymous submissions are not allowed and nobody is logged in, it calls
            // ensureLoggedIn and returns before any screen is set up.
            if(allowAnonymousSubmission.equals("0") && !LoginManager.isLoggedInNow()){
                ensureLoggedIn();
                return;
            }


            String submissionButtonText = form.get("submissionbuttonlabel");
            submissionConfirmationText = form.get("submissionconfirmationtext");
            if (StringUtil.isBlankOrNull(submissionButtonText)) {
                submissionButtonText = AppPrefs.getRawString("form_action_submit");
            }
            submitButton.setText(submissionButtonText);
            // Option jumps to other screens?
            List<DataRow> flowFields = AppDatabase.rawQuery("select formflow_nextscreenid from formfieldoptions where formflow_nextscreenid IS NOT NULL AND formfieldid IN ( select id from formfields where formscreenid IN ( select id from formscreens where formid=" + DatabaseUtils.sqlEscapeString(form.get("id")) + "))");
            hasScreenFlow = !flowFields.isEmpty();
            // The "+0" makes order_value sort as a number, so 10 sorts above 9.
            List<DataRow> screens = AppDatabase.select("formscreens", "formscreens.formid", form.get("id"), "order_value +0 DESC");
            setScreens(screens);
        }
    }

    private void onFormSubmitted(Object result) {
        // A non-JSONObject result only shows a toast and keeps the user on the current screen.
        if (result == null || !(result instanceof JSONObject)) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else {
            AnalyticsTracker.instance.trackAction("submittedform", "form", form.get("id"), new Pair<>("userid", LoginManager.getUserId(TCApplication.getInstance().getApplicationContext())), new Pair<>("source", "Screen"));

            String launcherView = AppDatabase.getFirstRow("events", "id", EventManager.getInstance().getEventId()).getOrDefault("launcherview", "");
            JSONObject resultJson = (JSONObject)result;
            // On status "1", sticky values are saved and the confirmation opens. The code then
            // falls through to the final block below, which either leaves the form or restarts it.
            if("1".equals(resultJson.optString("status", "0"))){
                if (!stickyValues.isEmpty()) {
                    saveStickyValues(stickyValues);
                }
                completeForm();
            } else if("Already Submitted".equals(resultJson.optString("error", ""))){
                if (StringUtil.isBlankOrNull(launcherId)) {
                    showAlert(getContext(), AppPrefs.getRawString("form_error_alreadyfilledin"), false);
                    return;
                }
                if (!launcherView.equals("slidein")) {
                    showAlert(getContext(), AppPrefs.getRawString("form_error_alreadyfilledin"), false);
                    return;
                }
                alreadySubmitted = true;
                showAlreadySubmittedAlert();
                currentIndex = 0;
                setScreens(screens);
                return;
            }

            // Reached after success and after any other failure status. It leaves the form unless
            // this is a slide-in launcher, in which case the answers are cleared and the form
            // starts again at the first screen.
            if (StringUtil.isBlankOrNull(launcherId) || !launcherView.equals("slidein")) {
                NavigationUtils.goBack(this);
            } else {
                currentIndex = 0;
                answersByScreen.clear();
                setScreens(screens);
            }
        }

    }

    private void showAlreadySubmittedAlert() {
        DialogFactory.showAlert(getContext(), false, "", AppPrefs.getRawString("form_error_alreadyfilledin"));
    }

    /**
     * Reads the current screen's view, which must be a ScrollView wrapping a LinearLayout of field
     * views. Valid fields add their data, with arrays flattened, plus sticky values and the first
     * jump target. Invalid fields show an error, and only the first one gets focus. Fields
     * reporting neither valid nor invalid are skipped. Only a screen with no invalid field stores
     * its answers under currentIndex, replacing any earlier array, and returns true.
     */
    private boolean collectScreenData() {
        Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
        if (f == null) {
            return false;
        }
        // Becomes false when a field fails validation
        boolean completed = true;
        boolean focusSet = false;
        JSONArray answers = new JSONArray();
        String nextScreenId = "";
        View v = f.getView();
        // Loop through all fields and store the json object
        if (v instanceof ScrollView) {
            LinearLayout linearLayout = (LinearLayout) ((ScrollView) v).getChildAt(0);
            int fieldViewsCount = linearLayout.getChildCount();
            for (int i = 0; i < fieldViewsCount; i++) {
                View view = linearLayout.getChildAt(i);
                if (view instanceof FormFieldView) {
                    FormFieldView fieldView = (FormFieldView) view;
                    if (fieldView.isValid()) {
                        Object data = fieldView.getData();
                        if (data != null) {
                            if (data instanceof JSONObject) {
                                answers.put(data);
                            } else if (data instanceof JSONArray) {
                                JSONArray temp = (JSONArray) data;
                                for (int j = 0, N = temp.length(); j < N; ++j) {
                                    try {
                                        answers.put(temp.get(j));
                                    } catch (JSONException e) {
                                        AppConstants.Logger.error("Form UI", "Error while getting field data : " + e.getMessage());
                                    }
                                }
                            }
                        }


                        if (fieldView.isSticky()) {
                            stickyValues.put(fieldView.getFieldId(), fieldView.getStickyValue());
                        }
                        // Only the first field with an option jump decides the next screen.
                        if (fieldView.hasOptionJump() && StringUtil.isBlankOrNull(nextScreenId)) {
                            nextScreenId = fieldView.getNextScreenId();
                        }
                    } else if (fieldView.isInvalid()) {
                        completed = false;
                        fieldView.showError();
                        if (!focusSet) {
                            fieldView.getParent().requestChildFocus(fieldView, fieldView);
                            focusSet = true;
                        }
                    }
                }
            }
        }
        if (completed) {
            answersByScreen.put(currentIndex, answers);
            // Blank or "0" means no jump, so the next screen in order follows.
            if (!StringUtil.isBlankOrNull(nextScreenId) && !"0".equals(nextScreenId)) {
                setCurrentIndexById(nextScreenId);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the index one below the screen with the matching id, so showNextScreen lands on it; a
     * target at index 0 gives -1 and then 0. An unknown id leaves the index unchanged.
     */
    private void setCurrentIndexById(String nextScreenId) {
        for (int i = 0, N = screens.size(); i < N; ++i) {
            if (nextScreenId.equals(screens.get(i).getOrDefault("id", ""))) {
                currentIndex = i - 1;
                break;
            }
        }
    }

    @Override
    public void onTaskCancelled(String taskId, Object result) {
    }

    public DataRow getScreen(int screenIndex) {
        // Returns null past the end of the list.
        if (screenIndex < screens.size()) {
            return screens.get(screenIndex);
        }
        return null;
    }

    /**
     * Returns null for a screen with no stored answers.
     */
    public JSONArray getAnswers(int screenIndex) {
        return answersByScreen.get(screenIndex);
    }

    /**
     * Returns true exactly when the form has option jumps.
     */
    public boolean isSubmitAllowed() {
        return hasScreenFlow;
    }

    public boolean isLastScreen(int screenIndex) {
        boolean r = screenIndex + 1 == screens.size();
        return r;
    }

    /**
     * Despite its name, this hides submit and shows next.
     */
    public void showSubmitButton() {
        submitButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows submit and hides next.
     */
    public void hideSubmitButton() {
        submitButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
    }

    public void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm != null) {
            // The immediate pop finishes before goToPreviousScreen looks up the restored fragment.
            fm.popBackStackImmediate();
        }
    }

    /**
     * With three screens, index 2 shows prev and submit plus the anonymous option, and returns
     * early so enabled states are left as they were. Index 0 with an empty back stack shows only
     * next. Any other index shows prev and next. A single screen shows only submit and the
     * anonymous option. Except for the last of many, next and submit end up disabled.
     */
    private void updateNavigationButtons() {
        hideAnonymousOption();
        int nb = screens.size();
        if (1 < nb) {
            if ((currentIndex + 1) == nb) {
                submitButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                showAnonymousOption();
                return;
            } else if (currentIndex == 0 && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
            }
        } else {
            submitButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            showAnonymousOption();
        }
        nextButton.setEnabled(false);
        submitButton.setEnabled(false);
    }

    private void showAnonymousOption() {
        // Shown only when the loaded form allows anonymous submissions with the value "1".
        if(form.getOrDefault("allowanonymoussubmissions","0").equals("1")) {
            anonymousLayout.setVisibility(View.VISIBLE);
            anonymousSeparator.setVisibility(View.VISIBLE);
        }
    }

    private void hideAnonymousOption() {
        anonymousLayout.setVisibility(View.GONE);
        anonymousSeparator.setVisibility(View.GONE);
    }

    /**
     * Replaces one field's answers on a screen, guarded by the map's lock. Entries whose
     * formfieldid matches the field id are removed, then the new object, or the entries of a new
     * array, are appended, and the array is stored back only when data is non-null.
     */
    public void updateScreenAnswers(int screenIndex, DataRow field, Object data) {
        synchronized (answersByScreen) {
            JSONArray answersArray = answersByScreen.get(screenIndex);
            // remove any previous answers for this field
            int count = answersArray == null ? 0 : answersArray.length();
            if (count > 0) {
                for (int i = 0, n = count; i < n; ++i) {
                    try {
                        JSONObject o = answersArray.getJSONObject(i);
                        if (field.getOrDefault("id", "").equals(o.optString("formfieldid"))) {
                            // JSONArray.remove exists from API 19; older devices rebuild the array
                            // without that entry.
                            if (19 <= Build.VERSION.SDK_INT) {
                                answersArray.remove(i);
                            } else {
                                List<JSONObject> list = toJsonObjectList(answersArray);
                                list.remove(i);
                                answersArray = new JSONArray();
                                for (JSONObject oo : list) {
                                    answersArray.put(oo);
                                }
                            }
                            // After a removal, n and i step back so the entry that moved into slot
                            // i is checked next.
                            count = answersArray.length();
                            if (count > 0) {
                                --n;
                                --i;
                            }
                        }
                    } catch (JSONException e) {
                        AppConstants.Logger.error("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                    }
                }
            } else {
                answersArray = new JSONArray();
            }

            // Now update with new answers if any
            if (data != null) {
                if (data instanceof JSONObject) {
                    answersArray.put((JSONObject) data);
                } else if (data instanceof JSONArray) {
                    JSONArray tempAnswerArray = (JSONArray) data;
                    count = tempAnswerArray == null ? 0 : tempAnswerArray.length();
                    if (count > 0) {
                        for (int i = 0, n = count; i < n; ++i) {
                            try {
                                answersArray.put(tempAnswerArray.get(i));
                            } catch (JSONException e) {
                                AppConstants.Logger.error("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                            }
                        }
                    }
                }
                answersByScreen.put(screenIndex, answersArray);
            }
        }
    }

    @Override
    public boolean canGoBack() {
        NavigationUtils.goBack(this);
        return false;
    }

    public void setNavigationEnabled(boolean b) {
        // Acts on whichever of next or submit is visible, checking next first; when disabled it is
        // dimmed to half alpha, and if neither is visible nothing changes.
        if (nextButton.getVisibility() == View.VISIBLE) {
            if (b) {
                nextButton.setAlpha(1f);
            } else {
                nextButton.setAlpha(0.5f);
            }
            nextButton.setEnabled(b);
        } else if (submitButton.getVisibility() == View.VISIBLE) {
            if (b) {
                submitButton.setAlpha(1f);
            } else {
                submitButton.setAlpha(0.5f);
            }
            submitButton.setEnabled(b);
        }
    }

}
