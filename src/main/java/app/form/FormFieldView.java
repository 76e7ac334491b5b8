/*
 * Builds one form input inside a FrameLayout from a field row, choosing a FormField subclass by
 * the row's "formfieldtypeid" and inflating that subclass's views into this view during
 * construction. The public methods delegate to that one field and fall back to a neutral answer
 * when no field was built. Fields that take a fragment report each change to it as a
 * FormScreenFragment through setFieldValid and setFieldValue, and the checkbox, radio and
 * drop-down fields may also call goForward or goBackward on it. Choice lists and screen jumps come
 * from "formfieldoptions" rows in AppDatabase. The picture field launches camera or gallery
 * activities through the fragment and relies on the host to pass permission and activity results
 * back through onRequestPermissionsResult and onActivityResult.
 */
package app.form;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import androidx.core.content.PermissionChecker;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/**
 * Wraps exactly one field, or none when the type id is blank or unknown; because of that, every
 * public method checks `field` before delegating.
 */
public class FormFieldView extends FrameLayout {

    /**
     * Set once by the constructor and never replaced, so the view's children and the field's
     * references to them stay in step for the view's lifetime.
     */
    private FormField field;
	/**
	 * Held on the outer class so that the picture dialog's click listener can read back the label
	 * at the tapped index. It is rebuilt on each call to showPictureOptions.
	 */
	private CharSequence[] choices;

    /**
     * The fragment supplies the context and is handed to the field, which keeps only a weak
     * reference to it; the field's child views exist as soon as this constructor returns.
     */
    public FormFieldView(Fragment fragment, DataRow fieldInfo) {
        super(fragment.getContext());
        setField(fieldInfo, fragment);
    }

    private void setField(DataRow fieldInfo, Fragment fragment) {
        field = createField(fieldInfo, fragment);
    }

    /**
     * Maps type ids to field classes: "9", "12" and "24" all produce DateTimeField with modes 1, 2
     * and 3. The screen-title key and "10", "21" and "22" all produce TitleField with styles 0, 3,
     * 1 and 2. Any other id returns null, which leaves this view empty.
     */
    private FormField createField(DataRow fieldInfo, Fragment fragment) {
        String type = fieldInfo.getString("formfieldtypeid", "", false);
        if (StringUtil.isBlankOrNull(type))
            return null;

		// Matching is on exact strings, so an id such as " 1" or "01" falls through to default and
		// produces no field.
		switch (type) {
			case "TYPE_FIELD_SCREEN_TITLE":
				return new TitleField(this, fieldInfo, 0);
			case "1":
				return new TextField(this, fieldInfo, fragment);
			case "3":
				return new RadioButtonField(this, fieldInfo, fragment);
			case "4":
				return new MultiCheckBoxField(this, fieldInfo, fragment);
			case "5":
				return new MultiLineTextField(this, fieldInfo, fragment);
			case "6":
				return new DropDownField(this, fieldInfo, fragment);
			case "8":
				return new EmailField(this, fieldInfo, fragment);
			case "9":
				return new DateTimeField(1, this, fieldInfo, fragment);
			// Style 3 matches no branch in buildTitle, so the title gets only colour, padding and
			// text, with the TextView's default gravity and size.
			case "10":
				return new TitleField(this, fieldInfo, 3);
			case "12":
				return new DateTimeField(2, this, fieldInfo, fragment);
			case "15":
				return new PictureField(this, fieldInfo, fragment);
			// ImageField gets no fragment, so it never reports validity or values to the screen.
			case "20":
				return new ImageField(this, fieldInfo);
			case "21":
				return new TitleField(this, fieldInfo, 1);
			case "22":
				return new TitleField(this, fieldInfo, 2);
			case "23":
				return new CheckBoxField(this, fieldInfo, fragment);
			case "24":
				return new DateTimeField(3, this, fieldInfo, fragment);
			default:
				return null;
		}
    }

    /**
     * Appends a red "*" to the label. For "Name", the span covers index 4 to 5, so only the
     * asterisk is coloured; SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from picking up the
     * colour.
     */
    private SpannableStringBuilder buildRequiredLabel(String label) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(label);
        int start = builder.length();
        builder.append("*");
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Finds the option row for a field and returns its "formflow_nextscreenid", or "0" when that
     * column is absent. A blank value drops the value filter, so the field's first option row
     * answers; CheckBoxField relies on this, and so does a drop-down with no choice made.
     */
    private String getNextScreenIdForOption(String fieldId, String value) {
        String[] args;
        String where;
        if (StringUtil.isBlankOrNull(value)) {
            args = new String[]{fieldId};
            where = "formfieldid=?";
        } else {
            args = new String[]{fieldId, value};
            where = "formfieldid=? AND value=?";
        }
        return AppDatabase.queryFirst("formfieldoptions", where, args)
                .getString("formflow_nextscreenid", "0", false);
    }

    /**
     * Returns true as soon as any option row of the field has a next-screen id other than "0". A
     * missing column reads as "0", and a field with no options returns false.
     */
    private boolean hasJumpOption(String fieldId) {
        for (DataRow option : AppDatabase.queryWhere("formfieldoptions", "formfieldid", fieldId)) {
            if (!option.getString("formflow_nextscreenid", "0", false).equals("0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the field's isRequired result. For email, checkbox-list and radio fields that result
     * also turns true while typed text is malformed or missing; for other types it only reflects
     * the configured flag.
     */
    public boolean isInvalid() {
        return field != null && field.isRequired();
    }

    /**
     * Only PictureField overrides onPermissionsResult; for every other type this ends in the base
     * no-op.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        if (field == null) {
            return;
        }
        field.onPermissionsResult(requestCode, permissions, grantedResults);
    }

    /**
     * Returned as Object because MultiCheckBoxField yields a JSONArray while the other types yield
     * a JSONObject. Titles, images and empty inputs yield null.
     */
    public Object getData() {
        return field == null ? null : field.toJson();
    }

    public String getFieldId() {
        return field == null ? "" : field.getFieldId();
    }

    /**
     * Returns "0" when there is no field. Otherwise it returns the field's display value: an
     * option's next-screen id for checkbox, radio and drop-down fields, and "" for the other
     * types.
     */
    public String getNextScreenId() {
        if (field == null) {
            return "0";
        }
        return field.getDisplayValue();
    }

    /**
     * Only the text, email and multi-line fields override getValue; the other types give "".
     */
    public String getStickyValue() {
        return field == null ? "" : field.getValue();
    }

    public boolean isSticky() {
        return field != null && field.isSticky();
    }

    /**
     * A null JSON object is ignored here, so the applyJson overrides can assume a non-null
     * argument.
     */
    public void setData(JSONObject json) {
        if (field != null && json != null) {
            field.applyJson(json);
        }
    }

    /**
     * Only the checkbox, radio and drop-down fields read this flag, to decide whether a change
     * navigates.
     */
    public void setLastFormScreen(boolean lastScreen) {
        if (field != null) {
            field.setLastScreen(lastScreen);
        }
    }

    /**
     * Only the three text-like fields override setValue; for the other types this does nothing.
     */
    public void setStickyValue(String value) {
        if (field == null) {
            return;
        }
        field.setValue(value);
    }

    public void showError() {
        if (field != null) {
            field.showError();
        }
    }

    public boolean isValid() {
        return field != null && field.isValid();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (field == null) {
            return;
        }
        field.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True only for checkbox, radio and drop-down fields that have at least one option with a
     * next-screen id.
     */
    public boolean hasOptionJump() {
        return field != null && field.hasPendingJump();
    }

    public boolean hasField() {
        return field != null;
    }

    /**
     * Base for all field kinds. Each subclass sets `data` in its constructor before building
     * views, and sets `fragmentRef` if it talks to the screen. The non-abstract hooks default to
     * no-ops or empty answers so that subclasses override only what they use.
     */
    private abstract class FormField {

        /**
         * Weak so that a field does not keep its screen alive. Each use casts the referent to
         * FormScreenFragment, so any fragment passed in must be of that type.
         */
        protected WeakReference<Fragment> fragmentRef;
        protected DataRow data;
        /**
         * Set by setLastFormScreen; when true, a change in a checkbox, radio or drop-down field
         * moves the screen forward or back.
         */
        protected boolean lastScreen = false;

        /**
         * Reads the row's "id", which is also the "formfieldid" every toJson writes.
         */
        private String getFieldId() {
            return data.getString("id", false);
        }

        protected void setLastScreen(boolean lastScreen) {
            this.lastScreen = lastScreen;
        }

        protected void applyJson(JSONObject json) {
        }

        /**
         * Only the exact string "yes" marks a field as required; "Yes" or "true" do not.
         */
        protected boolean isRequired() {
            return data.getString("required", "", false).equals("yes");
        }

        /**
         * Only the exact string "1" marks a field as sticky.
         */
        protected boolean isSticky() {
            return data.getString("sticky", "", false).equals("1");
        }

        protected boolean hasPendingJump() {
            return false;
        }

        protected String getValue() {
            return "";
        }

		protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		}

		protected void onPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {

		}

        /**
         * isValid drives showError on the screen, while toJson produces the payload and returns
         * null when there is nothing to send.
         */
        abstract boolean isValid();
        abstract Object toJson();
        protected void setValue(String value) {}
        abstract void showError();

        /**
         * Overridden by the option-based fields to return a next-screen id; see getNextScreenId.
         */
        protected String getDisplayValue() {
            return "";
        }
    }

    /**
     * Static heading text taken from the row's "defaultvalue"; it takes no input, is always valid
     * and sends no data.
     */
    private class TitleField extends FormField {

        private TitleField(ViewGroup parentView, DataRow fieldInfo, int type) {
            data = fieldInfo;
            buildTitle(parentView, type);
        }

        /**
         * Builds a full-width TextView in the configured text colour, styles it by `type`, pads it
         * and inserts it into the parent.
         */
        private void buildTitle(ViewGroup parentView, int type) {
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            final TextView title = new TextView(getContext());
            title.setTextColor(AppPrefs.getInt("textcolor"));
            title.setLayoutParams(titleLayoutParams);
            // 0 is bold, left-aligned and 20sp; 1 is bold, centred and 19sp; 2 is normal, centred
            // and 18sp. Any other style keeps the defaults.
            switch (type) {
                case 0 :
	                title.setGravity(Gravity.LEFT);
	                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    title.setTypeface(null, Typeface.BOLD);
                    break;
                case 1 :
	                title.setGravity(Gravity.CENTER);
	                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    title.setTypeface(null, Typeface.BOLD);
                    break;
                case 2 :
	                title.setGravity(Gravity.CENTER);
	                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
			}
	        // dpToPx converts 12dp into pixels for the current density, so the padding looks the
	        // same on every screen.
	        int padding = ViewUtils.dpToPx(12);
	        title.setPadding(padding, padding, padding, padding);
            // The plain text is set first, and then the same value is passed to the linkify
            // helper.
            title.setText(data.values.get("defaultvalue"));
            ViewUtils.setLinkifiedTextIfValid(title ,data.values.get("defaultvalue"));
            // Index 0 puts the title ahead of any other child in this view.
            parentView.addView(title, 0);
        }

		/**
		 * A title never blocks navigation and never appears in the submitted data.
		 */
		@Override
		boolean isValid() {
			return true;
		}

		@Override
		JSONObject toJson() {
			return null;
		}

		@Override
		void showError() {

		}
	}

    /**
     * Single-line free text limited to 250 characters. The value is URL-encoded on the way out and
     * decoded on the way in.
     */
    private class TextField extends FormField {

        private EditText input;

        /**
         * buildView has to run before bindFragment, because bindFragment reads `input` to report
         * the initial validity and to attach the watcher.
         */
        private TextField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            data = fieldInfo;
            buildView(parentView);
            bindFragment(fragment);
        }

        /**
         * Inflating into parentView, which is this FormFieldView, attaches the layout, so the
         * outer findViewById calls below find its children.
         */
        private void buildView(ViewGroup parentView) {

            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_text_input_field, parentView);

            final TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(AppPrefs.getInt("textcolor"));
            String fieldLabel = data.getString("label", "", false);
            if (isRequired()) {
	            label.setText(buildRequiredLabel(fieldLabel));
            } else {
	            label.setText(fieldLabel);
            }
            
            input = (EditText) findViewById(R.id.et_input);
            input.setContentDescription(fieldLabel);
            // Replaces any filters from the layout with a single 250-character limit.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            if (data.hasKey("placeholder")) {
                input.setHint(data.getString("placeholder", false));
            }
            // The default text is set before the watcher is attached, so it triggers no
            // setFieldValue call; bindFragment reports the resulting validity itself.
            if (data.hasKey("defaultvalue")) {
                input.setText(data.getString("defaultvalue", false));
            }
            input.setMaxLines(1);
        }

        /**
         * Only required fields report validity at start-up: with an empty input they start
         * invalid, and with a default value they start valid.
         */
        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
            if (isRequired()) {
                ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(input.getText().toString()));
            }
            // Every edit re-reports validity for required fields and always pushes the current
            // JSON, which is null once the text is blank.
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                    if (isRequired())
                        ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(editable.toString()));
                    ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
            
        }

        /**
         * Blank stored values leave the current text, such as a default, untouched. Each "%20"
         * becomes "+" before decoding, so "a%20b" reaches urlDecode as "a+b".
         */
        @Override
        protected void applyJson(JSONObject json) {
            String value = json.optString("value", "");
            if (!StringUtil.isBlankOrNull(value)) {
                value = value.replace("%20", "+");
                value = StringUtil.urlDecode(value);
                input.setText(value);
            }
        }

        @Override
        protected String getValue() {
            return input.getText().toString();
        }

        @Override
        boolean isValid() {
            // An optional field is always valid; a required one is valid only with non-blank text.
            return !isRequired() || !StringUtil.isBlankOrNull(input.getText().toString());
        }

        @Override
        protected void setValue(String value) {
            input.setText(value);
        }

        @Override
        JSONObject toJson() {

            String value = input.getText().toString();
            if (StringUtil.isBlankOrNull(value))
                return null;
            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getString("id", false));
                json.put("value", StringUtil.urlEncode(value));
                return json;
            } catch (JSONException e) {
                AppConstants.Logger.error("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        /**
         * Reveals the error strip and the message, both found in the inflated text-input layout,
         * using the form's error colour and a translucent variant of it as the message background.
         */
        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }

    }

    /**
     * Single-line text checked against Patterns.EMAIL_ADDRESS. Its value is stored unencoded,
     * unlike TextField.
     */
    private class EmailField extends FormField {

        private EditText input;

        private EmailField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            data = fieldInfo;
            inflateView(parentView);
            bindFragment(fragment);
        }

        /**
         * Calls super.isRequired to get the configured flag, because this class's override also
         * returns true for a malformed address.
         */
        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
            if (super.isRequired()) {
                ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(input.getText().toString()));
            }
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(final Editable editable) {
                    // EmailField.super reaches the base flag from inside the anonymous watcher, so
                    // validity here only tracks blank versus non-blank text; the address format is
                    // checked in isValid.
                    if (EmailField.super.isRequired())
                        ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(editable.toString()));
                    ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                    // Any edit hides an error shown earlier by showError.
                    findViewById(R.id.view_error).setVisibility(GONE);
                    findViewById(R.id.tv_error).setVisibility(GONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        /**
         * Same inflation and label steps as TextField, with the email keyboard variant and the
         * 250-character limit.
         */
        private void inflateView(ViewGroup parentView) {
            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_text_input_field, parentView);

            final TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(AppPrefs.getInt("textcolor"));
            String fieldLabel = data.getString("label", "", false);
            if (super.isRequired()) {
	            label.setText(buildRequiredLabel(fieldLabel));
            } else {
	            label.setText(fieldLabel);
            }
            
            input = (EditText) findViewById(R.id.et_input);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            if (data.hasKey("placeholder")) {
                input.setHint(data.getString("placeholder", false));
            }
            if (data.hasKey("defaultvalue")) {
                input.setText(data.getString("defaultvalue", false));
            }
            input.setContentDescription(fieldLabel);
        }
        
        /**
         * Sets the stored text as is; a missing value clears the field.
         */
        @Override
        protected void applyJson(JSONObject json) {
            input.setText(json.optString("value", ""));
        }

        @Override
        JSONObject toJson() {

            String value = input.getText().toString();
            if (StringUtil.isBlankOrNull(value))
                return null;
            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getString("id", false));
                json.put("value", value);
                return json;
            } catch (JSONException e) {
                AppConstants.Logger.error("Form : Email Field", "Error while getting JSON : " + e.getMessage());
            }

            return null;
        }

        /**
         * Returns true whenever non-blank text fails the email pattern, even for an optional
         * field; for example "a@" gives true. The null check covers any call made before `input`
         * is assigned.
         */
        @Override
        protected boolean isRequired() {
            if (null != input) {
                final String email = input.getText().toString();
                if (!StringUtil.isBlankOrNull(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    return true;
                }
            }

            return super.isRequired();
        }

        @Override
        protected String getValue() {
            return input.getText().toString();
        }

        @Override
        boolean isValid() {
            final String email = input.getText().toString();
            if (!StringUtil.isBlankOrNull(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                return false;
            }

            return !super.isRequired() || !StringUtil.isBlankOrNull(email);
        }

        @Override
        protected void setValue(String value) {
            input.setText(value);
        }

        /**
         * Always shows the invalid-email message, including for a required field left blank.
         */
        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_invalid_email").toUpperCase());
        }

    }

    /**
     * Free text with five visible lines, top-left alignment and a 500-character limit. It is
     * encoded, decoded and reported like TextField.
     */
    private class MultiLineTextField extends FormField {

        private EditText input;

        private MultiLineTextField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            data = fieldInfo;
            buildView(parentView);
            bindFragment(fragment);
        }

        private void buildView(ViewGroup parentView) {

            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_text_input_field, parentView);

            final TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(AppPrefs.getInt("textcolor"));
            String fieldLabel = data.getString("label", "", false);
            if (isRequired()) {
	            label.setText(buildRequiredLabel(fieldLabel));
            } else {
	            label.setText(fieldLabel);
            }
            
            input = (EditText) findViewById(R.id.et_input);
            // setLines(5) fixes the height at five lines, and setMaxLines(5) keeps it from growing
            // past them.
            input.setMaxLines(5);
            input.setLines(5);
            input.setGravity(Gravity.TOP | Gravity.LEFT);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            if (data.hasKey("placeholder")) {
                input.setHint(data.getString("placeholder", false));
            }
            if (data.hasKey("defaultvalue")) {
                input.setText(data.getString("defaultvalue", false));
            }
            input.setContentDescription(fieldLabel);
        }

        /**
         * Same reporting as TextField: initial validity only when required, then validity and JSON
         * on every edit.
         */
        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
            if (isRequired()) {
                ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(input.getText().toString()));
            }
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                    if (isRequired())
                        ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(editable.toString()));
                    ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        /**
         * Mirrors TextField.applyJson: "%20" becomes "+", the value is URL-decoded, and blank
         * values are ignored.
         */
        @Override
        protected void applyJson(JSONObject json) {
            String value = json.optString("value", "");
            if (!StringUtil.isBlankOrNull(value)) {
                value = value.replace("%20", "+");
                value = StringUtil.urlDecode(value);
                input.setText(value);
            }
        }

        @Override
        protected String getValue() {
            return input.getText().toString();
        }

        @Override
        boolean isValid() {
            return !isRequired() || !StringUtil.isBlankOrNull(input.getText().toString());
        }

        @Override
        protected void setValue(String value) {
            input.setText(value);
        }

        /**
         * Blank text gives null; anything else is URL-encoded, which applyJson reverses.
         */
        @Override
        JSONObject toJson() {

            String value = input.getText().toString();
            if (StringUtil.isBlankOrNull(value))
                return null;
            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getString("id", false));
                json.put("value", StringUtil.urlEncode(value));
                return json;
            } catch (JSONException e) {
                AppConstants.Logger.error("Form : Text Input Multi Line Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }

    }

    /**
     * Single toggle whose state is the selected flag of checkIcon. It reports on every toggle and
     * may navigate when it is on the last screen.
     */
    private class CheckBoxField extends FormField implements OnClickListener {

        /**
         * Check drawable tinted with the "actionImageOverlayColor" preference; the unchecked state
         * uses a plain drawable resource.
         */
        private Drawable checkedDrawable;
        private TextView labelView;
        private ImageView checkIcon;

        private CheckBoxField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            data = fieldInfo;
            buildView(parentView);
            bindFragment(fragment);
        }

        private void buildView(ViewGroup parentView) {
            LayoutInflater li = LayoutInflater.from(getContext());
            // inflate with a non-null root returns that root, so `view` is this FormFieldView and
            // a tap anywhere on the field toggles it.
            View view = li.inflate(R.layout.layout_form_checkbox_field, parentView);

			int textColor = AppPrefs.getInt("textcolor");
	        int overlayColor = AppPrefs.getInt("actionImageOverlayColor");
            checkedDrawable = ViewUtils.loadMultiplyTintedDrawable(parentView.getContext(), R.drawable.ic_check, overlayColor);

            labelView = (TextView) findViewById(R.id.tv_check_box_value);
            checkIcon = (ImageView) findViewById(R.id.cb_field);
            String label = data.getString("label", "", false);
            // A blank label leaves the label view with whatever text the layout gives it.
            if (!StringUtil.isBlankOrNull(label)) {
                if (isRequired()) {
                    labelView.setText(buildRequiredLabel(label));
                }  else {
                    labelView.setText(label);
                }
            }
            labelView.setTextColor(textColor);
            // Every checkbox starts unchecked; only applyJson or a tap can check it.
            checkIcon.setSelected(false);
            checkIcon.setContentDescription(data.getString("label", ""));
            view.setOnClickListener(this);
        }

        /**
         * No initial validity is reported here; the first report comes from the first toggle.
         */
        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        /**
         * Checks the box by simulating a tap, which also reports and may navigate. Because onClick
         * toggles, this relies on the box being unchecked beforehand.
         */
        @Override
        protected void applyJson(JSONObject json) {
            if (json.optString("value", "0").equals("1")) {
                onClick(checkIcon);
            }
        }

        @Override
        protected boolean hasPendingJump() {
            return hasJumpOption(data.getString("id", false));
        }

        /**
         * Flips the state and swaps the icon and label weight. While the fragment is still alive,
         * it then reports validity (when required), pushes the value and navigates.
         */
        @Override
        public void onClick(View view) {
            checkIcon.setSelected(!checkIcon.isSelected());
            if (checkIcon.isSelected()){
                labelView.setTypeface(null, Typeface.BOLD);
                checkIcon.setImageDrawable(checkedDrawable);
            }  else  {
                labelView.setTypeface(null, Typeface.NORMAL);
                checkIcon.setImageResource(R.drawable.checkbox_unchecked);
            }
            if (null != fragmentRef && null != fragmentRef.get()) {
                if (isRequired())
                    ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), checkIcon.isSelected());
                ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                navigateAfterChange();
				ViewUtils.applyFont(labelView);
            }

        }

        /**
         * On the last screen, checking a box whose field has a jump option goes forward; any other
         * change there goes back. Off the last screen nothing moves.
         */
        private void navigateAfterChange() {
           if (checkIcon.isSelected() && lastScreen && hasPendingJump()) {
               ((FormScreenFragment)fragmentRef.get()).goForward();
           } else if (lastScreen) {
               ((FormScreenFragment)fragmentRef.get()).goBackward();
           }
        }

        /**
         * Valid only while checked, whatever the required flag says.
         */
        @Override
        boolean isValid() {
            return checkIcon.isSelected();
        }

        /**
         * Always produces an object, with "1" for checked and "0" for unchecked, so an unchecked
         * box still sends a value.
         */
        @Override
        JSONObject toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
	            jsonObject.put("formfieldid", data.getString("id", false));
                jsonObject.put("value", (checkIcon.isSelected() ? "1" : "0"));
                return jsonObject;
            } catch (JSONException e) {
	            AppConstants.Logger.error("Form : Check Box Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        /**
         * Passes an empty value, so the next-screen id comes from the field's first option row.
         */
        protected String getDisplayValue() {
            return getNextScreenIdForOption(data.getString("id", false), "");
        }

        @Override
        void showError(){
            // The checkbox layout uses its own error view ids, "_cb", not the shared text-input
            // ones.
            final View errorView = findViewById(R.id.view_error_cb);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error_cb);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }
    }

    /**
     * List of checkboxes built from option rows, plus an optional free-text "other" entry. Each
     * icon carries its option row as its tag and a Boolean keyed by its own id; the Boolean is
     * false only while applyJson replays a selection, which suppresses the keyboard and the value
     * push.
     */
    private class MultiCheckBoxField extends FormField implements OnClickListener {

        /**
         * Holds every option icon, the "other" icon included, so that applyJson can find any
         * option by id.
         */
        private List<ImageView> optionIcons;
        /**
         * Rows of the checked regular options in the order they were checked; the "other" option
         * is never added here and is tracked through otherIcon instead.
         */
        private List<DataRow> selectedOptions;
        private EditText otherInput;
        private ImageView otherIcon;
        private TextView labelView;
        private int overlayColor;
        private Drawable checkedDrawable;
        /**
         * Kept so that the previous watcher can be removed before a new one is added; without
         * this, each re-selection of "other" would stack another listener.
         */
        private TextWatcher otherWatcher;

        /**
         * bindFragment runs before buildView here, because buildView reports the initial validity
         * through fragmentRef.
         */
        private MultiCheckBoxField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            optionIcons = new ArrayList<>();
            selectedOptions = new ArrayList<>();
            data = fieldInfo;
            overlayColor = AppPrefs.getInt("actionImageOverlayColor");
            checkedDrawable = ViewUtils.loadMultiplyTintedDrawable(parentView.getContext(), R.drawable.ic_check, overlayColor);
            bindFragment(fragment);
            buildView(parentView);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        /**
         * Reveals the layout's single "other" row, with its input disabled until the option is
         * selected. If several rows are flagged as "other", each call rebinds the same views and
         * the last row's tag wins.
         */
        private void addOtherOption(DataRow option) {
            final View optionContainer = findViewById(R.id.ll_other);
            optionContainer.setVisibility(VISIBLE);
            otherIcon = optionContainer.findViewById(R.id.iv_other);
            otherInput = optionContainer.findViewById(R.id.et_other);
            String placeholderText = AppPrefs.getRawString("form_place_holder_other");
            otherInput.setHint(placeholderText);
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);
            otherIcon.setTag(option);
            otherIcon.setTag(otherIcon.getId(), true);
            optionIcons.add(otherIcon);
            optionContainer.setOnClickListener(this);
            otherIcon.setContentDescription(placeholderText);
            otherInput.setContentDescription(placeholderText);
        }

        /**
         * Expects one element of the array toJson produces. It finds the icon whose option id
         * matches and replays a tap with the Boolean set to false, then restores it. Since the tap
         * toggles, an option already selected, for example by a default value, would end up
         * unselected.
         */
        @Override
        protected void applyJson(JSONObject json) {
            final String id = json.optString("optionid", "");
            if (!StringUtil.isBlankOrNull(id)) {
                for (final ImageView iconView : optionIcons) {
                    final DataRow dataOption = (DataRow) iconView.getTag();
                    if (id.equals(dataOption.getString("id", false))) {
                        iconView.setTag(iconView.getId(), false);
                        // The parent of the icon is what the row's click listener receives; for
                        // the "other" row, onClick falls back to looking up iv_other.
                        onClick((View) iconView.getParent());
                        if (dataOption.getString("isotheroption", "0", false).equals("1")) {
                            otherInput.setText(json.optString("value", ""));
                            otherInput.clearFocus();
                        }  
                        iconView.setTag(iconView.getId(), true);
                    }    
                }
            }
        }

        /**
         * Inflates the container and adds one checkbox row for each option row, routing "other"
         * rows to addOtherOption.
         */
        private void buildView(ViewGroup parentView) {

            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_multi_checkbox_field, parentView);

            int textColor = AppPrefs.getInt("textcolor");

            labelView = (TextView) findViewById(R.id.tv_label);
            labelView.setTextColor(AppPrefs.getInt("textcolor"));

            String label = data.getString("label", "", false);
            if (super.isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            LinearLayout optionContainer = (LinearLayout) findViewById(R.id.ll_checkbox_field);
            // Adding 0 makes the database sort sortorder numerically, so "10" ranks above "9".
            // DESC puts the highest sortorder first.
            List<DataRow> options = AppDatabase.queryList("formfieldoptions", "formfieldid", data.getString("id", false), "sortorder +0 DESC");
            if (!options.isEmpty()) {
                for (DataRow option : options) {
                    if (option.getString("isotheroption", "0", false).equals("1")) {
                        addOtherOption(option);
                    } else {
                        // Each option gets its own copy of the checkbox layout, inflated with no
                        // parent and added to the container below.
                        View optionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);
                        String optionValue = option.getString("value", false);

                        TextView textView = optionView.findViewById(R.id.tv_check_box_value);
                        textView.setText(optionValue);
                        textView.setTextColor(textColor);
                        ImageView imageView = optionView.findViewById(R.id.cb_field);
                        imageView.setTag(option);
                        imageView.setTag(imageView.getId(), true);
                        imageView.setContentDescription(optionValue);
                        optionIcons.add(imageView);
                        // An option whose value equals the field's "defaultvalue" starts checked
                        // and counts as a selection; with duplicate values, every matching option
                        // starts checked.
                        if (data.hasKey("defaultvalue") && optionValue.equals(data.getString("defaultvalue", false))) {
                            imageView.setSelected(true);
                            imageView.setImageDrawable(checkedDrawable);
                            textView.setTypeface(null, Typeface.BOLD);
							ViewUtils.applyFont(textView);
                            selectedOptions.add(option);
                        } else {
                            imageView.setSelected(false);
                        }
                        optionView.setOnClickListener(this);
                        optionContainer.addView(optionView);
                    }
                }

                // Reports the initial validity only for required fields that have options: valid
                // exactly when a default pre-selected something.
                if (null != fragmentRef && null != fragmentRef.get() && super.isRequired()) {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !selectedOptions.isEmpty());
                }

            }
        }

        /**
         * Handles taps on a regular row or on the "other" row. It toggles the icon, updates the
         * drawable and label weight, then either enables the "other" input or updates
         * selectedOptions. After that it reports validity and pushes the JSON.
         */
        @Override
        public void onClick(View view) {
            View imageView = view.findViewById(R.id.cb_field);
            // The "other" row has no cb_field, so the icon is looked up in the whole field
            // instead.
            imageView = imageView == null ? findViewById(R.id.iv_other) : imageView;
            if (null != imageView) {
                final TextView optionLabel = (TextView) view.findViewById(R.id.tv_check_box_value);
                imageView.setSelected(!imageView.isSelected());

                if (imageView.isSelected()) {
                    ((ImageView) imageView).setImageDrawable(checkedDrawable);
                    if (null != optionLabel) {
                        optionLabel.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    ((ImageView) imageView).setImageResource(R.drawable.checkbox_unchecked);
                    if (null != optionLabel) {
                        optionLabel.setTypeface(null, Typeface.NORMAL);
                    }
                }
                ViewUtils.applyFont(optionLabel);

                if (R.id.iv_other == imageView.getId()) {
                    if (imageView.isSelected()) {
                        otherInput.setEnabled(true);
                        // The Boolean tag is false only during applyJson, so a replayed selection
                        // neither takes focus nor opens the keyboard.
                        if ((Boolean)imageView.getTag(imageView.getId())) {
                            otherInput.requestFocus();
                            ((InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                        final ImageView optionView = (ImageView) imageView;
                        if (null != otherWatcher) {
                            otherInput.removeTextChangedListener(otherWatcher);
                        }
                        // Replaces any earlier watcher, so each "other" input carries exactly one
                        // listener.
                        otherInput.addTextChangedListener(otherWatcher = new TextWatcher() {

                            @Override
                            public void afterTextChanged(final Editable editable) {
                                // If the field is required, blank "other" text falls back to the
                                // regular selections, and any text makes it valid. If it is
                                // optional, validity simply follows whether the text is non-blank.
                                if (MultiCheckBoxField.super.isRequired()) {
                                    final boolean isEmpty = StringUtil.isBlankOrNull(editable.toString());
                                    if (isEmpty) {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !selectedOptions.isEmpty());
                                    } else {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !isEmpty);
                                    }
                                } else
                                    ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(editable.toString()));
                                if ((Boolean)optionView.getTag(optionView.getId()))
                                    ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                                findViewById(R.id.view_error).setVisibility(GONE);
                                findViewById(R.id.tv_error).setVisibility(GONE);
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }
                        });
                    }  else  {
                        // Deselecting "other" disables its input but keeps the typed text; toJson
                        // ignores that text once the icon is unselected.
                        otherInput.setEnabled(false);
                        findViewById(R.id.view_error).setVisibility(GONE);
                        findViewById(R.id.tv_error).setVisibility(GONE);
                    }
                }  else  {
                    if (imageView.isSelected()) {
                        selectedOptions.add((DataRow) imageView.getTag());
                    } else {
                        selectedOptions.remove(imageView.getTag());
                    }
                }
            }
			// Required: valid when "other" is selected with text, otherwise when at least one
			// regular option is checked. Optional with an "other" row: selecting "other" adds the
			// asterisk and demands text, and deselecting it restores the plain label and validity.
			// Optional with no "other" row: nothing is reported.
			if (super.isRequired()) {
				if (null != otherIcon && otherIcon.isSelected() && !StringUtil.isBlankOrNull(otherInput.getText().toString())) {
					((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), true);
				} else {
					((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !selectedOptions.isEmpty());
				}
			} else {
				if (null != otherIcon) {
					String label = data.getString("label", "");
					if (otherIcon.isSelected()) {
						labelView.setText(buildRequiredLabel(label));
						((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(otherInput.getText().toString()));
					} else {
						labelView.setText(label);
						((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), true);
					}
				}
			}
	        // Pushes the value only for user taps. During applyJson the flag is false, and then
	        // nothing is pushed.
	        if (null != imageView && imageView.getTag(imageView.getId()) instanceof Boolean && (Boolean) imageView.getTag(imageView.getId()))
            ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
        }

	    /**
	     * Returns true whenever "other" is selected with blank text, even for an optional field;
	     * otherwise it returns the configured flag.
	     */
	    @Override
		protected boolean isRequired() {
		    if (null != otherIcon && otherIcon.isSelected()) {
			    final String otherValue = otherInput.getText().toString();
			    if (StringUtil.isBlankOrNull(otherValue)) {
				    return true;
			    }
		    }
		    return super.isRequired();
        }

        /**
         * Selected "other" with blank text is always invalid. Otherwise an optional field is
         * valid, and a required one needs "other" text when "other" is selected, or at least one
         * regular option when it is not.
         */
        @Override
        boolean isValid() {
            if (null != otherIcon && otherIcon.isSelected() && StringUtil.isBlankOrNull(otherInput.getText().toString())) {
                return false;
            } else {
	            return !super.isRequired() || ((null == otherIcon) ? !selectedOptions.isEmpty() : (otherIcon.isSelected() ? !StringUtil.isBlankOrNull(otherInput.getText().toString()) : !selectedOptions.isEmpty()));
            }
        }

        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }

        /**
         * Builds one object per checked regular option, then one for "other" if it is selected
         * with text. For example, "A" (id 5) plus "other" (id 9) with "x" gives [{value "A",
         * optionid "5"}, {value "x", optionid "9"}], each with the field id. An empty array is
         * returned as null.
         */
        @Override
        JSONArray toJson() {

            JSONArray multiCheckBoxValues = new JSONArray();

            try {
                if (!selectedOptions.isEmpty()) {
                    for (DataRow option : selectedOptions) {
                        String valueOptionStr = option.getString("value", false);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("formfieldid", data.getString("id", false));
                        jsonObject.put( "value", valueOptionStr);
                        jsonObject.put("optionid", option.getString("id", false));
                        multiCheckBoxValues.put(jsonObject);
                    }
                }
                if (null != otherIcon && otherIcon.isSelected() && ! StringUtil.isBlankOrNull(otherInput.getText().toString())) {
	                DataRow otherOption = (DataRow) otherIcon.getTag();
	                JSONObject jsonObject = new JSONObject();
	                jsonObject.put("formfieldid", data.getString("id", false));
	                jsonObject.put("value", otherInput.getText().toString());
	                jsonObject.put("optionid", otherOption.getString("id", false));
	                multiCheckBoxValues.put(jsonObject);
	            }

            } catch (JSONException e) {
                AppConstants.Logger.error("Form : Multi Check Box Field", "Error while getting JSON : " + e.getMessage());
            }

            return multiCheckBoxValues.length() <= 0 ? null : multiCheckBoxValues;
        }

    }

    /**
     * Single-choice list built from option rows, with an optional free-text "other" entry.
     * selectedIcon and selectedLabel track the one current choice, and the icons use the same tag
     * scheme as MultiCheckBoxField.
     */
    private class RadioButtonField extends FormField implements OnClickListener {

        private List<ImageView> optionIcons;
        private TextView labelView;

        private EditText otherInput;
        private ImageView otherIcon;
		/**
		 * The currently chosen icon, either a regular one or otherIcon; it stays null until a
		 * default or a tap selects one.
		 */
		private ImageView selectedIcon = null;
        private TextView selectedLabel = null;
        private Drawable checkedDrawable;
        private TextWatcher otherWatcher;

        /**
         * bindFragment comes first, so buildView can report the initial validity.
         */
        private RadioButtonField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            optionIcons = new ArrayList<>();
            data = fieldInfo;
            checkedDrawable = ViewUtils.loadMultiplyTintedDrawable(parentView.getContext(), R.drawable.ic_radio_check, AppPrefs.getInt("actionImageOverlayColor"));
            bindFragment(fragment);
            buildView(parentView);
        }

        /**
         * Builds one row per regular option, ordered by numeric sortorder descending, and
         * preselects the row whose value equals "defaultvalue". If several rows match, the last
         * one becomes selectedIcon, although each matching icon is marked selected.
         */
        private void buildView(ViewGroup parentView) {

            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_radio_button_field, parentView);

            labelView = (TextView) findViewById(R.id.tv_label);
            int textColor = AppPrefs.getInt("textcolor");
            labelView.setTextColor(textColor);
            String label = data.getString("label", "", false);
            if (super.isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
	            labelView.setText(label);
            }

            List<DataRow> options = AppDatabase.queryList("formfieldoptions", "formfieldid", data.getString("id", false), "sortorder +0 DESC");
            if (!options.isEmpty()) {
                LinearLayout optionContainer = (LinearLayout) findViewById(R.id.ll_radio_field);
                for (DataRow option : options) {
                    if (option.getString("isotheroption", "0", false).equals("1")) {
                        addOtherOption(option);
                    } else {
                        // Radio rows reuse the checkbox row layout; only the check drawable
                        // differs.
                        View optionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);
                        String optionValue = option.getString("value", false);

                        TextView textView = (TextView) optionView.findViewById(R.id.tv_check_box_value);
                        textView.setText(optionValue);
                        textView.setTextColor(textColor);
                        ImageView imageView = (ImageView) optionView.findViewById(R.id.cb_field);
	                    imageView.setContentDescription(optionValue);
                        imageView.setTag(option);
                       	imageView.setTag(imageView.getId(), true);
                        optionView.setOnClickListener(this);
                        optionIcons.add(imageView);
                        if (data.hasKey("defaultvalue") && optionValue.equals(data.getString("defaultvalue", false))) {
                            textView.setTypeface(null, Typeface.BOLD);
							ViewUtils.applyFont(textView);
                            imageView.setSelected(true);
                            imageView.setImageDrawable(checkedDrawable);
                            selectedIcon = imageView;
                            selectedLabel = textView;
                        } else {
                            imageView.setSelected(false);
                        }
                        optionContainer.addView(optionView);
                    }
                }

                // Reports the initial validity only for a required field that has a default: valid
                // when that option's value is non-blank.
                if (null != fragmentRef && null != fragmentRef.get() && null != selectedIcon && super.isRequired()) {
                    DataRow selectedDataOption = (DataRow) selectedIcon.getTag();
                    ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(selectedDataOption.getString("value", false)));
                }

            }
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        /**
         * Same setup as the checkbox list: the layout's single "other" row, with its input
         * disabled until that option is selected.
         */
        private void addOtherOption(DataRow option) {
            final View optionContainer = findViewById(R.id.ll_other);
            optionContainer.setVisibility(VISIBLE);

            otherIcon = optionContainer.findViewById(R.id.iv_other);
            otherInput = optionContainer.findViewById(R.id.et_other);
            String placeholderText = AppPrefs.getRawString("form_place_holder_other");
            otherInput.setHint(placeholderText);
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);
            otherIcon.setTag(option);
			otherIcon.setTag(otherIcon.getId(), true);
			optionIcons.add(otherIcon);
            optionContainer.setOnClickListener(this);
            otherIcon.setContentDescription(placeholderText);
            otherInput.setContentDescription(placeholderText);

        }

        /**
         * Replays a stored choice as a tap with the Boolean tag set to false, which suppresses the
         * keyboard and the value push. For "other" it then restores the typed text.
         */
        @Override
        protected void applyJson(JSONObject json) {
            final String id = json.optString("optionid", "");
            if (!StringUtil.isBlankOrNull(id)) {
	            for (final ImageView iconView : optionIcons) {
		            final DataRow dataOption = (DataRow) iconView.getTag();
		            if (id.equals(dataOption.getString("id", false))) {
                        iconView.setTag(iconView.getId(), false);
			            onClick((View) iconView.getParent());
			            if (dataOption.getString("isotheroption", "0", false).equals("1")) {
				            otherInput.setText(json.optString("value", ""));
				            otherInput.clearFocus();
			            }
                        iconView.setTag(iconView.getId(), true);
		            }
	            }
            }
        }

        /**
         * Tapping the current choice changes nothing beyond adopting it if none was recorded, and
         * it returns before reporting. Otherwise it deselects the old choice, selects the tapped
         * one, sets up or shuts down the "other" input, then reports, pushes the value and
         * navigates.
         */
        @Override
        public void onClick(View view) {
            View imageView = view.findViewById(R.id.cb_field);
            // Unlike the checkbox list, the fallback searches only inside the tapped view, which
            // for the "other" row is its container.
            imageView = imageView == null ? view.findViewById(R.id.iv_other) : imageView;
            if (null != imageView) {
                if (imageView.isSelected()) {
                    if (null == selectedIcon) {
                        selectedIcon = (ImageView) imageView;
						ViewGroup root = (ViewGroup) selectedIcon.getParent();
                        selectedLabel = (TextView) root.findViewById(R.id.tv_check_box_value);
						if (null != selectedLabel) {
							selectedLabel.setTypeface(null, Typeface.BOLD);
						}
	                    ViewUtils.applyFont(selectedLabel);
                    }
                    return;
                } else {
                    final View oldSelectedIcon = selectedIcon;
					if (null != oldSelectedIcon) {
	                    ((ImageView) oldSelectedIcon).setSelected(false);
	                    ((ImageView) oldSelectedIcon).setImageResource(R.drawable.checkbox_unchecked);
	                    if (null != selectedLabel) {
		                    selectedLabel.setTypeface(null, Typeface.NORMAL);
	                    }
	                    ViewUtils.applyFont(selectedLabel);
                    }
                }
                // The tapped icon was unselected when it got here, so this toggle selects it.
                imageView.setSelected(!imageView.isSelected());
                if (imageView.isSelected()) {
                	((ImageView) imageView).setImageDrawable(checkedDrawable);
	                selectedIcon = (ImageView) imageView;
	                selectedLabel = (TextView) view.findViewById(R.id.tv_check_box_value);
	                if (null != selectedLabel) {
		                selectedLabel.setTypeface(null, Typeface.BOLD);
	                }
	                ViewUtils.applyFont(selectedLabel);
                } else {
                	((ImageView) imageView).setImageResource(R.drawable.checkbox_unchecked);
                }
                if (R.id.iv_other == imageView.getId()) {
                    if (imageView.isSelected()) {
                        otherInput.setEnabled(true);
                        if ((Boolean)imageView.getTag(imageView.getId())) {
                            otherInput.requestFocus();
                            ((InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                        final ImageView optionView = (ImageView) imageView;
                        if (null != otherWatcher) {
                            otherInput.removeTextChangedListener(otherWatcher);
                        }
                        otherInput.addTextChangedListener(otherWatcher = new TextWatcher() {

                            @Override
                            public void afterTextChanged(final Editable editable) {
                                ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(editable.toString()));
                                if ((Boolean)optionView.getTag(optionView.getId()))
                                    ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                                findViewById(R.id.view_error).setVisibility(GONE);
                                findViewById(R.id.tv_error).setVisibility(GONE);
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }
                        });
                    }  else  {
                        otherInput.setEnabled(false);
                        findViewById(R.id.view_error).setVisibility(GONE);
                        findViewById(R.id.tv_error).setVisibility(GONE);
                    }
                } else if (null != otherInput) {
                    otherInput.setEnabled(false);
                    findViewById(R.id.view_error).setVisibility(GONE);
                    findViewById(R.id.tv_error).setVisibility(GONE);
                }
            }

            if (null != fragmentRef && null != fragmentRef.get()) {
				// Required: an "other" choice needs non-blank text, and a regular choice is always
				// valid. Optional: selecting "other" adds the asterisk and demands text, and any
				// other choice clears it.
				if (super.isRequired()) {
					if (null != selectedIcon && R.id.iv_other == selectedIcon.getId()) {
						((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(otherInput.getText().toString()));
					} else {
						((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), (null != selectedIcon));
					}
				} else {
					if (null != otherIcon) {
						String label = data.getString("label", "", false);
						if (otherIcon.isSelected()) {
							labelView.setText(buildRequiredLabel(label));
							((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(otherInput.getText().toString()));
						} else {
							labelView.setText(label);
							((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getString("id", false), true);
						}
					}
				}
	            if (null != imageView && imageView.getTag(imageView.getId()) instanceof Boolean && (Boolean) imageView.getTag(imageView.getId()))
	            ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                navigateAfterChange();
            } 
        }

        /**
         * On the last screen, a selection whose field has a jump option moves forward; otherwise
         * it moves back. It relies on selectedIcon being set.
         */
        private void navigateAfterChange() {
           if (selectedIcon.isSelected() && lastScreen && hasPendingJump()) {
               ((FormScreenFragment)fragmentRef.get()).goForward();
           } else if (lastScreen) {
               ((FormScreenFragment)fragmentRef.get()).goBackward();
           }
        }
	    /**
	     * Same rule as the checkbox list: a selected "other" with blank text counts as required,
	     * even for an optional field.
	     */
	    @Override
	    protected boolean isRequired() {
		    if (null != otherIcon && otherIcon.isSelected()) {
			    final String otherValue = otherInput.getText().toString();
			    if (StringUtil.isBlankOrNull(otherValue)) {
				    return true;
			    }
		    }
		    return super.isRequired();
        }

        /**
         * Selected "other" with blank text is invalid. Otherwise an optional field is valid, and a
         * required one needs a selection, or text when "other" is chosen.
         */
        @Override
        boolean isValid() {
            if (null != otherIcon && otherIcon.isSelected() && StringUtil.isBlankOrNull(otherInput.getText().toString())) {
                return false;
            } else {
	            return !super.isRequired() || ((null == otherIcon || !otherIcon.isSelected()) ? (selectedIcon != null) : !StringUtil.isBlankOrNull(otherInput.getText().toString()));
            }
        }

        @Override
        protected boolean hasPendingJump() {
            return hasJumpOption(data.getString("id", false));
        }

        /**
         * "Other" sends its typed text with its own option id and does not check for blank text. A
         * regular choice sends its option's value and id, and returns null when nothing is
         * selected or the value is blank.
         */
        @Override
        JSONObject toJson() {

            String value, optionId;
			if (null != otherIcon && otherIcon.isSelected()) {
				value = otherInput.getText().toString();
				optionId = ((DataRow) otherIcon.getTag()).getString("id", false);
			} else {
				if (null == selectedIcon)
					return null;

				DataRow selectedDataOption = (DataRow) selectedIcon.getTag();

				if (StringUtil.isBlankOrNull(selectedDataOption.getString("value", false)))
					return null;
				
				value = selectedDataOption.getString("value", false);
				optionId = selectedDataOption.getString("id", false);
			}

            try {
                JSONObject radioButtonValue = new JSONObject();
                radioButtonValue.put("formfieldid", data.getString("id", false));
                radioButtonValue.put("value", value);
                radioButtonValue.put("optionid", optionId);
                return radioButtonValue;
            } catch (JSONException e) {
                AppConstants.Logger.error("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
            }

            return null;
        }

        /**
         * Looks up the next screen by the selected option's stored value. For "other", that is the
         * option row's value, not the typed text; with no choice it returns "".
         */
        protected String getDisplayValue() {
            if (null != selectedIcon) {
	            DataRow selectedDataOption = (DataRow) selectedIcon.getTag();
	            String value = selectedDataOption.getString("value", false);
	            return getNextScreenIdForOption(data.getString("id", false), value);
            } else {
	            return "";
            }
        }

        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }

    }

    /**
     * Read-only text box that opens a list of option values. Picking one sets the text, and the
     * watcher then handles validity, the value and navigation.
     */
    private class DropDownField extends FormField {

        private EditText input;

        private DropDownField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            data = fieldInfo;
            buildView(parentView);
            bindFragment(fragment);
        }

        /**
         * Reports the initial validity for required fields. After that, each text change reports
         * validity, pushes the value and, on the last screen, moves forward when the text is
         * non-blank and the field has a jump option, or back in every other case.
         */
        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
            if (isRequired()) {
                ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(input.getText().toString()));
            }
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(final Editable editable) {
                    if (isRequired())
                        ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(editable.toString()));
                    ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                    if (!StringUtil.isBlankOrNull(editable.toString()) && lastScreen && hasPendingJump()) {
                        ((FormScreenFragment)fragmentRef.get()).goForward();
                        // Returning here stops the goBackward below from also running after
                        // goForward.
                        return;
                    }
                    if (lastScreen)
                        ((FormScreenFragment)fragmentRef.get()).goBackward();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        private void buildView(ViewGroup parentView) {

            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_text_input_field, parentView);

            final TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(AppPrefs.getInt("textcolor"));
            String fieldLabel = data.getString("label", "", false);
            if (isRequired()) {
	            label.setText(buildRequiredLabel(fieldLabel));
            } else {
	            label.setText(fieldLabel);
            }
            
            input = (EditText) findViewById(R.id.et_input);
            // With no cursor and no focus, a tap opens the list instead of the keyboard.
            input.setCursorVisible(false);
            if (data.hasKey("placeholder")) {
                input.setHint(data.getString("placeholder", false));
            }
            if (data.hasKey("defaultvalue")) {
                input.setText(data.getString("defaultvalue", false));
            }
            input.setFocusable(false);
            input.setMaxLines(5);
            input.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOptions();
                }
            });
            input.setContentDescription(fieldLabel);
        }

        /**
         * Queries the options on every tap, so database changes show up the next time the list
         * opens. With no options, no dialog appears.
         */
        private void showOptions() {

            List<DataRow> options = AppDatabase.queryList("formfieldoptions", "formfieldid", data.getString("id", false), "sortorder +0 DESC");
            if (options.isEmpty())
                return;
            List<String> optionsValue = new ArrayList<>(options.size());
            for (DataRow option : options) {
                optionsValue.add(option.getString("value", false));
            }

            // The dialog is created before the listener is set, so the item listener can dismiss
            // it after writing the picked value.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            ListView listView = new ListView(getContext());
            builder.setView(listView);

            final AlertDialog dialog = builder.create();

            final OptionAdapter adapter = new OptionAdapter(getContext(), android.R.layout.simple_spinner_item, optionsValue);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    input.setText(adapter.getItem(i));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        /**
         * Setting the text fires the watcher, so restoring a value also reports it and may
         * navigate on the last screen.
         */
        @Override
        protected void applyJson(JSONObject json) {
            input.setText(json.optString("value", ""));
        }

        @Override
        protected boolean hasPendingJump() {
            return hasJumpOption(data.getString("id", false));
        }

        /**
         * Valid only with non-blank text, whatever the required flag says.
         */
        @Override
        boolean isValid() {
            return !StringUtil.isBlankOrNull(input.getText().toString());
        }

        /**
         * Uses the displayed text as the option value. Blank text drops the value filter, so the
         * field's first option answers.
         */
        @Override
        protected String getDisplayValue() {
            return getNextScreenIdForOption(data.getString("id", false), input.getText().toString());
        }

        /**
         * Sends the chosen option text as is, or null when nothing has been picked.
         */
        @Override
        JSONObject toJson() {

            String value = input.getText().toString();
            if (StringUtil.isBlankOrNull(value))
                return null;

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getString("id", false));
                json.put("value", value);
                return json;
            } catch (JSONException e) {
                AppConstants.Logger.error("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
            }

            return null;
        }

        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }

        /**
         * Builds a fresh TextView for each row, ignoring convertView. Sizes are raw pixels: a
         * minimum height of 200 and side padding of 60.
         */
        private class OptionAdapter extends ArrayAdapter<String> {

            private LinearLayout.LayoutParams params;
            private int textColor;

            private OptionAdapter(Context context, int resource, List<String> objects) {
                super(context, resource, objects);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textColor = AppPrefs.getInt("textcolor");
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView item = new TextView(getContext());
                item.setLayoutParams(params);
                item.setText(getItem(position));
                item.setMinHeight(200);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(60, 0, 60, 0);
                item.setTextColor(textColor);
				ViewUtils.applyFont(item);

                return item;
            }

        }
    }

    /**
     * Read-only text box filled from date and time pickers. `calendar` holds the chosen moment,
     * and its millisecond value is sent with the formatted text.
     */
    private class DateTimeField extends FormField {

        private EditText input;
        // 1: date, 2: time, 3: date and time
        private int mode;
        /**
         * Stays null until a picker runs or applyJson restores a value; toJson returns null while
         * it is null, so a default text alone sends nothing.
         */
        private Calendar calendar;

        /**
         * `mode` is stored before the views are built, so the click listener always sees it.
         */
        private DateTimeField(int mode, ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            this.mode = mode;
            data = fieldInfo;
            buildView(parentView);
            bindFragment(fragment);
        }

        /**
         * Same pattern as the text fields: initial validity when required, then validity and JSON
         * on every edit.
         */
        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference(fragment);
            if (isRequired()) {
                ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(input.getText().toString()));
            }
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                    if (isRequired())
                        ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), !StringUtil.isBlankOrNull(editable.toString()));
                    ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        private void buildView(ViewGroup parentView) {

            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_text_input_field, parentView);

            final TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(AppPrefs.getInt("textcolor"));
            String fieldLabel = data.getString("label", "", false);
            if (isRequired()) {
	            label.setText(buildRequiredLabel(fieldLabel));
            } else {
	            label.setText(fieldLabel);
            }
            
            input = (EditText) findViewById(R.id.et_input);
            input.setCursorVisible(false);
            if (data.hasKey("placeholder")) {
                input.setHint(data.getString("placeholder", false));
            }
            if (data.hasKey("defaultvalue")) {
                input.setText(data.getString("defaultvalue", false));
            }
            // Not focusable, so a tap opens the pickers rather than the keyboard.
            input.setFocusable(false);
            input.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mode 3 starts with the date picker, and onDateSet then chains to the time
                    // picker.
                    switch (mode) {
                        case 1 :
	                        openDatePicker();
                            break;
                        case 2 :
	                        openTimePicker();
                            break;
                        case 3 :
	                        openDatePicker();
                            break;
                    }
                }
            });
            input.setContentDescription(fieldLabel);
        }

        /**
         * Starts from a new "now" each time, so the picker opens on today rather than on the last
         * choice. onDateSet keeps the time of day from that moment.
         */
        private void openDatePicker() {
            calendar = Calendar.getInstance();
            new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    calendar.set(year, month, day);
                    if (3 == mode) {
                        openTimePicker();
                    } else {
                        Date cDate = new Date(calendar.getTimeInMillis());
                        String eventDate = DateFormatter.formatEventDate(getContext(), cDate);
                        input.setText(eventDate);
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }

        /**
         * Reuses the calendar from the date step, or from an earlier pick, so in mode 3 the chosen
         * date is kept. The dialog starts at that calendar's hour and minute.
         */
        private void openTimePicker() {
            if (null == calendar)
                calendar = Calendar.getInstance();
            final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker tp, int h, int m) {
                        // Only hours and minutes are set, so seconds and milliseconds remain from
                        // when the calendar was created.
                        calendar.set(Calendar.HOUR_OF_DAY, h);
                        calendar.set(Calendar.MINUTE, m);
                        Date cDate = new Date(calendar.getTimeInMillis());
                        if (3 == mode) {
                            String eventDateTime = DateFormatter.formatDateTimeLocalized(getContext(), cDate);
                            input.setText(eventDateTime);
                        } else {
                            String eventTime = DateFormatter.formatEventTime(getContext(), cDate);
                            input.setText(eventTime);
                        }
                    }
                };
            DialogFactory.showTimePicker(getContext(), listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }

        /**
         * Restores the instant from "TimeInMillis", defaulting to now, and removes that key from
         * the caller's object. Setting the text then fires the watcher, which pushes JSON that
         * contains the key again.
         */
        @Override
        protected void applyJson(JSONObject json) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(json.optLong("TimeInMillis", Calendar.getInstance().getTimeInMillis()));
            json.remove("TimeInMillis");
            input.setText(json.optString("value", ""));
        }

        @Override
        boolean isValid() {
            return !isRequired() || !StringUtil.isBlankOrNull(input.getText().toString());
        }

        /**
         * Produces, for example, {"formfieldid": id, "TimeInMillis": 1500000000000, "value":
         * "<formatted text>"}, or null when no calendar exists or the text is blank.
         */
        @Override
        JSONObject toJson() {

            if (null == calendar)
                return null;

            String value = input.getText().toString();
            if (StringUtil.isBlankOrNull(value))
                return null;
            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getString("id", false));
                json.put("TimeInMillis", calendar.getTimeInMillis());
                json.put("value", value);
                return json;
            } catch (JSONException e) {
                AppConstants.Logger.error("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }

    }

    /**
     * Picture picked from the camera or the gallery. A tap offers the sources; permissions and
     * activity results come back through FormFieldView. The file is shrunk off the main thread
     * when it is large and then shown, and its path is reported as the value.
     */
    private class PictureField extends FormField implements OnClickListener {

        private ImageView pictureView;
        private View pictureInfo;
        /**
         * pictureValue is the path that gets sent; tempPath is the camera output file, remembered
         * while the camera activity runs.
         */
        private String pictureValue, tempPath;

        private ProgressBar progressBar;

        /**
         * fragmentRef is set before buildView. No initial validity is reported; the first report
         * happens when a picture is set or cleared.
         */
        private PictureField(ViewGroup parentView, DataRow fieldInfo, Fragment fragment) {
            data = fieldInfo;
            fragmentRef = new WeakReference(fragment);
            buildView(parentView);
        }

        /**
         * Shows the "select picture" panel and keeps the image hidden until one is set; a tap on
         * either opens the options.
         */
        private void buildView(ViewGroup parentView) {

            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.layout_form_image_field, parentView);
            
            final TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(AppPrefs.getInt("textcolor"));
	        label.setVisibility(VISIBLE);
	        String fieldLabel = data.getString("label", "", false);
	        if (isRequired()) {
		        label.setText(buildRequiredLabel(fieldLabel));
	        } else {
		        label.setText(fieldLabel);
	        }

            pictureView = (ImageView) findViewById(R.id.iv_image_field);

            pictureInfo = findViewById(R.id.ll_picture_field_info);
            pictureInfo.setBackgroundColor(Color.parseColor("#F4F6F8"));
            pictureInfo.setVisibility(VISIBLE);
            TextView pictureInfoLabel = (TextView) findViewById(R.id.tv_picture_field_info);
            String selectPicture = AppPrefs.getRawString("form_label_select_picture");
            pictureInfoLabel.setText(selectPicture);
            pictureInfo.setOnClickListener(this);
            pictureView.setOnClickListener(this);
	        pictureInfo.setContentDescription(selectPicture);
	        pictureView.setContentDescription(AppPrefs.getRawString("general_label_image"));
            progressBar = (ProgressBar) FormFieldView.this.findViewById(R.id.pb_loading);
        }

        private boolean isGalleryAllowed() {
            return getResources().getBoolean(R.bool.allow_import_from_camera_roll);
        }

        /**
         * Registers this view as the fragment's result handler before anything is launched. With
         * no picture yet, a single available source opens directly; otherwise a dialog offers the
         * sources, plus delete once a picture exists. With neither source, nothing happens.
         */
        private void showPictureOptions() {

            if (null == fragmentRef || null == fragmentRef.get())
                return;

            final String optionCamera = AppPrefs.getRawString("form_action_take_picture");
            final String optionGallery = AppPrefs.getRawString("form_action_open_gallery");
            final String optionDelete = AppPrefs.getRawString("form_action_delete");
			if (fragmentRef.get() instanceof FormScreenFragment) {
				((FormScreenFragment)fragmentRef.get()).setResultHandler(FormFieldView.this);
			}
            PackageManager packageManager = getContext().getPackageManager();
            boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean hasGallery = isGalleryAllowed();

            if (!hasCamera && !hasGallery)
                return;

            if (StringUtil.isBlankOrNull(pictureValue)) {
	            if (hasCamera && hasGallery) {
		            choices = new CharSequence[]{optionCamera, optionGallery};
	            } else if (hasCamera) {
		            openCameraWithPermission();
		            return;
	            } else {
		            openGalleryWithPermission();
		            return;
	            }
            } else {
	            if (hasCamera && hasGallery) {
		            choices = new CharSequence[]{optionCamera, optionGallery, optionDelete};
	            } else if (!hasCamera && !hasGallery) {
		            choices = new CharSequence[]{optionDelete};
	            } else if (hasCamera){
		            choices = new CharSequence[]{optionCamera, optionDelete};
	            } else {
		            choices = new CharSequence[]{optionGallery, optionDelete};
	            }
            }
            
            new AlertDialog
	            .Builder(getContext())
                .setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// The chosen item is identified by its label text.
						String selectedOption = (String) choices[which];
						if(selectedOption.equals(optionCamera)) {
							openCameraWithPermission();
						}else if(selectedOption.equals(optionGallery)) {
							openGalleryWithPermission();
						}else if(selectedOption.equals(optionDelete)) {
							clearPicture();
						}
					}
				}).show();
        }
        
        /**
         * When the helper reports no camera permission, both CAMERA and WRITE_EXTERNAL_STORAGE
         * must already be granted, or all three storage and camera permissions are requested under
         * 777. When the helper reports permission, capture starts at once.
         */
        private void openCameraWithPermission() {
	        if (!NetworkState.hasPermission(getContext(), "CAMERA")) {
		        if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) &&
	                    PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			        startCameraCapture();
		        } else {
			        // The request goes through the fragment's activity, so the result arrives
			        // there and reaches this field only if it is forwarded through
			        // onRequestPermissionsResult.
			        ActivityCompat.requestPermissions(fragmentRef.get().getActivity(),
					        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					        777);
		        }
	        } else {
		        startCameraCapture();
	        }
        }

		/**
		 * Needs both storage permissions; otherwise it requests them under 778 and continues in
		 * onPermissionsResult.
		 */
		private void openGalleryWithPermission() {
	        if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
			        PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        openGallery();
	        } else {
		        ActivityCompat.requestPermissions(fragmentRef.get().getActivity(),
				        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        778);
	        }
        }
        
        /**
         * Creates an empty file in the public Pictures folder, named from the current time plus
         * the random digits createTempFile adds, for example "01022020103000123.png". It asks the
         * camera to write there and keeps the path in tempPath for result 779.
         */
        private void startCameraCapture() {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //                  create a file to save the image
                File internalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
                String fileName = simpleDateFormat.format(new Date());
                // createTempFile requires the prefix to be at least three characters long, which
                // the 14-digit timestamp always is.
                File file = File.createTempFile(fileName, ".png", internalStorage);
                tempPath = file.getAbsolutePath();

                //                  set the image file name
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
	                    FileProvider.getUriForFile(getContext(),
                                getContext().getPackageName() + ".fileprovider", file) :
                        Uri.fromFile(file));

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Start the Intent
                fragmentRef.get().startActivityForResult(intent, 779);
            } catch (Exception ignored) {
                Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Opens a picker over the internal media store filtered to images, and handles the result
         * as 780.
         */
        private void openGallery() {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            fragmentRef.get().startActivityForResult(photoPickerIntent, 780);
        }

        /**
         * Resets to the "select picture" panel and reports the field as invalid and its value as
         * null, whether or not the field is required.
         */
        private void clearPicture() {
            pictureInfo.setVisibility(VISIBLE);
            pictureView.setVisibility(GONE);
            pictureView.setImageDrawable(null);
            pictureValue = null;
            ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), false);
            ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
        }

        /**
         * Restores a saved local path and displays it straight away, without scaling.
         */
        @Override
        protected void applyJson(JSONObject json) {
            pictureValue = json.optString("value", "");
            setPicture(new File(pictureValue));
        }

        /**
         * Ignores cancelled or failed results. 779 checks that the camera actually wrote a
         * non-empty file before decoding it. 780 turns the gallery URI into a file path, trying
         * the media-store form of the URI when the first lookup fails.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if(resultCode == Activity.RESULT_OK) {
                switch (requestCode) {

                    case 779 : {
                        if (StringUtil.isBlankOrNull(tempPath))
                            return;

                        File pictureFile = new File(tempPath);
                        // A missing or zero-length file means the capture produced nothing, so
                        // tempPath is cleared and the panel stays as it was.
                        if (!pictureFile.exists() || 0 >= pictureFile.length()) {
                            tempPath = null;
                            return;
                        }

                        progressBar.setVisibility(VISIBLE);
                        ImageUtil.loadBitmapAsync(tempPath, this::onBitmapLoaded);
                    }
                    break;
                    case 780 : {

                        Uri imageUri = intent.getData();
                        String pictureFilePath = ImageUtil.getFilePathFromUri(getContext(), imageUri);
                        if (StringUtil.isBlankOrNull(pictureFilePath)) {
                            Uri optimalUri = ImageUtil.toMediaUri(getContext().getApplicationContext(), imageUri);
                            pictureFilePath = ImageUtil.getFilePathFromUri(getContext(), optimalUri);
                            if (StringUtil.isBlankOrNull(pictureFilePath)) {
	                            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        progressBar.setVisibility(VISIBLE);
                        File imageFile = new File(pictureFilePath);
                        if (imageFile.exists()) {
                            pictureValue = pictureFilePath;
                            loadScaledPicture(pictureValue);
                        }

                    }
                }
            }
        }

        /**
         * The decoded bitmap only confirms that the file is readable; scaling then reads it again
         * from tempPath.
         */
        private void onBitmapLoaded(Bitmap bitmap) {
            if (null == bitmap) {
                return;
            }

            pictureValue = tempPath;
            loadScaledPicture(pictureValue);
        }

        /**
         * downscaleImage runs on the IO scheduler, and onPathLoaded or onLoadError runs on the
         * main thread, where view changes must happen.
         */
        private void loadScaledPicture(final String path) {
            Observable.fromCallable(() -> downscaleImage(path))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((functionError) -> onLoadError(functionError))
                .subscribe((loadedPath) -> onPathLoaded(loadedPath), (error) -> onLoadError(error));
        }

        /**
         * Integer division rounds down, so a 1.9 MB file counts as 1 and is kept, and only files
         * of 2 MB or more are shrunk. Each pass halves the width and height and re-saves as PNG in
         * the app's files folder until the size rounds down to 1 MB or less. For example, a 9 MB
         * 6000×4000 image may go to 3000×2000 and then to 1500×1000.
         */
        private String downscaleImage(String filepath) throws Exception {
            File pictureFile = new File(filepath);
            long sizeInMB = pictureFile.length() / (1024 * 1024);
            if (1 < sizeInMB) {
                String source = filepath;
                // Assigned on the IO thread, so pictureValue already points at the copy before the
                // main thread is notified.
                pictureValue = File.createTempFile(pictureFile.getName(), ".png", getContext().getFilesDir()).getAbsolutePath();
                do {
                    Bitmap bitmap = BitmapFactory.decodeFile(source);
                    ImageUtil.resizeAndSave(source, pictureValue, Bitmap.CompressFormat.PNG, 100, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    // After the first pass, the loop reads and overwrites the same copy, so the
                    // original file is never modified.
                    source = pictureValue;
                    pictureFile = new File(pictureValue);
                    sizeInMB = pictureFile.length() / (1024 * 1024);
                } while (1 < sizeInMB);
            }
            return pictureValue;
        }

        /**
         * The progress bar is hidden whether or not a path came back.
         */
        private void onPathLoaded(String filepath) {
            if (!StringUtil.isBlankOrNull(filepath)) {
                setPicture(new File(filepath));
            }
            progressBar.setVisibility(GONE);
        }

        private void onLoadError(Throwable throwable) {
            progressBar.setVisibility(GONE);
        }

        /**
         * Reads only the image bounds, which gives its size without loading the pixels. It shows
         * the image, fitting it to the screen width when it is wider than that width in dp, then
         * reports the field valid and pushes the path.
         */
        private void setPicture(File picture) {
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri =
	                    FileProvider.getUriForFile(getContext(), getContext().getPackageName() +
			                    ".fileprovider", picture);
            } else {
                imageUri = Uri.fromFile(picture);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
            final int imageHeight = options.outHeight;
            final int imageWidth = options.outWidth;

            pictureInfo.setVisibility(GONE);
            pictureView.setVisibility(VISIBLE);
            pictureView.setPadding(0, 0, 0, 0);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            float dpWidth = metrics.widthPixels / metrics.density;

            if (0 < dpWidth && imageWidth >= dpWidth) {
                // Keeps the aspect ratio at full screen width. On a 1080 px screen at density 3,
                // dpWidth is 360; a 1440×960 image gives 960 / (1440 / 360) = 240 dp, so 720 px
                // high by 1080 px wide.
                int dpHeight = Math.round((imageHeight / ((float)imageWidth / dpWidth)) * metrics.density);
                ImageUtil.showImageFromUriResized(pictureView, imageUri, dpHeight, metrics.widthPixels);
            } else {
                ImageUtil.showImageFromUri(pictureView, imageUri);
            }

            ((FormScreenFragment)fragmentRef.get()).setFieldValid(data.getString("id", false), true);
            ((FormScreenFragment)fragmentRef.get()).setFieldValue(data, toJson());
        }

        /**
         * Flags the value with "KEY_FORM_ENCODE_FIELD_VALUE" and sends the local file path, or
         * null when there is no picture.
         */
        @Override
        JSONObject toJson() {
            if (StringUtil.isBlankOrNull(pictureValue))
                return null;
            try {
                final JSONObject json = new JSONObject();
                json.put("formfieldid", data.getString("id", false));
                json.put("KEY_FORM_ENCODE_FIELD_VALUE", true);
                json.put("value", pictureValue);
                return json;
            } catch (JSONException e) {
	            AppConstants.Logger.error("Form : Picture Input Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }
        
		@Override
		public void onClick(View view) {
			showPictureOptions();
		}

        @Override
        boolean isValid() {
            return !StringUtil.isBlankOrNull(pictureValue);
        }

		/**
		 * Continues the camera flow (777) or the gallery flow (778) only if every returned result
		 * is PERMISSION_GRANTED; a null or empty array also passes. Other request codes are
		 * ignored.
		 */
		@Override
        protected void onPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
            switch (requestCode){
                case 777:
                case 778:
                    boolean permissionsAllowed = true;
                    if(grantedResults != null) {
                        for(int grantedResult: grantedResults) {
                            if(grantedResult != PackageManager.PERMISSION_GRANTED) {
                                permissionsAllowed = false;
                            }
                        }
                    }
                    if(permissionsAllowed) {
                        if(777 == requestCode) {
                            startCameraCapture();
                        } else {
                            openGallery();
                        }
                    }
            }
        }

        @Override
        void showError(){
            final View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView errorText = (TextView) findViewById(R.id.tv_error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(Color.parseColor("#D0021B"));
            errorText.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorText.setText(AppPrefs.getRawString("form_error_required").toUpperCase());
        }
    }
    
    /**
     * Display-only picture whose URL comes from the row's "label". A background task downloads the
     * bitmap only to learn its size, and ImageUtil then shows the image by URL at a fitting size.
     * It is always valid and sends no data.
     */
    private class ImageField extends FormField implements BackgroundTaskUtil.TaskCallback {

        private ImageView imageView;

        private ImageField(ViewGroup parentView, DataRow fieldInfo) {
            data = fieldInfo;
            buildView(parentView);
        }

        /**
         * A blank URL leaves the view empty: nothing is inflated and no task runs.
         */
        private void buildView(ViewGroup parentView) {

            String imageUrl = data.getString("label",false);
            if (StringUtil.isBlankOrNull(imageUrl))
                return;

            final Context context = getContext().getApplicationContext();
            LayoutInflater li = LayoutInflater.from(context);
            li.inflate(R.layout.layout_form_image_field, parentView);

            imageView = (ImageView) findViewById(R.id.iv_image_field);
            imageView.setVisibility(VISIBLE);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setContentDescription(AppPrefs.getRawString("general_label_image"));
            BackgroundTaskUtil.executeTask(this, "DownloadImageTask", imageUrl);
        }

        /**
         * Answers the task callback's getContext with this view's context. Inside this class,
         * getContext calls resolve to this method.
         */
        @Override
        public Context getContext() {
            return FormFieldView.this.getContext();
        }

        /**
         * Receives the URL passed to executeTask and returns the loaded bitmap, which
         * onTaskComplete checks for null.
         */
        @Override
        public Object doTask(String taskName, Object parameter) {
            String imageURL = (String) parameter;
            return ImageUtil.loadBitmap(imageURL);
        }

        @Override
        public void onTaskPreExecute(String taskName) {

        }

        /**
         * Uses the bitmap only for its dimensions. An image narrower than the screen width in dp
         * is shown as is; a wider one is scaled to the full pixel width using the same formula as
         * PictureField.setPicture. A zero width falls back to a plain showImage, and a null result
         * shows nothing.
         */
        @Override
        public void onTaskComplete(String taskName, Object result) {
            if (null != result && result instanceof Bitmap) {
                int imageHeight = ((Bitmap)result).getHeight();
                int imageWidth = ((Bitmap)result).getWidth();
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                float widthDp = metrics.widthPixels / metrics.density;
                if (0 < widthDp) {
                    if (widthDp > imageWidth) {
	                    ImageUtil.showImageWithPlaceholder(imageView, data.getString("label", false), R.drawable.form_picture);
                    } else {
                        int dpHeight = Math.round((imageHeight / ((float)imageWidth / widthDp)) * metrics.density);
	                    ImageUtil.showImageResizedPlaceholder(imageView, data.getString("label", false), dpHeight, metrics.widthPixels, R.drawable.form_picture);
                    }
                } else {
	                ImageUtil.showImage(imageView, data.getString("label", false));
                }
            }
        }

        @Override
        public void onTaskCancelled(String taskName, Object result) {

        }

		@Override
		boolean isValid() {
			return true;
		}

		@Override
		JSONObject toJson() {
			return null;
		}

		@Override
		void showError() {
		}
	}
}
