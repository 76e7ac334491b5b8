/*
 * Produces a form field with no visible view whose JSON carries the barcode from the arguments
 * bundle, but only when the field's default value is the lead-code placeholder. It never fails
 * validation.
 */
package app.form2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRow;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeField extends FormField {

	private DataRow fieldData;
	private Bundle args;

	public BarcodeField(Fragment frag, DataRow fielddata, Bundle args) {
		super(frag, fielddata, args);
		this.fieldData = fielddata;
		this.args = args;
	}

	@Override
	public String getJSONString() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("formfieldid", fieldData.get("id"));
			String defaultValue = fieldData.getOrDefault("defaultvalue", "");
			if (defaultValue.equals("%LEAD_CODE%")) {
				// Any other default leaves "value" out, so the JSON holds only "formfieldid".
				obj.put("value", args.get("barcode"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	@Override
	public void validate() {
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
