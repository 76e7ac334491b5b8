/*
 * Shows the rating summary and the list of reviews for one item whose type and id come from the
 * fragment arguments. onViewCreated checks the arguments, styles the header and summary views, and
 * starts LoadReviewsTask. That task fetches the rating on a background thread through RatingReview
 * and publishes it to bindRatingSummary, then fetches the reviews and hands them to showReviews,
 * with a modal progress dialog up in between. At most one task is held in loadTask; a new load or
 * onDestroy cancels it, and the task reaches the fragment only through a weak reference. Reviews
 * are drawn by ReviewAdapter into ReviewViewHolder rows, colored from the app's preference colors.
 */
package app.rating;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import image.ImageUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import appsettings.AppPrefs;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is its own swipe-refresh listener, so each pull re-runs the same load with the
 * arguments captured in onViewCreated.
 */
public class RatingReviewDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * These flags come from KEY_SHOW_RATING and KEY_SHOW_REVIEW, and at least one is true once
     * onViewCreated passes its checks. They decide which parts the task fetches and which views
     * are shown.
     */
    private boolean showRating;
    private boolean showReviews;
    /**
     * These ARGB colors are read from AppPrefs in onViewCreated. They must be set before
     * showReviews builds the adapter, because the adapter's text, star and date colors derive from
     * them.
     */
    private int overlayColor;
    private int textColor;

    /**
     * The item key from the arguments, passed unchanged to each load; both values are non-blank
     * once validation passes.
     */
    private String contentType;
    private String contentId;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Created on the first non-empty review result and reused afterwards, so refreshes replace its
     * contents instead of resetting the RecyclerView.
     */
    private ReviewAdapter reviewAdapter;
    /**
     * Non-null only between showLoading and hideLoading; hideLoading drops it so the next load
     * builds a fresh dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Count labels, one per star value; bindRatingSummary gives all five the width of one label so
     * the bars beside them line up.
     */
    private TextView ratingCount1;
    private TextView ratingCount2;
    private TextView ratingCount3;
    private TextView ratingCount4;
    private TextView ratingCount5;

    private View ratingContainer;
    private TextView totalRatingsLabel;
    private ProgressBar progressBar5;
    private ProgressBar progressBar4;
    private ProgressBar progressBar3;
    private ProgressBar progressBar2;
    private ProgressBar progressBar1;
    private TextView userRatingLabel;
    private TextView averageRatingLabel;
    /**
     * The task currently in flight, or null; loadReviews and onDestroy cancel it before replacing
     * or dropping it.
     */
    private LoadReviewsTask loadTask;

    /**
     * Starts a fresh fetch. Cancelling the previous task first keeps at most one task held here,
     * and cancel(true) also interrupts its background thread. The old task's onCancelled still
     * runs later on the main thread with whatever its doInBackground returned.
     */
    private void loadReviews(boolean showRating, boolean showReviews, String type, String id) {

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadReviewsTask(this, showRating, showReviews, type, id);
        loadTask.execute();
    }

    /**
     * Fills the summary from one rating row on the main thread, called from onProgressUpdate.
     * Blank, "0" and "0.0" all count as no value. The five per-star counts must be integer
     * strings: a missing key falls back to "0", but Integer.valueOf throws NumberFormatException
     * on any other non-integer text.
     */
    private void bindRatingSummary(DataRow row) {
        if (row == null) return;

        String deviceId = row.getString("deviceid", "");
        String ownRating = row.getString("ownrating", "");
        String averageRating = row.getString("averagerating", "");

        //Set average rating
        if (StringUtil.isBlankOrNull(averageRating) || "0.0".equals(averageRating) || "0".equals(averageRating)) {
            averageRatingLabel.setText("-");
            ratingContainer.setContentDescription(AppPrefs.getRawString("rating_label_not_rated_yet"));
        } else {
            averageRatingLabel.setText(averageRating);
            ratingContainer.setContentDescription(averageRating + " " + AppPrefs.getRawString("rating_result_label_out_of_five"));
        }

        //Set user rating
        if (StringUtil.isBlankOrNull(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating)) {
            if (!StringUtil.isBlankOrNull(deviceId)) {
                userRatingLabel.setVisibility(View.GONE);
            } else {
                userRatingLabel.setVisibility(View.VISIBLE);
                userRatingLabel.setText(AppPrefs.getRawString("rating_label_not_rated_yet"));
            }
        } else {
            userRatingLabel.setVisibility(View.VISIBLE);
            userRatingLabel.setText(String.format(AppPrefs.getRawString("rating_label_you_rated_android"), ownRating));
        }

        //Set total amount of ratings
        String numberOfRates = row.getString("numberofrates", "");
        // The total label is hidden rather than showing zero; a count of "12" fills the ratings
        // format string with "12".
        if (StringUtil.isBlankOrNull(numberOfRates) || "0.0".equals(numberOfRates) || "0".equals(numberOfRates)) {
            totalRatingsLabel.setVisibility(View.GONE);
        } else {
            totalRatingsLabel.setVisibility(View.VISIBLE);
            totalRatingsLabel.setText(String.format(AppPrefs.getRawString("rating_label_ratings_android"), numberOfRates));
        }

        //Total amount of number ratings per number
        String number_of_ratings_5 = row.getString("rated_5", "0");
        String number_of_ratings_4 = row.getString("rated_4", "0");
        String number_of_ratings_3 = row.getString("rated_3", "0");
        String number_of_ratings_2 = row.getString("rated_2", "0");
        String number_of_ratings_1 = row.getString("rated_1", "0");

        //Find maximum
        int maxRating = Integer.MIN_VALUE;
        int nrRating5 = Integer.valueOf(number_of_ratings_5);
        int nrRating4 = Integer.valueOf(number_of_ratings_4);
        int nrRating3 = Integer.valueOf(number_of_ratings_3);
        int nrRating2 = Integer.valueOf(number_of_ratings_2);
        int nrRating1 = Integer.valueOf(number_of_ratings_1);

        maxRating = Math.max(maxRating, nrRating5);
        maxRating = Math.max(maxRating, nrRating4);
        maxRating = Math.max(maxRating, nrRating3);
        maxRating = Math.max(maxRating, nrRating2);
        maxRating = Math.max(maxRating, nrRating1);

        int maxWidth = 0;
        // Every bar uses the total as its maximum, so each bar's fill is that star's share of all
        // ratings. Example: counts 10, 5, 0, 0, 5 for stars 5 down to 1 give a total of 20, so bar
        // 5 is half full and bars 4 and 1 are a quarter full each. With a total of 0 all bars stay
        // empty.
        int total = nrRating5 + nrRating4 + nrRating3 + nrRating2 + nrRating1;
        progressBar5.setMax(total);
        progressBar4.setMax(total);
        progressBar3.setMax(total);
        progressBar2.setMax(total);
        progressBar1.setMax(total);

        // A zero count shows "-", but the row's content description still reads 0 for that star;
        // the description goes on the label's parent, which is the whole row. measure(0, 0) passes
        // UNSPECIFIED specs, so the label reports the width its new text wants.
        if (!StringUtil.isBlankOrNull(number_of_ratings_5)) {
            progressBar5.setProgress(nrRating5);
            if ("0".equals(number_of_ratings_5)) {
                ratingCount5.setText("-");
                ((ViewGroup) ratingCount5.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), 0, 5));
            } else {
                ratingCount5.setText(number_of_ratings_5);
                ((ViewGroup) ratingCount5.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), number_of_ratings_5, 5));
            }
            // Only a label holding the largest count is measured. The checks run from 5 down to 1,
            // so on a tie the lowest tied star supplies maxWidth.
            if (maxRating == nrRating5) {
                ratingCount5.measure(0, 0);
                maxWidth = ratingCount5.getMeasuredWidth();
            }
        }
        if (!StringUtil.isBlankOrNull(number_of_ratings_4)) {
            progressBar4.setProgress(nrRating4);
            if ("0".equals(number_of_ratings_4)) {
                ratingCount4.setText("-");
                ((ViewGroup) ratingCount4.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), 0, 4));
            } else {
                ratingCount4.setText(number_of_ratings_4);
                ((ViewGroup) ratingCount4.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), number_of_ratings_4, 4));
            }
            if (maxRating == nrRating4) {
                ratingCount4.measure(0, 0);
                maxWidth = ratingCount4.getMeasuredWidth();
            }
        }
        if (!StringUtil.isBlankOrNull(number_of_ratings_3)) {
            progressBar3.setProgress(nrRating3);
            if ("0".equals(number_of_ratings_3)) {
                ratingCount3.setText("-");
                ((ViewGroup) ratingCount3.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), 0, 3));
            } else {
                ratingCount3.setText(number_of_ratings_3);
                ((ViewGroup) ratingCount3.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), number_of_ratings_3, 3));
            }
            if (maxRating == nrRating3) {
                ratingCount3.measure(0, 0);
                maxWidth = ratingCount3.getMeasuredWidth();
            }
        }
        if (!StringUtil.isBlankOrNull(number_of_ratings_2)) {
            progressBar2.setProgress(nrRating2);
            if ("0".equals(number_of_ratings_2)) {
                ratingCount2.setText("-");
                ((ViewGroup) ratingCount2.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), 0, 2));
            } else {
                ratingCount2.setText(number_of_ratings_2);
                ((ViewGroup) ratingCount2.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), number_of_ratings_2, 2));
            }
            if (maxRating == nrRating2) {
                ratingCount2.measure(0, 0);
                maxWidth = ratingCount2.getMeasuredWidth();
            }
        }
        if (!StringUtil.isBlankOrNull(number_of_ratings_1)) {
            progressBar1.setProgress(nrRating1);
            if ("0".equals(number_of_ratings_1)) {
                ratingCount1.setText("-");
                ((ViewGroup) ratingCount1.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), 0, 1));
            } else {
                ratingCount1.setText(number_of_ratings_1);
                ((ViewGroup) ratingCount1.getParent()).setContentDescription(String.format(AppPrefs.getRawString("rating_review_info_android"), number_of_ratings_1, 1));
            }
            if (maxRating == nrRating1) {
                ratingCount1.measure(0, 0);
                maxWidth = ratingCount1.getMeasuredWidth();
            }
        }

        //Apply maximum
        if (maxWidth > 0) {
            ratingCount1.setWidth(maxWidth);
            ratingCount2.setWidth(maxWidth);
            ratingCount3.setWidth(maxWidth);
            ratingCount4.setWidth(maxWidth);
            ratingCount5.setWidth(maxWidth);
        }
    }

    /**
     * Shows or hides the review list on the main thread. It returns at once if the view is gone,
     * since every branch looks up views through getView(). Null or empty results clear any adapter
     * and hide both the header and the list.
     */
    private void showReviews(List<DataRow> results) {
        if (getView() == null) return;

        if (results == null || results.isEmpty()) {
            if (reviewAdapter != null) {
                reviewAdapter.clearReviews();
                reviewAdapter.notifyDataSetChanged();
            }
            getView().findViewById(R.id.tv_label_review).setVisibility(View.GONE);
            getView().findViewById(R.id.rv_reviews).setVisibility(View.GONE);
        } else {

            // On the first non-empty result this hides the no-content text and attaches a vertical
            // LinearLayoutManager and a new adapter. Later results reuse the adapter, so the
            // no-content view is touched only here.
            if (reviewAdapter == null) {
                getView().findViewById(R.id.tv_no_content).setVisibility(View.GONE);
                getView().findViewById(R.id.tv_label_review).setVisibility(View.VISIBLE);
                RecyclerView rvBookings = (RecyclerView) getView().findViewById(R.id.rv_reviews);
                rvBookings.setVisibility(View.VISIBLE);
                rvBookings.setLayoutManager(new LinearLayoutManager(getContext()));
                //Light colors
                int dateColor = Color.parseColor("#" + "7F" + Integer.toHexString(textColor).substring(2));
                int overlayLightColor = Color.parseColor("#" + "7F" + Integer.toHexString(overlayColor).substring(2));
                reviewAdapter = new ReviewAdapter(getContext(), textColor, overlayColor, dateColor, showRating);
                reviewAdapter.addReviews(results);
                rvBookings.setAdapter(reviewAdapter);
            } else {
                getView().findViewById(R.id.tv_label_review).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.rv_reviews).setVisibility(View.VISIBLE);
                reviewAdapter.clearReviews();
                reviewAdapter.addReviews(results);
                reviewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reuses an existing dialog and returns without a second show() if it is already on screen.
     * setCancelable(false) keeps the back button from dismissing it while a load runs.
     */
    private void showLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        } else if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismisses only a showing dialog and then clears the field; a dialog that exists but is not
     * showing is kept for the next showLoading.
     */
    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void goBack() {
        NavigationUtils.goBack(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen name is built from module code "106" and "list"; this runs once per fragment
        // creation, not on each refresh.
        Analytics.trackScreen(this, Analytics.buildScreenName("106", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up the launcher id for module "106" under the current event and records a page
        // view with it.
        String id = LauncherModules.getLauncherIdOfType("106", EventManager.getInstance().getEventId());
        AnalyticsTracker.instance.trackPageViewWithExtra("launcher", id, "RatingReviewDetail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_rating_review_detail, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        // The dialog is hidden before the task is cancelled so it does not outlive the fragment.
        // When the cancelled task's onCancelled runs, showReviews returns early because the view
        // is already gone, and a second hideLoading does nothing.
        super.onDestroy();
        hideLoading();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments there is nothing to load, so the fragment navigates back at once and
        // skips all view setup.
        if (getArguments() == null) {
            goBack();
            return;
        }

        contentType = getArguments().getString("KEY_TYPE", "");
        contentId = getArguments().getString("KEY_ID", "");
        showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
        showReviews = getArguments().getBoolean("KEY_SHOW_REVIEW", false);

        // Also leaves when the type or id is blank, or when neither rating nor reviews were
        // requested, since the task would have nothing to fetch.
        if (StringUtil.isBlankOrNull(contentType) || StringUtil.isBlankOrNull(contentId) || (!showRating && !showReviews)) {
            goBack();
            return;
        }

        // For content type "2" the header is a plain title showing the name. Every other type
        // shows a person card with a picture or initials, a name and a description line.
        if ("2".equals(contentType)) {
            view.findViewById(R.id.view_user_profile).setVisibility(View.GONE);
            TextView textView = (TextView) view.findViewById(R.id.tv_rating_title);
            textView.setVisibility(View.VISIBLE);
            textView.setText(getArguments().getString("KEY_NAME", ""));
        } else {
            view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
            view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);

            String imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
            String name = getArguments().getString("KEY_NAME", "");

            // Without an image URL the initials view replaces the picture; with a blank name it
            // stays visible but its text is not set.
            if (StringUtil.isBlankOrNull(imageUrl)) {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);

                if (!StringUtil.isBlankOrNull(name)) {
                    ((TextView) view.findViewById(R.id.tv_initial)).setText(MiscUtils.getInitials(name));
                }
            } else {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
                ImageUtil.showImageWithPlaceholder((ImageView) view.findViewById(R.id.iv_profile_picture), imageUrl, R.drawable.icon_bravano);
            }

            if (StringUtil.isBlankOrNull(name)) {
                view.findViewById(R.id.tv_name).setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) view.findViewById(R.id.tv_name);
                textView.setVisibility(View.VISIBLE);
                textView.setText(name);
            }

            // Joins function and company with ", " only when both exist. Function F and company C
            // give "F, C", either one alone gives just that value, and with neither the
            // description view is hidden.
            StringBuilder description = new StringBuilder();
            String function = getArguments().getString("KEY_FUNCTION", "");
            if (!StringUtil.isBlankOrNull(function)) {
                description.append(function);
            }
            String company = getArguments().getString("KEY_COMPANY", "");
            if (!StringUtil.isBlankOrNull(company)) {
                if (!StringUtil.isBlankOrNull(description.toString())) {
                    description.append(", ");
                }
                description.append(company);
            }

            if (StringUtil.isBlankOrNull(description.toString())) {
                view.findViewById(R.id.tv_description).setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) view.findViewById(R.id.tv_description);
                textView.setVisibility(View.VISIBLE);
                textView.setText(description);
                ViewUtils.setLinkifiedTextIfValid(textView, description.toString());
            }
        }

        // The theme colors are read before the summary block and before showReviews, which derive
        // tints and translucent variants from them.
        overlayColor = AppPrefs.getInt("actionImageOverlayColor");
        textColor = AppPrefs.getInt("textcolor");

        averageRatingLabel = (TextView) view.findViewById(R.id.tv_rating);
        progressBar5 = (ProgressBar) view.findViewById(R.id.pb_rating_5);
        progressBar4 = (ProgressBar) view.findViewById(R.id.pb_rating_4);
        progressBar3 = (ProgressBar) view.findViewById(R.id.pb_rating_3);
        progressBar2 = (ProgressBar) view.findViewById(R.id.pb_rating_2);
        progressBar1 = (ProgressBar) view.findViewById(R.id.pb_rating_1);

        ratingCount5 = (TextView) view.findViewById(R.id.tv_total_rating_5);
        ratingCount4 = (TextView) view.findViewById(R.id.tv_total_rating_4);
        ratingCount3 = (TextView) view.findViewById(R.id.tv_total_rating_3);
        ratingCount2 = (TextView) view.findViewById(R.id.tv_total_rating_2);
        ratingCount1 = (TextView) view.findViewById(R.id.tv_total_rating_1);

        totalRatingsLabel = (TextView) view.findViewById(R.id.tv_total_rating);
        userRatingLabel = (TextView) view.findViewById(R.id.tv_user_rating);

        if (showRating) {

            view.findViewById(R.id.view_rating_details).setVisibility(View.VISIBLE);
            // ratingContainer is assigned only when ratings are shown. bindRatingSummary writes to
            // it, and it is only reached when the task published a rating, which needs showRating
            // to be true.
            ratingContainer = view.findViewById(R.id.view_rating);
            // A rounded box filled with the overlay color becomes the background of the
            // average-rating area. setBackground exists only from Jelly Bean on, so older versions
            // use the older setter.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(overlayColor);
            gradientDrawable.setCornerRadius(10);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ratingContainer.setBackgroundDrawable(gradientDrawable);
            } else {
                ratingContainer.setBackground(gradientDrawable);
            }

            ((TextView) view.findViewById(R.id.tv_max_rating)).setText(AppPrefs.getRawString("rating_result_label_out_of_five"));

            ((TextView) view.findViewById(R.id.tv_rating_5)).setTextColor(overlayColor);
            ((TextView) view.findViewById(R.id.tv_rating_4)).setTextColor(overlayColor);
            ((TextView) view.findViewById(R.id.tv_rating_3)).setTextColor(overlayColor);
            ((TextView) view.findViewById(R.id.tv_rating_2)).setTextColor(overlayColor);
            ((TextView) view.findViewById(R.id.tv_rating_1)).setTextColor(overlayColor);

            // One tinted star drawable is set on all five star icons.
            Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.ic_star, overlayColor);
            ((ImageView) view.findViewById(R.id.iv_star_5)).setImageDrawable(drawable);
            ((ImageView) view.findViewById(R.id.iv_star_4)).setImageDrawable(drawable);
            ((ImageView) view.findViewById(R.id.iv_star_3)).setImageDrawable(drawable);
            ((ImageView) view.findViewById(R.id.iv_star_2)).setImageDrawable(drawable);
            ((ImageView) view.findViewById(R.id.iv_star_1)).setImageDrawable(drawable);

            LayerDrawable drawable1;
            Drawable progressDrawable;
            // This local string shadows the textColor field. It holds the field's hex digits
            // without the alpha byte, and the field itself is reached through this.textColor
            // below.
            String textColor = Integer.toHexString(this.textColor).substring(2);
            int unselectedColor = Color.parseColor("#F4F6F8");

            //Rating 5
            drawable1 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.background);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            }
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
            }
            progressBar5.setProgressDrawable(drawable1);

            //Rating 4
            drawable1 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.background);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            }
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
            }
            progressBar4.setProgressDrawable(drawable1);

            //Rating 3
            drawable1 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.background);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            }
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
            }
            progressBar3.setProgressDrawable(drawable1);

            //Rating 2
            drawable1 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.background);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            }
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
            }
            progressBar2.setProgressDrawable(drawable1);

            //Rating 1
            drawable1 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.background);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            }
            progressDrawable = drawable1.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
            }
            progressBar1.setProgressDrawable(drawable1);

            ratingCount5.setTextColor(this.textColor);
            ratingCount4.setTextColor(this.textColor);
            ratingCount3.setTextColor(this.textColor);
            ratingCount2.setTextColor(this.textColor);
            ratingCount1.setTextColor(this.textColor);

            // Prefixing "b2" sets the alpha to 0xB2, which is 178 of 255 or about 70% opacity; for
            // example "336699" becomes "#b2336699" for the total and own-rating labels.
            textColor = "b2" + textColor;
            Integer trColor = Color.parseColor("#" + textColor);
            totalRatingsLabel.setTextColor(trColor);
            // Placeholder texts shown until bindRatingSummary replaces them with fetched values.
            totalRatingsLabel.setText(String.format(AppPrefs.getRawString("rating_label_ratings_android"), "0"));
            userRatingLabel.setTextColor(trColor);
            userRatingLabel.setText(AppPrefs.getRawString("rating_label_not_rated_yet"));
        }

        // The review header is styled with the separator colors; showReviews may hide it again if
        // no reviews come back.
        if (showReviews) {
            TextView reviewLabel = (TextView) view.findViewById(R.id.tv_label_review);
            reviewLabel.setVisibility(View.VISIBLE);
            reviewLabel.setBackgroundColor(AppPrefs.getInt("seperatorBackgroundColor"));
            reviewLabel.setText(AppPrefs.getRawString("rating_title_reviews"));
            reviewLabel.setTextColor(AppPrefs.getInt("separatorTextColor"));
        }

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.view_refresh);
        refreshLayout.setOnRefreshListener(this);

        // Fonts are applied after all texts and visibilities are set, and then the first load
        // starts.
        ViewUtils.applyFontsRecursively((ViewGroup) view);

        loadReviews(showRating, showReviews, contentType, contentId);
    }

    /**
     * Starts a new load and stops the swipe spinner at once, since the modal dialog from
     * showLoading shows progress instead.
     */
    @Override
    public void onRefresh() {
        loadReviews(showRating, showReviews, contentType, contentId);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Runs the fetch off the main thread. It holds the fragment only through a WeakReference, so a
     * long request does not keep a destroyed fragment alive, and it keeps its own copies of the
     * flags and keys. Every callback re-reads the reference and returns if the fragment was
     * collected.
     */
    private static class LoadReviewsTask extends AsyncTask<Void, DataRow, List<DataRow>> {

        private WeakReference<RatingReviewDetailFragment> fragmentRef;
        private boolean showRating;
        private boolean showReviews;
        private String contentType;
        private String contentId;

        public LoadReviewsTask(RatingReviewDetailFragment fragment, boolean showRating, boolean showReviews, String type, String id) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.showRating = showRating;
            this.showReviews = showReviews;
            this.contentType = type;
            this.contentId = id;
        }

        /**
         * Runs instead of onPostExecute after a cancel, with the value doInBackground returned
         * (null when it stopped early). The list and dialog are then updated the same way as on
         * success.
         */
        @Override
        protected void onCancelled(List<DataRow> ddList) {
            super.onCancelled(ddList);
            if (fragmentRef.get() == null) return;
            if (showReviews) fragmentRef.get().showReviews(ddList);
            fragmentRef.get().hideLoading();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() == null) return;
            fragmentRef.get().showLoading();
        }

        @Override
        protected List<DataRow> doInBackground(Void... nothing) {

            // With no fragment or no context there is nothing to load into; the null result then
            // reaches onPostExecute or onCancelled.
            if (fragmentRef.get() == null || fragmentRef.get().getContext() == null) return null;

            // The application context is passed so the helper does not hold on to the activity.
            RatingReview ratingReviewHelper = new RatingReview();
            List<DataRow> results = null;

            if (showRating) {
                DataRow ratingResult = ratingReviewHelper.getRating(fragmentRef.get().getContext().getApplicationContext(), contentType, contentId);
                // publishProgress posts the rating to onProgressUpdate on the main thread, so the
                // summary fills in while the reviews request is still running.
                publishProgress(ratingResult);
            }

            // Checked between the two requests so a cancelled task skips the reviews fetch.
            if (isCancelled()) return null;

            if (showReviews) {
                results = ratingReviewHelper.getReviews(fragmentRef.get().getContext().getApplicationContext(), contentType, contentId);
            }

            // Null when reviews were not requested; showReviews is then not called, because the
            // same flag gates it.
            return results;
        }

        @Override
        protected void onProgressUpdate(DataRow... results) {
            super.onProgressUpdate(results);
            // Exactly one row is published per call, so results[0] is that row; a null row is
            // handled by bindRatingSummary's own check.
            if (fragmentRef.get() == null || results == null) return;
            fragmentRef.get().bindRatingSummary(results[0]);
        }

        @Override
        protected void onPostExecute(List<DataRow> ddList) {
            super.onPostExecute(ddList);
            if (fragmentRef.get() == null) return;
            if (showReviews) fragmentRef.get().showReviews(ddList);
            fragmentRef.get().hideLoading();
        }
    }

    /**
     * Keeps review rows in its own list. addReviews appends, so callers clear first to replace the
     * contents and then notify.
     */
    private static final class ReviewAdapter extends RecyclerView.Adapter<ReviewViewHolder> {

        private List<DataRow> reviews = new ArrayList<>();
        private int timeColor;
        private int textColor;
        private int overlayColor;
        /**
         * Parses creation timestamps in the pattern year-month-day hours:minutes:seconds as UTC.
         * SimpleDateFormat is not thread-safe, and this instance is used only in onBindViewHolder
         * on the main thread.
         */
        private SimpleDateFormat sdf;
        private boolean showRating;

        private ReviewAdapter(Context context, int textColor, int overLayColor, int dateColor, boolean showRating) {
            this.timeColor = dateColor;
            this.textColor = textColor;
            this.overlayColor = overLayColor;
            sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.showRating = showRating;
        }

        /**
         * Appends rows. A null list would throw, and showReviews passes only non-empty lists.
         */
        public void addReviews(List<DataRow> reviews) {
            this.reviews.addAll(reviews);
        }

        public void clearReviews() {
            this.reviews.clear();
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {

            // Rows carry the registrant's first name, last name and image URL; a missing image
            // shows initials built from both names.
            DataRow review = reviews.get(position);

            StringBuilder name = new StringBuilder();
            String firstName = review.values.get("registrantfirstname");
            String lastName = review.values.get("registrantname");
            String imageForUrl = review.values.get("registrantimageurl");

            if (StringUtil.isBlankOrNull(imageForUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialsView.setVisibility(View.GONE);
                ImageUtil.showImageWithPlaceholder(holder.profileImage, imageForUrl, R.drawable.icon_bravano);
                holder.profileImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
            }

            // The name is "first last", with the space added only after a present first name. The
            // result goes through Html.fromHtml, so entities and tags in names are rendered, and
            // the overload that takes a mode is used from API 24 (N) on.
            if (!StringUtil.isBlankOrNull(firstName)) {
                name.append(firstName);
                name.append(" ");
            }
            if (!StringUtil.isBlankOrNull(lastName)) {
                name.append(lastName);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                holder.nameView.setText(Html.fromHtml(name.toString()));
            } else {
                holder.nameView.setText(Html.fromHtml(name.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            // A missing score, which raises NullPointerException, or a non-numeric one, which
            // raises NumberFormatException, is swallowed and setRating is skipped.
            if (showRating) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                try {
                    float rating = Float.valueOf(review.values.get("score"));
                    holder.ratingBar.setRating(rating);
                } catch (NumberFormatException | NullPointerException ignore) {
                }
            } else {
                holder.ratingBar.setVisibility(View.GONE);
            }

            // Cleared first because holders are recycled; a missing or unparsable timestamp then
            // shows nothing instead of an earlier row's time.
            holder.timeView.setText("");
            if (!StringUtil.isBlankOrNull(review.values.get("rr_timestampcreated"))) {
                try {
                    Date parsedDate = sdf.parse(review.values.get("rr_timestampcreated"));
                    holder.timeView.setText(DateFormatter.formatTimeAgo(parsedDate.getTime()));
                } catch (ParseException ignore) {
                }
            }

            // The review text is URL-decoded before it is displayed and linkified, and links stay
            // blue as in the holder.
            String message = StringUtil.urlDecode(review.values.get("review"));
            holder.reviewView.setText(message);
            ViewUtils.setLinkifiedTextIfValid(holder.reviewView, message);
            holder.reviewView.setLinkTextColor(Color.BLUE);
        }

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The colors are passed at creation so each holder is styled once, not on every bind.
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_review_item, parent, false);
            return new ReviewViewHolder(root, textColor, overlayColor, timeColor);
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }
    }

    /**
     * Caches the row views and applies the fixed colors once per holder.
     */
    private static class ReviewViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView reviewView;
        private TextView timeView;
        private TextView initialsView;
        private RatingBar ratingBar;
        private RoundedImageView profileImage;

        public ReviewViewHolder(View view, int textColor, int overlayColor, int timeColor) {

            super(view);
            profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
            initialsView = (TextView) view.findViewById(R.id.tv_initial);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            ratingBar = (RatingBar) view.findViewById(R.id.rb_rating);
            timeView = (TextView) view.findViewById(R.id.tv_review_time);
            reviewView = (TextView) view.findViewById(R.id.tv_review);

            nameView.setTextColor(textColor);
            reviewView.setTextColor(textColor);
            timeView.setTextColor(timeColor);
            reviewView.setLinkTextColor(Color.BLUE);

            // Tints the rating bar's layers by index: layer 2 with the overlay color, layer 1
            // transparent, and every other layer with the translucent date color. In the usual
            // RatingBar order of background, secondary progress and progress, that gives
            // overlay-colored filled stars, no secondary fill and dim empty stars.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            int count = stars.getNumberOfLayers();
            for (int i = 0; i < count; i++) {
                if (i == 2) {
                    stars.getDrawable(i)
                            .setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    stars.getDrawable(i)
                            .setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                } else {
                    stars.getDrawable(i)
                            .setColorFilter(timeColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }
}
