/*
 * Builds a row from R.layout.cell_checkbox holding a checkbox and a label, where a tap anywhere on
 * the row toggles the box. The constructor inflates and binds the views first, because the setters
 * write straight to those views. It then sets the text and checked state before attaching the
 * change listener.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import appsettings.AppPrefs;

import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

public class CheckBoxCell extends LinearLayout implements View.OnClickListener{

    private CheckBox checkBox;
    private TextView textView;

    public CheckBoxCell(Context context, String text, CompoundButton.OnCheckedChangeListener changeListener, boolean checked) {
        super(context);
        initViews();
        setText(text);
        // The state is set before the listener is attached, so the initial value does not trigger
        // it.
        setChecked(checked);
        setOnCheckChangeListener(changeListener);
    }

    private void initViews() {
        // Inflating with this as root attaches the layout's views as children here, which the
        // findViewById calls below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.cell_checkbox, this);
        ViewUtils.applyFontsRecursively(this);
        setOnClickListener(this);

        checkBox = findViewById(R.id.checkbox);
        textView = findViewById(R.id.text);
        textView.setTextSize(15);
        // The label color is read from the "textcolor" app preference.
        textView.setTextColor(AppPrefs.getInt("textcolor"));
        findViewById(R.id.innerwrapper).setBackgroundDrawable(ViewUtils.getDefaultBackground());
    }

    @Override
    public void onClick(View view) {
        // toggle() flips the state and fires the change listener, just as a direct tap on the box
        // would.
        this.checkBox.toggle();
    }

    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
    }

    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener changeListener) {
        this.checkBox.setOnCheckedChangeListener(changeListener);
    }

    public void setText(String text) {
        this.textView.setText(text);
    }
}
