/*
 * Lets the user pick one value from the option rows stored in "formfieldoptions" for this field,
 * and shows the pick in a read-only text box. onClick loads the options, lists them in a dialog
 * and writes the tapped value into the EditText, which getJSONString sends. The same option rows
 * drive page flow. hasNextScreen reports whether any option names a next screen, and getNextPageId
 * finds the row that matches the current text and returns its next-screen id.
 */
package app.form2;

import android.app.AlertDialog;
import android.graphics.Color;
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

public class ListChoiceField extends FormField implements View.OnClickListener {

    private EditText editText;
    /**
     * Kept as a field so the list's item listener can dismiss the dialog, which onClick creates
     * after the listener.
     */
    private AlertDialog dialog;
    private DataRow formField;

    public ListChoiceField(Fragment context, DataRow f, Bundle savedInstanceState) {
        super(context, f, savedInstanceState);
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


    /**
     * The value test is folded into the column argument, so the lookup matches both the shown text
     * and this field's id; for example, the text it's is sent as 'it''s'. If the matched row has
     * no next-screen id, "0" is returned.
     */
    @Override
    public String getNextPageId(){

        // single quotes are doubled so the value stays inside the SQL literal
        String nextPageId = AppDatabase.
                getRowWhere("formfieldoptions", "value == '" + editText.getText().toString().replace("'", "''") + "' AND formfieldid", formField.getString("id")).
                getString("formflow_nextscreenid", "0");

        return nextPageId;
    }


    @Override
    public void validate() {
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



    @Override
    public void onClick(View v) {
        // Options are reloaded from the database on every tap, so the list shows the table as it
        // is at that moment.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);

        List<DataRow> options = AppDatabase.queryWhere("formfieldoptions", "formfieldid",formField.getString("id"));

        for(DataRow dr : options) {
            adapter.add(dr.getString("value"));
        }

        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                editText.setText(adapter.getItem(position));

                dialog.dismiss();
            }
        });

        // With exactly one option the value is filled in at once, but the dialog is still shown.
        if(options.size() == 1) {
            editText.setText(options.get(0).getString("value"));
        }

        // The dialog is assigned before show, so by the time an item can be tapped, dismiss() in
        // the listener reaches this dialog.
        dialog = new AlertDialog.Builder(getContext())
                .setView(listView)
                .create();

        dialog.show();
    }

    @Override
    public boolean isValid() {
        if(formField.getString("required", "").equals("yes")) {
            if(editText.getText().length() != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as one option's next-screen id differs from "0"; with no options it
     * returns false.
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

    public void buildView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getString("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        editText.setFocusable(false);
        editText.setOnClickListener(this);

        // A stored default fills the box when it is built, so a required field can pass validation
        // without a tap.
        if(formField.hasValue("defaultvalue")) {
            editText.setText(formField.getString("defaultvalue"));
        }

    }

}
