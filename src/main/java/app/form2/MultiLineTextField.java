/*
 * Takes free multi-line text for one form field. buildView inflates the multi-line layout, shows
 * the label and fills in any stored default. getJSONString sends the typed text with the field id.
 * isValid and validate apply the required rule and highlight the row with errorColor when a
 * required field is empty.
 */
package app.form2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRow;
import com.melvovio.sisglobalforum20197935.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiLineTextField extends FormField {

    private EditText editText;
    private DataRow formField;

    public MultiLineTextField(Fragment context, DataRow f, Bundle savedInstanceState) {
        super(context, f, savedInstanceState);
        // Must be assigned before buildView, which reads the label and the default from it.
        this.formField = f;
        buildView();
    }


    @Override
    public String getJSONString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("formfieldid", formField.getString("id"));
            obj.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    public void validate() {
        // When the field is not required the highlight is always cleared, so an earlier error
        // color cannot stay on the row.
        if(formField.getString("required", "").equals("yes")) {
            if(!isValid()) {
                findViewById(R.id.parent).setBackgroundColor(errorColor);
            } else {
                findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void buildView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput_multi, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getString("label", ""));
        editText = (EditText) findViewById(R.id.edittext);

        if(formField.hasValue("defaultvalue")) {
            editText.setText(formField.getString("defaultvalue"));
        }
    }

    @Override
    public boolean isValid() {
        // Required means the exact text "yes"; after that, any non-empty text passes, even spaces
        // alone.
        if(formField.getString("required", "").equals("yes")) {
            if(editText.getText().length() != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

}
