/*
 * Shows one checkbox, labelled from the field data, and submits its state as "1" or "0". The
 * constructor stores the field data before building the view because buildView() reads it.
 */
package app.form2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRow;
import com.melvovio.sisglobalforum20197935.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxField extends FormField {

	private CheckBox checkBox;
	private DataRow fieldData;

	public CheckboxField(Fragment frag, DataRow fielddata, Bundle args) {
		super(frag, fielddata, args);
		this.fieldData = fielddata;
		buildView();
	}

	@Override
	public String getJSONString() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("formfieldid", fieldData.get("id"));
			obj.put("value", checkBox.isChecked() ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	@Override
	public void validate() {
		if (fieldData.getOrDefault("required", "").equals("yes") && !isValid()) {
			// R.id.label is the checkbox itself, so the box takes the error colour. A non-required
			// field is always reset to transparent, even when unchecked.
			findViewById(R.id.label).setBackgroundColor(errorColor);
		} else {
			findViewById(R.id.label).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void buildView() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_checkboxes, this);
		checkBox = (CheckBox) findViewById(R.id.label);
		checkBox.setText(fieldData.getOrDefault("label", ""));
	}

	@Override
	public boolean isValid() {
		// Being valid means being checked, so a required checkbox passes only once it is ticked.
		return checkBox.isChecked();
	}
}
