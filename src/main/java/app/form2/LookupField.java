/*
 * Read-only text input whose value is picked from rows returned by a database query string passed
 * in the arguments bundle under "query". The query runs once while the view is built, to prefill a
 * single result, and again on every tap. Each tap lists every row's "name" in a single-choice
 * dialog, and choosing one copies it into the input and dismisses the dialog. The chosen text is
 * what getJSONString() submits.
 */
package app.form2;

import android.graphics.Color;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.AppDatabase;

import com.melvovio.app.utils.DataRow;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupField extends FormField implements View.OnClickListener {

	private EditText input;
	private DataRow fieldData;
	private Bundle args;
	/**
	 * Holds the dialog from the latest tap so the item listener can dismiss it.
	 */
	private AlertDialog dialog;

	public LookupField(Fragment frag, DataRow fielddata, Bundle args) {
		super(frag, fielddata, args);
		this.fieldData = fielddata;
		this.args = args;
		buildView();
	}

	@Override
	public String getJSONString() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("formfieldid", fieldData.get("id"));
			obj.put("value", input.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	@Override
	public void validate() {
		if (fieldData.getOrDefault("required", "").equals("yes") && !isValid()) {
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		} else {
			findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onClick(View v) {

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.select_dialog_singlechoice);

		List<DataRow> contacts = AppDatabase.rawQueryRows(args.getString("query"));
		for (DataRow c : contacts) {
			adapter.add(c.get("name"));
		}

		ListView lv = new ListView(getContext());
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				input.setText(adapter.getItem(pos));
				dialog.dismiss();
			}
		});

		// With exactly one row the input is filled at once, though the dialog still opens.
		if (contacts.size() == 1) {
			input.setText(contacts.get(0).get("name"));
		}

		// The field is assigned before show(), so the listener, which runs only after a tap in the
		// shown list, dismisses this dialog.
		dialog = new AlertDialog.Builder(getContext()).setView(lv).create();
		dialog.show();
	}

	@Override
	public boolean isValid() {
		if (fieldData.getOrDefault("required", "").equals("yes")) {
			return input.getText().length() != 0;
		} else {
			return true;
		}
	}


	public void buildView() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

		final TextView textView = (TextView) findViewById(R.id.label);
		textView.setText(fieldData.getOrDefault("label", ""));

		input = (EditText) findViewById(R.id.edittext);

		// Not focusable, so the keyboard never opens and taps reach onClick() instead of editing
		// the text.
		input.setFocusable(false);

		input.setOnClickListener(this);

		List<DataRow> contacts = AppDatabase.rawQueryRows(args.getString("query"));
		if (contacts.size() == 1) {
			input.setText(contacts.get(0).get("name"));
		}

	}

}
