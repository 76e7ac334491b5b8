/*
 * Telephone text input, built from its own layout and labelled and prefilled from the field data.
 * Its raw text is submitted without any format check, and only an empty required entry is invalid.
 * buildView() runs from the constructor after the field data is stored, because it reads that
 * data.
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

public class TelephoneField extends FormField {

	private EditText editText;
	private DataRow fieldData;

	public TelephoneField(Fragment frag, DataRow fielddata, Bundle args) {
		super(frag, fielddata, args);
		this.fieldData = fielddata;
		buildView();
	}

	@Override
	public String getJSONString() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("formfieldid", fieldData.get("id"));
			obj.put("value", editText.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	@Override
	public void validate() {
		if (fieldData.getOrDefault("required", "").equals("yes") && !isValid()) {
			// Highlights the whole container, not just the edit box, with the shared error colour.
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		} else {
			findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void buildView() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_telephoneinput, this);

		TextView textView = (TextView) findViewById(R.id.label);
		textView.setText(fieldData.getOrDefault("label", ""));

		editText = (EditText) findViewById(R.id.edittext);

		if (fieldData.has("defaultvalue")) {
			// Key presence decides, so an empty default still replaces the layout's text.
			editText.setText(fieldData.get("defaultvalue"));
		}
	}

	@Override
	public boolean isValid() {
		if (fieldData.getOrDefault("required", "").equals("yes")) {
			// Any characters count, so "abc" passes for a required field.
			return editText.getText().length() != 0;
		} else {
			return true;
		}
	}
}
