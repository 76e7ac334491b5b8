/*
 * Shows the form-submission confirmation: a message, a success image and a Done button that
 * returns to the previous screen. The screen view is recorded in analytics once the activity
 * exists.
 */
package app.form;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;

public class FormSuccessFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen name is built from these parts before it is tracked.
        Analytics.trackScreen(this, Analytics.buildScreenName("44", "Submit", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_form_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvMessage = view.findViewById(R.id.tv_form_success);
        tvMessage.setTextColor(AppPrefs.getInt("textcolor"));
        Bundle args = getArguments();
        // Missing arguments give "", and a blank or absent "ConfirmationText" falls back to the
        // localized default message.
        String labelFormSubmitted = args != null ? args.getString("ConfirmationText") : "";
        if (StringUtil.isBlankOrNull(labelFormSubmitted)) {
            labelFormSubmitted = AppPrefs.getRawString("form_label_submission_successful");
        }
        tvMessage.setText(labelFormSubmitted);
        View success = view.findViewById(R.id.iv_success);
        success.setContentDescription(AppPrefs.getRawString("general_label_image"));
        Button done = view.findViewById(R.id.bt_done);
        done.setText(AppPrefs.getRawString("general_action_done"));
        int buttonTextColor = AppPrefs.getInt("textcolorButtons");
        int background = AppPrefs.getInt("buttonBackgroundColor");
        done.setTextColor(buttonTextColor);
        // The button's background must be a GradientDrawable for this cast. It is recolored with
        // buttonBackgroundColor and given a corner radius of 10 px.
        GradientDrawable shape = (GradientDrawable) done.getBackground();
        shape.setColor(background);
        shape.setCornerRadius(10);
        done.setTypeface(null, Typeface.BOLD);
        done.setOnClickListener(this);
        ViewUtils.applyFontsRecursively((ViewGroup) view);
    }

    @Override
    public void onClick(View view) {
        // Done only navigates back, since the submission has already happened before this screen
        // appears.
        NavigationUtils.goBack(this);
    }
}
