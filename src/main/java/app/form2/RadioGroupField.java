/*
 * Offers this field's stored options as radio buttons and keeps the text of the selected option as
 * the answer. buildView creates one RadioButton for each row in "formfieldoptions", checks the one
 * equal to the field's default and collects them all in radioButtons. getJSONString, getNextPageId
 * and isValid then scan that list for checked buttons. The option rows also steer page flow:
 * hasNextScreen tells whether any option names a next screen, and getNextPageId maps the checked
 * option to its next-screen id.
 */
package app.form2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.AppDatabase;
import com.melvovio.app.utils.DataRow;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupField extends FormField {


    /**
     * Filled by buildView in option order; the checked-state scans in this class read from it
     * rather than from the group view.
     */
    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
    private DataRow formField;

    public RadioGroupField(Fragment context, DataRow f, Bundle savedInstanceState) {
        super(context, f, savedInstanceState);
        this.formField = f;
        buildView();

    }


    @Override
    public String getJSONString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("formfieldid", formField.getString("id"));
            // The texts of checked buttons are joined together; with the single-selection listener
            // this is one option's text, or "" when nothing is checked.
            String value = "";
            for(RadioButton rb : radioButtons) {
                if(rb.isChecked()) {
                    value += rb.getText();
                }
            }
            obj.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Builds the same value as getJSONString, then looks up the option row matching that text and
     * this field's id; for example, it's is sent as 'it''s'. A matched row without a next-screen
     * id gives "0".
     */
    @Override
    public String getNextPageId(){
        String value = "";
        for(RadioButton rb : radioButtons) {
            if(rb.isChecked()) {
                value += rb.getText();
            }
        }

        // single quotes are doubled so the value stays inside the SQL literal
        String nextPageId = AppDatabase.
                getRowWhere("formfieldoptions", "value == '" + value.replace("'", "''") + "' AND formfieldid", formField.getString("id")).
                getString("formflow_nextscreenid", "0");

        return nextPageId;
    }


    @Override
    public void validate() {
        if(formField.getString("required", "").equals("yes")) {
            if(!isValid()) {
                // The highlight goes on the group view itself, not on a parent row.
                findViewById(R.id.group).setBackgroundColor(errorColor);
            } else {
                findViewById(R.id.group).setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            findViewById(R.id.group).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void buildView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_radio_group, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getString("label", ""));

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group);

        List<DataRow> options = AppDatabase.queryWhere("formfieldoptions", "formfieldid",formField.getString("id"));
        for(DataRow option : options) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(option.getString("value"));

            // A default that matches no option leaves every button unchecked.
            if(formField.hasValue("defaultvalue")) {
                if(option.getString("value").equals(formField.getString("defaultvalue"))) {
                    radioGroup.clearCheck();
                    radioButton.setChecked(true);
                }
            }

            // keep a single selection by unchecking every other button in the group
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        // Each child of the group is cast to RadioButton, so the group layout must
                        // hold only radio buttons for this loop to work.
                        for(int i = 0; i < radioGroup.getChildCount(); i++) {
                            ((RadioButton)radioGroup.getChildAt(i)).setChecked(false);
                        }
                        radioButton.setChecked(true);
                    }
                }
            });
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }


    }

    @Override
    public boolean isValid() {

        if(formField.getString("required", "").equals("yes")) {
            for(RadioButton rb : radioButtons) {
                if(rb.isChecked()) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }


    /**
     * True once any option's next-screen id differs from "0"; false for a field with no options.
     */
    @Override
    public boolean hasNextScreen() {
        List<DataRow> options = AppDatabase.queryWhere("formfieldoptions", "formfieldid", formField.getString("id"));
        boolean skippable = false;
        for(DataRow dr : options) {
            if(!dr.getString("formflow_nextscreenid").equals("0")) {
                skippable = true;
                break;
            }
        }
        return skippable;
    }
}
