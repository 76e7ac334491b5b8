/*
 * Renders one screen of a multi-screen form inside a FormFragment host found in R.id.contentbox1,
 * and enables the host's navigation only when all tracked fields are valid. The screen index and
 * title come from the arguments. Once the view exists, the fragment fetches the screen row and
 * saved answers from the host and queries formfields for that screen. It then adds one
 * FormFieldView per field into a LinearLayout wrapped in a ScrollView. Fields report back through
 * setFieldValid and setFieldValue, which update the validity map or pass answers to the host.
 * Activity and permission results are relayed to whichever field registered as resultHandler.
 */
package app.form;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.AppDatabase;

public class FormScreenFragment extends Fragment {

    /**
     * The reference is weak so this retained fragment does not keep its host alive. get() can
     * therefore return null.
     */
    private WeakReference<FormFragment> hostRef;
    private String screenTitle;
    private int screenIndex;
    /**
     * The field that started an activity or permission request, set by that field through
     * setResultHandler. Only one field is held at a time.
     */
    private FormFieldView resultHandler;
    /**
     * Maps each field id to its validity. It holds only fields registered as initially invalid or
     * reported through setFieldValid, and an empty map counts as all valid.
     */
    private HashMap<String, Boolean> fieldValidity = new HashMap<>();
    /**
     * These flags remember the last navigation direction so updateNavigation(true) can repeat the
     * matching submit-button change.
     */
    private boolean movingForward = false;
    private boolean movingBackward = false;

    public FormScreenFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and its validity map, across configuration changes.
        setRetainInstance(true);
        if (getArguments() != null) {
            // -1 marks a missing index, and onViewCreated then pops the back stack instead of
            // building fields.
            screenIndex  = getArguments().getInt("KEY_FORM_SCREEN_INDEX", -1);
            screenTitle = getArguments().getString("KEY_FORM_SCREEN_TITLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code as a ScrollView with one LinearLayout child. buildFormFields
        // depends on that shape when it casts getChildAt(0).
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(Color.WHITE);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be located before any hostRef.get() call below.
        findHostFragment();
        if (-1 == screenIndex) {
            if (null != hostRef.get()) {
                hostRef.get().popBackStack();
            }
        } else {
            DataRow screen = hostRef.get().getScreen(screenIndex);
            JSONArray answers = hostRef.get().getAnswers(screenIndex);
            buildFormFields(screen, answers);

            // Runs after building so the host's buttons reflect the registered fields. For
            // example, one initially invalid field leaves navigation disabled.
            updateNavigation(false);

        }
        ViewUtils.applyFontsRecursively((ViewGroup) view);
    }

    /**
     * Tracks a field as not yet valid, unless it is tracked already.
     */
    private void registerField(String fieldId) {
        if (!fieldValidity.containsKey(fieldId)) {
            fieldValidity.put(fieldId, false);
        }
    }

    /**
     * Returns true for an empty map or when every value is true. For example, {a: true, b: false}
     * gives false.
     */
    private boolean allFieldsValid() {
        if (fieldValidity.isEmpty()) {
            return true;
        }
        for (boolean fieldValid : fieldValidity.values()) {
            if (!fieldValid) {
                return false;
            }
        }
        return true;
    }

    private void findHostFragment() {
        // hostRef is only assigned when the fragment in contentbox1 is a FormFragment.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (fragment instanceof FormFragment) {
            hostRef = new WeakReference<>((FormFragment)fragment);
        }
    }

    /**
     * Builds Form Screen and it's fields
     *
     * @param screen       data row containing information about screen's fields
     * @param screenAnswer JSON Array containing submitted answers for this screen's fields
     */
    private void buildFormFields(DataRow screen, JSONArray screenAnswer) {
        if (screen == null) {
            if (hostRef.get() != null) {
                hostRef.get().popBackStack();
            }

            return;
        }
        if (getView() == null || !(getView() instanceof ScrollView)) {
            return;
        }
        // Stays 0 when there are no saved answers, which skips the prefill loop below.
        int submittedAnswerCount = 0;
        if (null != screenAnswer) {
            submittedAnswerCount = screenAnswer.length();
        }

        LinearLayout formLinearLayout = (LinearLayout) ((ScrollView) getView()).getChildAt(0);


        // Dividers are 5 px tall with 24 px above and below, and all of them share this one params
        // object.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
        dividerLayoutParams.setMargins(0, 24, 0, 24);

        // The "+0" makes SQLite compare order_value as a number, so "10" sorts after "2".
        List<DataRow> fields = AppDatabase.query(false, "formfields", null, "formscreenid=?",
                new String[]{screen.getString("id")}, null, null, "order_value +0 ASC", null);
        boolean isLastScreen = hostRef.get().isLastScreen(screenIndex);

        FormManager formManager = new FormManager();

        // The title becomes a synthetic row appended last. Because every view is inserted at index
        // 0, the display order is the reverse of this list, and the title ends up on top.
        if(!StringUtil.isBlankOrNull(screenTitle)){
            DataRow screenTitleFormField = new DataRow();
            screenTitleFormField.values.put("formfieldtypeid", "TYPE_FIELD_SCREEN_TITLE");
            screenTitleFormField.values.put("defaultvalue", screenTitle);
            fields.add(screenTitleFormField);
        }
        boolean needDivider = false;
        for (DataRow field : fields) {
            FormFieldView formFieldView = new FormFieldView(this, field);
            if (isLastScreen) {
                formFieldView.setLastFormScreen(true);
            }
            String fieldTypeId = field.getString("formfieldtypeid","");
            boolean isBigField = false;
            // Field types in this list count as big fields and are framed by dividers, while other
            // types get none.
            switch (fieldTypeId) {
                case "1":
                case "3":
                case "4":
                case "5":
                case "6":
                case "8":
                case "9":
                case "12":
                case "23":
                case "24":
                    isBigField = true;
                    break;
            }

            // Fields without a view are skipped before dividers or validity. A big field gets a
            // leading divider unless the previous big field just added one. For example, two
            // adjacent big fields share a single divider between them.
            if (!formFieldView.hasField()){
                continue;
            } else if (!needDivider && isBigField) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.parseColor("#F4F6F8"));
                divider.setLayoutParams(dividerLayoutParams);
                formLinearLayout.addView(divider, 0);
            } else {
                needDivider = false;
            }

            // Only fields that start invalid are tracked, entered as false, and they turn valid
            // later through setFieldValid.
            if(formFieldView.isInvalid()){
                registerField(formFieldView.getFieldId());
            }

            // A sticky field receives the value FormManager stored for its field id, unless that
            // value is blank.
            if (formFieldView.isSticky()) {
                String stickyValue = formManager.getStickyValue(getContext(), formFieldView.getFieldId());
                if (!StringUtil.isBlankOrNull(stickyValue)) {
                    formFieldView.setStickyValue(stickyValue);
                }
            }

            // Saved answers are applied only while the host disallows submitting and at least one
            // answer exists. Each answer is matched by formfieldid. Type "4" keeps scanning so
            // each of its matching answers reaches setData, while other types stop at their first
            // match.
            if (hostRef.get() != null && !hostRef.get().isSubmitAllowed() && 0 < submittedAnswerCount) {
                for (int answerCount = 0; answerCount < submittedAnswerCount; answerCount++) {
                    try {
                        JSONObject fieldAnswer = (JSONObject) screenAnswer.get(answerCount);
                        if (fieldAnswer != null) {
                            String fieldId = field.getString("id", "");
                            if (!StringUtil.isBlankOrNull(fieldId)) {
                                if (fieldId.equals(fieldAnswer.optString("formfieldid", ""))) {
                                    formFieldView.setData(fieldAnswer);
                                    if (!"4".equals(fieldTypeId)) {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed answer entry is logged and skipped, and the loop moves on to
                        // the next one.
                        AppConstants.Logger.logError("Form Screen UI", " Error while parsing form data");
                    }
                }
            }
            ViewUtils.applyFontsRecursively(formFieldView);
            formLinearLayout.addView(formFieldView, 0);
            if (isBigField) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.parseColor("#F4F6F8"));
                divider.setLayoutParams(dividerLayoutParams);
                formLinearLayout.addView(divider, 0);
                needDivider = true;
            }

        }
    }

    /**
     * Forward the field value to the host fragment.
     *
     * @param field      The field destined to be updated.
     * @param fieldValue The value used to update the field.
     */
    private void forwardFieldValue(DataRow field, Object fieldValue) {
        // Does nothing while no host has been found. Otherwise the host records the value under
        // this screen's index.
        if (hostRef == null)
            return;

        hostRef.get().updateScreenAnswers(screenIndex, field, fieldValue);
    }

    /**
     * Synchronized together with setFieldValue. Each report immediately recomputes whether
     * navigation is enabled.
     */
    public synchronized void setFieldValid(String fieldId, boolean valid) {
        fieldValidity.put(fieldId, valid);
        updateNavigation(false);
    }

    /**
     * Receive the result of any activity created by one of this screen's field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultHandler == null)
            return;

        // Only the field that registered as resultHandler receives the result.
        resultHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if (resultHandler == null)
            return;

        resultHandler.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    public void setResultHandler(FormFieldView resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Shows the host's submit button and records forward as the last direction.
     */
    public void goForward() {
        if (hostRef == null) return;

        hostRef.get().showSubmitButton();
        movingForward = true;
        movingBackward = false;
    }

    public void goBackward() {
        if (hostRef == null) return;

        hostRef.get().hideSubmitButton();
        movingForward = false;
        movingBackward = true;
    }

    /**
     * With fromField true, the last recorded direction is replayed before navigation is re-enabled
     * or disabled from allFieldsValid.
     */
    public void updateNavigation(boolean fromField) {
        if (hostRef == null) return;

        if (fromField) {
            if (movingForward) {
                goForward();
            } else if (movingBackward) {
                goBackward();
            }
        }
        boolean valid = allFieldsValid();
        hostRef.get().setNavigationEnabled(valid);
    }

    public synchronized void setFieldValue(DataRow field, Object value) {
        forwardFieldValue(field, value);

    }
}
