/*
 * Shows a labelled, read-only text box that opens a time picker on tap and stores the chosen time
 * as formatted text. The constructor keeps the field's DataRow before buildView reads the label
 * from it. onClick gives DialogFactory a listener that turns the picked hour and minute into text
 * through DateFormatter. getJSONString sends that text, and isValid and validate mark a required
 * field with errorColor while it is empty.
 */
package app.form2;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeField extends FormField implements View.OnClickListener {

    private EditText editText;
    private DataRow formField;

    public TimeField(Fragment context, DataRow f, Bundle savedInstanceState) {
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
        DialogFactory.showCurrentTimePicker(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute are replaced, so the Calendar keeps the current date and
                // seconds.
                Calendar c = Calendar.getInstance();
                // HOUR_OF_DAY takes the picker's 0 to 23 hour, so 14 stays the afternoon hour and
                // is not read as 12-hour time.
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                editText.setText(DateFormatter.formatEventTime(getContext(), c.getTime()));
            }
        });
    }

    public void buildView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getString("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        // With focus disabled the box accepts no typing, and taps reach onClick, which opens the
        // picker.
        editText.setFocusable(false);
        editText.setOnClickListener(this);
    }

    @Override
    public boolean isValid() {
        if(formField.getString("required", "").equals("yes")) {
            // Any non-empty text passes; nothing checks that it is a time.
            if(editText.getText().toString().length() > 0) {
                return true;
            }
            return false;
        }
        return true;
    }
}
