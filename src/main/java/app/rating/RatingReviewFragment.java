/*
 * Runs a screen where the user rates and/or reviews one item, picked by the type and id in the
 * fragment arguments, optionally posting anonymously. onViewCreated reads the arguments, leaves if
 * they are incomplete, and shows only the parts the allow flags enable. The submit menu item calls
 * submitReview, which validates, snapshots the inputs into pending fields and starts
 * SubmitReviewTask. That task sends the review off the main thread through RatingReview and passes
 * the returned DataRow to handleResult, which shows a dialog or toast and may forward RESULT_OK
 * and go back.
 */
package app.rating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import androidx.core.content.ContextCompat;
import appsettings.AppPrefs;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class RatingReviewFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener{

    /**
     * Reused across submissions: showProgress creates it once, and dismissProgress clears it only
     * after dismissing a showing dialog.
     */
    private ProgressDialog progressDialog5;

    /**
     * Both come from the arguments; onViewCreated leaves the screen if either is blank.
     */
    private String type, itemId;
    private String imageUrl, userName, company, jobFunction;
    /**
     * Flags read from the arguments; each defaults to false when its key is absent.
     */
    private boolean allowAnonymous, allowRating, allowReview, showReview, showRating, showDetail, moderated;

    private RatingBar ratingBar;
    private EditText reviewText;
    private TextView ratingLabel;
    private ImageView anonymousCheckbox;
    /**
     * The running submission, if any; submitReview and onDestroyView cancel it and set it to null.
     */
    private SubmitReviewTask submitTask;
    private Context appContext;
    /**
     * Inputs copied on the main thread before the task starts, so sendReview on the background
     * thread reads no views.
     */
    private float pendingRating;
    private String pendingReviewText;
    private boolean pendingAnonymous;

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments there is nothing to rate, so the screen goes back before any view is
        // set up.
        if(getArguments() == null){
            finishScreen();
            return;
        }

        setHasOptionsMenu(true);

        type = getArguments().getString("KEY_TYPE", "");
        itemId = getArguments().getString("KEY_ID", "");
        allowRating = getArguments().getBoolean("KEY_ALLOW_RATING", false);
        allowReview = getArguments().getBoolean("KEY_ALLOW_REVIEW", false);
        showReview = getArguments().getBoolean("KEY_SHOW_REVIEW", false);
        showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
        allowAnonymous = getArguments().getBoolean("KEY_ALLOW_ANONYMOUS", false);


        // Also leaves when both rating and review are disabled. Example: allowRating false and
        // allowReview false ends here, even with a valid type and id.
        if(StringUtil.isBlankOrNull(type)
           || StringUtil.isBlankOrNull(itemId)
           || (!allowRating && !allowReview)){
            finishScreen();
            return;
        }

        moderated = getArguments().getBoolean("KEY_MODERATION", false);
        showDetail = getArguments().getBoolean("KEY_SHOW_DETAIL", false);


        final int textColor = AppPrefs.getInt("textcolor");
        ratingBar = view.findViewById(R.id.ratingBar);
        reviewText = view.findViewById(R.id.et_review);
        anonymousCheckbox = view.findViewById(R.id.iv_post_anonymously);

        // Drops the first two hex digits (the alpha byte) of the ARGB text color. Example:
        // 0xFF336699 gives "336699", so the prefixes added below yield "#1A336699" and
        // "#B2336699".
        final String textColorHexSubString = Integer.toHexString(textColor).substring(2);

        if(allowRating){
            ratingBar.setVisibility(View.VISIBLE);
            ratingLabel = view.findViewById(R.id.tv_rating);
            // Alpha 0x1A (26 of 255, about 10%) gives a faint tint of the text color for the label
            // background and the unfilled star layers.
            int progressColorTransparent = Color.parseColor("#1A" + textColorHexSubString);
            ratingLabel.setBackgroundColor(progressColorTransparent);
            ratingLabel.setTextColor(textColor);
            ratingLabel.setVisibility(View.VISIBLE);
            final String ratingText = AppPrefs.getRawString("rating_label_stars_android");
            // Starts the label at zero stars; onRatingChanged rewrites it as the bar changes.
            ratingLabel.setText(String.format(ratingText, "0"));
            ratingBar.setOnRatingBarChangeListener(this);
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            final int starLayers = stars.getNumberOfLayers();
            int secondaryAndBackgroundColor = progressColorTransparent;
            // Layer index 2 gets the action overlay color drawn with SRC_ATOP; every other layer
            // is tinted with the faint color using SRC_IN.
            for (int i = 0; i < starLayers; i++) {
                if (i == 2) {
                    stars.getDrawable(i).setColorFilter(AppPrefs.getInt("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else {
                    stars.getDrawable(i).setColorFilter(secondaryAndBackgroundColor, PorterDuff.Mode.SRC_IN);
                }
            }

            // Runs only on API level 24 and above.
            if (Build.VERSION.SDK_INT > 23) {
                // sets the private touch offset of the seek bar via reflection
                Field filed = null;
                try {
                    filed = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                    filed.setAccessible(true);
                    float f = 0.3f;
                    filed.set(ratingBar, f);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        if(allowReview){
            TextView reviewLabel = view.findViewById(R.id.tv_label_review);
            reviewLabel.setVisibility(View.VISIBLE);
            reviewLabel.setBackgroundColor(AppPrefs.getInt("seperatorBackgroundColor"));
            reviewLabel.setText(AppPrefs.getRawString("rating_label_review"));
            reviewLabel.setTextColor(AppPrefs.getInt("separatorTextColor"));
            reviewText.setVisibility(View.VISIBLE);
            reviewText.setHint(AppPrefs.getRawString("rating_placeholder_review"));
        }

        if (allowAnonymous) {
            // Alpha 0xB2 (178 of 255, about 70%) dims the checkbox label relative to the full text
            // color.
            int checkboxTextColor = Color.parseColor("#B2" + textColorHexSubString);
            view.findViewById(R.id.view_separator).setVisibility(View.VISIBLE);
            TextView checkRatingAnonymouslyTV = view.findViewById(R.id.tv_post_anonymously);
            checkRatingAnonymouslyTV.setVisibility(View.VISIBLE);
            checkRatingAnonymouslyTV.setTextColor(checkboxTextColor);

            String anonymousText = AppPrefs.getRawString("rating_checkbox_anonymous");
            checkRatingAnonymouslyTV.setText(anonymousText);

            anonymousCheckbox.setVisibility(View.VISIBLE);
            anonymousCheckbox.setContentDescription(anonymousText);

            // onClick toggles the checkbox's selected state, which submitReview later reads as the
            // anonymous choice.
            anonymousCheckbox.setOnClickListener( this );
        }

        // Type "2" shows only a title with the name; every other type shows the profile block with
        // picture or initials, name and description.
        if ("2".equals(type)) {
            view.findViewById(R.id.view_user_profile).setVisibility(View.GONE);
            TextView ratingTitle = view.findViewById(R.id.tv_rating_title);
            ratingTitle.setVisibility(View.VISIBLE);

            userName = getArguments().getString("KEY_NAME", "");
            ratingTitle.setText(userName);
        }
        else {
            view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
            view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);

            imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
            userName = getArguments().getString("KEY_NAME", "");
            // With no image URL, initials from the name stand in for the picture; if the name is
            // blank too, the initials view stays visible with its layout text.
            if (StringUtil.isBlankOrNull(imageUrl)) {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);
                if(!StringUtil.isBlankOrNull(userName)) {
                    ((TextView) view.findViewById(R.id.tv_initial)).setText(MiscUtils.getInitials(userName));
                }
            }
            else {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
                ImageUtil.showImage((ImageView) view.findViewById(R.id.iv_profile_picture), imageUrl);
            }

            if (StringUtil.isBlankOrNull(userName)) {
                view.findViewById(R.id.tv_name).setVisibility(View.GONE);
            }
            else {
                ((TextView) view.findViewById(R.id.tv_name)).setText(userName);
            }

            // Joins job function and company with ", " when both are present. Example: "Designer"
            // and "Studio" give "Designer, Studio"; only "Studio" gives "Studio".
            StringBuilder description = new StringBuilder();
            jobFunction = getArguments().getString("KEY_FUNCTION", "");
            if(!StringUtil.isBlankOrNull(jobFunction)){
                description.append(jobFunction);
            }
            company = getArguments().getString("KEY_COMPANY", "");
            if(!StringUtil.isBlankOrNull(company)){
                if(!StringUtil.isBlankOrNull(description.toString())){
                    description.append(", ");
                }
                description.append(company);
            }
            if (StringUtil.isBlankOrNull(description.toString())) {
                view.findViewById(R.id.tv_description).setVisibility(View.GONE);
            }
            else {
                ((TextView) view.findViewById(R.id.tv_description)).setText(description);
            }
        }

        // Each view creation starts with the anonymous option unselected.
        anonymousCheckbox.setSelected(false);
        ViewUtils.applyFontsRecursively((ViewGroup) view);
        // Keeps the keyboard hidden when the screen opens, even though the review field may be
        // present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // itemId is read here as well because onCreate runs before onViewCreated, and the screen
        // name needs the id.
        if (getArguments() != null) itemId = getArguments().getString("KEY_ID", "");
        Analytics.trackScreen(this, Analytics.buildScreenName("106","detail", itemId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String launcherId = LauncherModules.getLauncherIdOfType("106", EventManager.getInstance().getEventId());
        AnalyticsTracker.instance.trackPageViewWithExtra("launcher", launcherId, "RatingReview");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_rating_review, container, false);
    }

    /**
     * Dismisses the progress dialog and cancels the running task, so onCancelled runs instead of
     * onPostExecute and handleResult does not run after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissProgress();
        if(submitTask != null){
            submitTask.cancel(true);
            submitTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final String SUBMIT = AppPrefs.getRawString("rating_action_submit");
        // Item id 777 is the value onOptionsItemSelected matches to start a submission.
        MenuItem submitBtn = menu.add(Menu.NONE, 777, 0, SUBMIT);
        submitBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void dismissProgress(){
        if(progressDialog5 != null && progressDialog5.isShowing()){
            progressDialog5.dismiss();
            progressDialog5 = null;
        }
    }

    private void finishScreen(){
        NavigationUtils.goBack(this);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local itemId is the menu item id and hides the field of the same name inside this
        // method.
        int itemId = item.getItemId();
        if (itemId == 777) {
            submitReview();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks run in order: connectivity, then a positive rating when rating is allowed, then a
     * non-blank review only when rating is not allowed. With both allowed, a blank review passes
     * as long as the rating is above zero.
     */
    private void submitReview() {
        if(!NetworkState.isOnline(getContext())){
            showConnectionError();
            return;
        }

        if(allowRating && 0.0f >= ratingBar.getRating()){
            Toast.makeText(getContext(), AppPrefs.getRawString("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            return;
        }

        if(!allowRating && allowReview && StringUtil.isBlankOrNull(reviewText.getText().toString())){
            Toast.makeText(getContext(), AppPrefs.getRawString("rating_error_please_enter_review"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancels any earlier submission so at most one task is tracked at a time.
        if(submitTask != null){
            submitTask.cancel(true);
            submitTask = null;
        }

        // The application context is kept so the background call never uses this fragment's
        // context.
        appContext = getContext().getApplicationContext();
        pendingRating = ratingBar.getRating();
        pendingReviewText = reviewText.getText().toString();
        pendingAnonymous = anonymousCheckbox.isSelected();

        submitTask = new SubmitReviewTask(this);
        submitTask.execute();
    }

    /**
     * Static and holding the fragment only through a WeakReference (named activityRef), so a
     * running task does not keep the fragment alive; each callback returns early once the fragment
     * has been collected.
     */
    private static class SubmitReviewTask extends AsyncTask<Void, Void, DataRow>{

        private WeakReference<RatingReviewFragment> activityRef;

        public SubmitReviewTask(RatingReviewFragment ratingReviewFragment){
            activityRef = new WeakReference<>(ratingReviewFragment);
        }

        @Override
        protected DataRow doInBackground(Void... params) {
            // Runs on a background thread; sendReview reads only the snapshotted fields and
            // appContext.
            if(activityRef.get() == null) return null;
            return activityRef.get().sendReview();
        }

        @Override
        protected void onCancelled(DataRow dataRow) {
            super.onCancelled(dataRow);
            if(activityRef.get() == null) return;
            activityRef.get().dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(activityRef.get() == null) return;
            activityRef.get().showProgress();
        }

        /**
         * Runs on the main thread after a finished, uncancelled task; the progress dialog closes
         * before the result is handled.
         */
        @Override
        protected void onPostExecute(DataRow dataRow) {
            super.onPostExecute(dataRow);
            if(activityRef.get() == null) return;

            activityRef.get().dismissProgress();
            activityRef.get().handleResult(dataRow);
        }
    }

    private DataRow sendReview() {
        return new RatingReview().addRatingReview(appContext, type, itemId, allowRating, allowReview, allowAnonymous, pendingRating, pendingReviewText, pendingAnonymous);
    }

    /**
     * A null result, a result without KEY_STATUS, or a status other than the two handled cases all
     * give the same generic error toast and leave the screen open for another try.
     */
    private void handleResult(final DataRow result) {
        if (result == null) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
        else {
            // On success the alert depends on moderated; its OK button forwards the result and
            // goes back.
            if (result.containsKey("KEY_STATUS")) {
                if ("STATUS_SUCCESS".equals(result.getString("KEY_STATUS"))) {
                    if(moderated) {
                        showAlert(AppPrefs.getRawString("rating_alert_title_moderation"), AppPrefs.getRawString("rating_alert_message_moderation"));
                    }
                    else {
                        showAlert(AppPrefs.getRawString("rating_alert_title_thanks"), AppPrefs.getRawString("rating_alert_message_thanks"));
                    }
                }
                else if ("STATUS_FAILED".equals(result.getString("KEY_STATUS"))
                        && "ERROR_ALREADY_RATED".equals(result.getStringOrDefault("KEY_ERROR", ""))) {
                    Toast.makeText(getContext(), AppPrefs.getRawString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                    if(showDetail){
                        openDetail();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("KEY_TYPE", type);
                    forwardResult(Activity.RESULT_OK, intent);
                    finishScreen();
                }
                else {
                    Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openDetail(){
        new RatingReview().openRatingResults(getActivity(), type, itemId, userName, showRating, showReview, imageUrl, company, jobFunction, allowRating, allowReview);
    }

    /**
     * If a dialog already exists and is showing, it is left as is, so repeated calls do not stack
     * dialogs.
     */
    private void showProgress() {
        if (progressDialog5 == null) {
            progressDialog5 = new ProgressDialog(getActivity());
        }
        else if (progressDialog5.isShowing()) {
            return;
        }
        progressDialog5.setMessage(AppPrefs.getRawString("photosharer_alert_message_uploading"));
        // The dialog cannot be dismissed by the user; it closes only through dismissProgress.
        progressDialog5.setCancelable(false);
        progressDialog5.show();
    }

    /**
     * The dialog is created as non-cancelable, so the positive button is the path onward; it
     * either opens the detail view or saves the rating locally, then forwards RESULT_OK with the
     * type and goes back.
     */
    private void showAlert(final String title, final String message) {
        InfoDialog.PositiveListener listener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog dlg) {
                dlg.dismiss();
                if(showDetail){
                    openDetail();
                }
                else {
                    // Reads the rating bar and review text as they are now, not the pending
                    // snapshot sent to the server.
                    postRating(type, itemId, ratingBar.getRating(), reviewText.getText().toString());
                }
                Intent intent = new Intent();
                intent.putExtra("KEY_TYPE", type);
                forwardResult(Activity.RESULT_OK, intent);
                finishScreen();
            }
        };
        DialogFactory.showDialogWithConfirm(getActivity(), false, title, message, AppPrefs.getRawString("general_alert_button_ok"), listener);
    }

    private void showConnectionError() {
        DialogFactory.showAlert(
                getContext(),
                false,
                AppPrefs.getRawString("general_alert_title_error"),
                AppPrefs.getRawString("general_alert_message_please_check_your_connection")
        );
    }

    /**
     * Saves the rating locally under the current event id from EventManager.
     */
    private void postRating(String type, String itemId, float rating, String review) {
        new RatingReview().saveLocalRating(getContext().getApplicationContext(), type, itemId, EventManager.getInstance().getEventId(), rating, review);
    }


    @Override
    public void onClick(View v) {
        // Toggles the view's selected state and swaps its image: the unchecked drawable when
        // cleared, and the check icon tinted with the action overlay color when set.
        if (R.id.iv_post_anonymously == v.getId()) {
            if (v.isSelected()) {
                v.setSelected(false);
                anonymousCheckbox.setImageDrawable(ContextCompat.getDrawable( v.getContext(), R.drawable.checkbox_unchecked));
            }
            else {
                v.setSelected(true);
                anonymousCheckbox.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(v.getContext(), R.drawable.ic_check, AppPrefs.getInt("actionImageOverlayColor")));
            }
        }
    }

    /**
     * Any value below one star shows the invalid-rating toast, but the label is rewritten only at
     * exactly zero. Example: 0.5 shows the toast and keeps the old label; 2.5 rounds to 3 for the
     * label.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if(1.0f > rating){
            Toast.makeText(getContext(), AppPrefs.getRawString("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            if(ratingLabel != null && 0d == rating){
                ratingLabel.setText(String.format(AppPrefs.getRawString("rating_label_stars_android"), Math.round(rating)));
            }
        }
        else {
            // ratingLabel is set only when rating is allowed, so this null check covers screens
            // without a rating bar label.
            if(ratingLabel != null){
                ratingLabel.setText(String.format(AppPrefs.getRawString("rating_label_stars_android"), Math.round(rating)));
            }
        }
    }
}
