/*
 * Shows a full-screen ad image for the row named by the "adid" argument, hides the action bar and
 * makes the window full-screen, and runs a countdown bar over the ad's "time" seconds. When the
 * countdown ends, or the close button cancels it, the host activity finishes. If the row has a
 * website, tapping the image logs a click, opens the link and finishes the activity. A view event
 * is logged each time the view is created.
 */
package app.ad;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.sisglobalforum20197935.R;

public class FullscreenAdFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView;
        String url;
        // The fragment must be created with arguments holding "adid", because getArguments() is
        // dereferenced directly.
        final DataRow row = AppDatabase.getRowWhere("ad", "id", getArguments().getString("adid"));

        AnalyticsTracker.instance.trackAction("adview", "ad", row.getHtml("id"));

        final Activity activity = getActivity();
        // The host must be a TCActivity, or this cast throws a ClassCastException.
        final TCActivity TCActivity = (TCActivity) activity;

        TCActivity.getSupportActionBar().hide();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootView = inflater.inflate(R.layout.fullscreen_ad, null, false);

        // "time" is whole seconds and must be numeric, or parseInt throws. For example, "5" gives
        // a 5000 ms countdown.
        final int tmp = Integer.parseInt(row.getHtml("time"));
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The bar runs from 500 down to 0 with a linear interpolator. With time 5, it drops 100
        // units per second and empties exactly as the animation ends.
        progressBar.setMax(500);
        progressBar.setProgress(500);
        final ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 500, 0);
        animator.setDuration(tmp * 1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This uses the activity captured when the view was created, not a fresh
                // getActivity() lookup.
                if (activity != null)
                    activity.finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator.cancel() also calls onAnimationEnd after this, so a close tap
                // reaches both finish paths.
                getActivity().finish();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        rootView.findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close does not finish the activity itself; cancelling the animator hands that to
                // the listener callbacks above.
                animator.cancel();
            }
        });

        rootView.findViewById(R.id.closebutton).setContentDescription(AppPrefs.getRawString("general_alert_button_close"));
        rootView.findViewById(R.id.imageView).setContentDescription(AppPrefs.getRawString("general_action_fullscreen_banner"));
        // Tablets prefer the "image_ipad" variant when the row has one, and fall back to "image"
        // otherwise.
        if (AppConstants.isTablet)
            url = row.hasValue("image_ipad") ? row.getHtml("image_ipad") : row.getHtml("image");
        else url = row.getHtml("image");
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        ImageUtil.showImage(imageView, url);

        // Without a website value no click listener is set, so the image does not respond to taps.
        if (row.hasValue("website")) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is looked up again at tap time, so a tap after detach does
                    // nothing.
                    Activity activity = getActivity();
                    if (activity != null) {
                        AnalyticsTracker.instance.trackAction("adclick", "ad", row.getHtml("id"));
                        IntentHelper.openUrl(activity, row.getHtml("website"));
                        activity.finish();
                    }
                }
            });
        }

        return rootView;
    }

}
