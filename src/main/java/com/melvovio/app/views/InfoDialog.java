/*
 * A configurable message dialog with a title, a message, an optional text input and two buttons.
 * Callers use the setters to store strings, resource ids, colors and listeners, then show the
 * dialog. onCreate reads those fields once and applies them to the inflated views. For each text
 * slot, a non-blank string is used before a resource id, and -1 means the value is unset. Button
 * clicks go to the matching listener, or close the dialog when no listener is set.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import appsettings.AppPrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

public class InfoDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private EditText inputEditText;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * A value of -1 in this and the other *ResId fields means no resource was given; onCreate
     * compares against -1 before using a resource.
     */
    private int titleResId = -1;
    private String titleText;

    private String messageText;
    private int messageResId = -1;

    private String positiveText;
    private int positiveTextResId = -1;

    private String negativeText;
    private int negativeTextResId = -1;

    private String inputText;
    private int inputTextResId = -1;

    private String hintText;
    private int hintResId = -1;

    private NegativeListener negativeListener;
    private PositiveListener positiveListener;

    private boolean showInput;
    /**
     * Button colors default to the app-wide values in AppPrefs, which are read when the dialog is
     * constructed. The setters can replace them before onCreate runs.
     */
    private int positiveTextColor = AppPrefs.getInt("textcolorButtons");
    private int negativeTextColor = AppPrefs.getInt("textcolorButtons");
    private int positiveBackgroundColor = AppPrefs.getInt("buttonBackgroundColor");
    private int negativeBackgroundColor = AppPrefs.getInt("buttonBackgroundColor");
    /**
     * -1 leaves the layout's own background unchanged; the other colors are applied in onCreate
     * only when they differ from -1.
     */
    private int dialogBackgroundColor = -1;
    private int inputType = -1;

    protected Context context;


    /**
     * This setter and the others below only store a value. The change shows only if it is made
     * before onCreate runs, because onCreate copies the fields into the views once.
     */
    public void setPositiveTextColor(int positiveTextColor) {
        this.positiveTextColor = positiveTextColor;
    }


    public void setPositiveBackgroundColor(int positiveBackgroundColor) {
        this.positiveBackgroundColor = positiveBackgroundColor;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    /**
     * Listeners receive the clicked button and this dialog, so they can read getInputText and must
     * call dismiss themselves.
     */
    public interface NegativeListener{
        void onNegativeClick(View view, InfoDialog infoDialog);
    }

    public interface PositiveListener{
        void onPositiveClick(View view, InfoDialog infoDialog);
    }

    public InfoDialog(Context context, boolean showInput) {
        super(context);
        this.context = context;
        this.showInput = showInput;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_positive:
                // With no listener the button just closes the dialog; with a listener, the dialog
                // stays open unless the listener dismisses it.
                if(positiveListener == null){
                    dismiss();
                }else {
                    positiveListener.onPositiveClick(v, this);
                }
                break;
            case R.id.bt_negative:
                if(negativeListener == null){
                    dismiss();
                }else {
                    negativeListener.onNegativeClick(v, this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_info_dialog);

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_message);
        positiveButton = (Button) findViewById(R.id.bt_positive);
        negativeButton = (Button) findViewById(R.id.bt_negative);

        //Set background color
        if(-1 != dialogBackgroundColor){
            findViewById(R.id.parent).setBackgroundColor(dialogBackgroundColor);
        }

        //Title
        if(!StringUtil.isBlankOrNull(titleText)){
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        }else if(-1 != titleResId){
            titleView.setText(titleResId);
            titleView.setVisibility(View.VISIBLE);
        }

        //Message
        if(!StringUtil.isBlankOrNull(messageText)){
            messageView.setText(messageText);
            messageView.setVisibility(View.VISIBLE);
        }else if(-1 != messageResId){
            messageView.setText(messageResId);
            messageView.setVisibility(View.VISIBLE);
        }

        //Input
        if(showInput){
            inputEditText = (EditText) findViewById(R.id.et_input);
            inputEditText.setVisibility(View.VISIBLE);

            if(!StringUtil.isBlankOrNull(hintText)){
                inputEditText.setHint(hintText);
            }else if(-1 != hintResId){
                inputEditText.setHint(hintResId);
            }

            // The input type is applied before the preset text so that the text is shown with the
            // chosen type.
            if(-1 != inputType){
                inputEditText.setInputType(inputType);
            }

            // Preset input text is chosen the same way: a non-blank string first, then a resource
            // id.
            if(!StringUtil.isBlankOrNull(inputText)){
                inputEditText.setText(inputText);
            }else if(-1 != inputTextResId){
                inputEditText.setText(inputTextResId);
            }
        }

        //Positive button
        if(!StringUtil.isBlankOrNull(positiveText)){
            positiveButton.setText(positiveText);
            positiveButton.setVisibility(View.VISIBLE);
        }else if(-1 != positiveTextResId) {
            positiveButton.setText(positiveTextResId);
            positiveButton.setVisibility(View.VISIBLE);
        }
        // The text color is set without a -1 check, unlike the background color on the next line.
        positiveButton.setTextColor(positiveTextColor);
        if(-1!=positiveBackgroundColor)positiveButton.setBackgroundColor(positiveBackgroundColor);
        positiveButton.setOnClickListener(this);

        //Negative button
        if(!StringUtil.isBlankOrNull(negativeText)){
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
        }else if(-1 != negativeTextResId) {
            negativeButton.setText(negativeTextResId);
            negativeButton.setVisibility(View.VISIBLE);
        }
        negativeButton.setTextColor(negativeTextColor);
        if(-1!=negativeBackgroundColor) negativeButton.setBackgroundColor(negativeBackgroundColor);

        negativeButton.setOnClickListener(this);

        // Hides the separator between the buttons when either button is GONE, so a lone button
        // shows no divider line.
        if(View.GONE == positiveButton.getVisibility() || View.GONE == negativeButton.getVisibility()){
            findViewById(R.id.viewSeparator).setVisibility(View.GONE);
        }
        
        if(View.GONE == positiveButton.getVisibility() || View.GONE == negativeButton.getVisibility()){
            findViewById(R.id.viewSeparator).setVisibility(View.GONE);
        }
    }

    /**
     * Overrides Dialog.setTitle to only record the resource id. onCreate later shows it in
     * tv_title, and only if no titleText string was set.
     */
    @Override
    public void setTitle(int resid) {
        this.titleResId = resid;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setPositiveListener(final PositiveListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setInputHint(String hintText) {
        this.hintText = hintText;
    }

    /**
     * When showInput is true this must be called after onCreate, since inputEditText is assigned
     * there. Without input it returns an empty string.
     */
    public String getInputText() {
        return showInput ? inputEditText.getText().toString() : "";
    }

    public void setNegativeListener(final NegativeListener negativeListener) {
        this.negativeListener = negativeListener;
    }

}
