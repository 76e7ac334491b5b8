/*
 * Renders a static label from the field's DataRow and takes no input: it returns null instead of
 * JSON, always counts as valid and has nothing to highlight.
 */
package app.form2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRow;
import com.melvovio.sisglobalforum20197935.R;

public class LabelField extends FormField {
    private DataRow formField;

    public LabelField(Fragment context, DataRow f, Bundle savedInstanceState) {
        super(context, f, savedInstanceState);
        this.formField = f;
        buildView();
    }

    public void buildView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_label, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getString("label", ""));

        // "subtitle" gives 18 and "title" gives 20 scaled pixels; any other value keeps the size
        // set by the form_label layout.
        if(formField.getString("fontsize", "").equals("subtitle")) {
            label.setTextSize(18);
        } else if(formField.getString("fontsize", "").equals("title")) {
            label.setTextSize(20);
        }
    }

    @Override
    public String getJSONString() {
        return null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void validate() {
    }

}
