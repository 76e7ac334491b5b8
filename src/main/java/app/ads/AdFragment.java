/*
 * Shows ads in a banner strip inside a container view. A single ad is added as one static image.
 * Several ads become a carousel: each image slides in, stays for its own duration on a
 * CountDownTimer, then slides out while the next one, wrapping back to the first, slides in. Each
 * ad view is counted per path in the local logscores table, and onPause sends every stored score
 * as an analytics event and then empties the table. loadAds builds the strip and is reached from
 * attachAds, which first sets the container and the static host activity, or from onResume when
 * data was stored while no view existed.
 */
package app.ads;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import kotlin.Pair;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class AdFragment extends Fragment
{
	/**
	 * Carousel slides in ad order. This is null until the first build, and a one-ad load leaves an
	 * empty list, so the timer methods do nothing for it.
	 */
	private List<AdItem> adItems;
	/**
	 * Position in adItems of the slide whose timer is running. loadAds resets it to 0 and each
	 * timer's onFinish moves it to the next slide.
	 */
	private int currentIndex;
	private ViewGroup container;
	private View adView;
	/**
	 * Fallback used wherever getActivity() returns null. It is static, so every instance shares
	 * it; attachAds sets it and onDestroyView clears it.
	 */
	private static Activity hostActivity;
	private Analytics.AdData adData;
	/**
	 * Set when onCreateView hands back an adView that was inflated earlier.
	 */
	private boolean viewReused;
	/**
	 * Last path given to logPathClick. The same path passed again straight after it is not
	 * counted.
	 */
	private String lastPath = "";

	public static AdFragment newInstance()
	{
		return new AdFragment();
	}

	// doubles single quotes so the value can be used inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Reads the row for the path, adds one to its score and writes it back as text, or inserts a
	 * new row with score 1 if none exists. For example, paths A, A give A a score of 1 because the
	 * second call matches lastPath, while A, B, A give A a score of 2. lastPath is updated even
	 * for a null or empty path.
	 */
	private void logPathClick(String adId, String path) {
		if (path != null && !path.isEmpty() && !lastPath.equals(path)) {
			DataRow item = AppDatabase.getFirst("logscores", "path", path);
			if (item.has("path")) {
				// Scores are stored as strings, and a missing score counts as "0".
				int currentScore = Integer.parseInt(item.getOrDefault("score", "0"));
				currentScore++;
				ContentValues cv = new ContentValues();
				cv.put("score", ""+currentScore);
				// The path is escaped so that an apostrophe in it stays inside the quoted literal
				// of the where clause.
				AppDatabase.update("logscores", cv, "path = '" + escapeSql(item.get("path")) + "'");
			} else {
				ContentValues cv = new ContentValues();
				cv.put("adid", adId);
				cv.put("path", path);
				cv.put("score", "1");
				AppDatabase.insert("logscores", cv);
			}
		}
		lastPath = path;
	}
	/**
	 * Sends one adview action per row carrying that row's score, then deletes every row, so each
	 * stored score is reported once.
	 */
	private void flushPendingLogs(Context context) {

		List<DataRow> logs = AppDatabase.getAll("logscores");

		for (DataRow log : logs) {
			final Pair<String, Object> eventParam = new Pair<String, Object>("score", log.getOrDefault("score", "0"));
			AnalyticsTracker.instance.trackAction("adview", "ad", log.get("adid"), eventParam);
		}
		// clear the log table after flush
		AppDatabase.delete("logscores", null, null);
	}
	
	/**
	 * Makes the banner full width with the height from bannerHeight. It returns early without a
	 * container, because bannerHeight reads the container's resources.
	 */
	private void sizeBanner(ImageView bannerView) {
		if (container == null || container.getResources() == null || bannerView == null) return;
		int h = bannerHeight();
		bannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
	}


	/**
	 * Starts only the current slide's timer. A null or empty list, which includes the single-ad
	 * case, leaves nothing to start.
	 */
	public void showCurrent() {
		if (adItems != null && adItems.size() > 0) {
			adItems.get(currentIndex).startTimer();
		}
	}

	public void stopCurrent() {
		if (adItems != null && adItems.size() > 0) {
			adItems.get(currentIndex).cancelTimer();
		}
	}

	/**
	 * One carousel slide holding its image, the timer that sets how long it stays, and its slide
	 * animations. The constructor adds the view to the container and hides it, so a slide only
	 * appears when shown or slid in.
	 */
	private static class AdItem {
		private CountDownTimer timer;
		private String link;
		private String adId;
		private String imageTag;
		private ImageView imageView;
		private AdFragment parentFragment;
		TranslateAnimation slideInAnimation;
		TranslateAnimation slideOutAnimation;

		public AdItem(CountDownTimer timer, ImageView imageView, ViewGroup container, AdFragment parentFragment, String link, String adId, String imageTag) {
			Activity _activity = parentFragment.getActivity() == null ? hostActivity : parentFragment.getActivity();
			this.timer = timer;
			this.imageView = imageView;
			this.parentFragment = parentFragment;
			this.link = link;
			this.adId = adId;
			this.imageTag = imageTag;
			container.addView(imageView);
			setupAnimations(_activity);
			hide();
		}

		/**
		 * Slide-in runs from the screen width to 0 and slide-out from 0 to minus the width, each
		 * over 500 ms and keeping its end state. When slide-out ends, the view is set GONE. The
		 * animations are rebuilt before each slide, so the current width is used.
		 */
		private void setupAnimations(Activity activity){

			int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			// Slide in from right
			slideInAnimation = new TranslateAnimation(screenWidth, 0, 0, 0);
			// Slide out to left
			slideOutAnimation = new TranslateAnimation(0, -screenWidth, 0, 0);
			// Set duration
			slideInAnimation.setDuration(500);
			slideOutAnimation.setDuration(500);
			// Set fill after
			slideOutAnimation.setFillAfter(true);
			// Set a listener for the slide out animation
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Set visibility to GONE when the slide out animation ends
					hide();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			slideInAnimation.setFillAfter(true);
		}

		public void startTimer() {
			timer.start();
		}

		/**
		 * The view is made visible first so the slide-out can be seen. The listener hides it again
		 * when the animation ends.
		 */
		public void hideWithSlide() {
			Activity _activity = parentFragment.getActivity() == null ? hostActivity : parentFragment.getActivity();
			if(_activity != null) {
				setupAnimations(_activity);
			}
			imageView.setVisibility(View.VISIBLE);
			imageView.startAnimation(slideOutAnimation);
		}

		public void show() {
			imageView.setVisibility(View.VISIBLE);
		}

		/**
		 * Stops the timer and hides the view at once, unlike cancelTimer, which leaves the view as
		 * it is.
		 */
		public void cancelAndReset() {
			timer.cancel();
			hide();
		}

		/**
		 * Besides animating, counts a view of link + "/view" when view tracking is on globally or
		 * the tracking setting is enabled.
		 */
		public void slideIn() {

			Activity _activity = parentFragment.getActivity() == null ? hostActivity : parentFragment.getActivity();

			if(_activity != null) {
				setupAnimations(_activity);
			}
			imageView.setVisibility(View.VISIBLE);
			imageView.startAnimation(slideInAnimation);
			if (link != null && !link.isEmpty() && (Analytics.viewTrackingEnabled || NetworkState.isEnabled(Analytics.viewTrackingSetting))) {
				parentFragment.logPathClick(adId, link + "/view");
			}
		}

		public void hide() {
			imageView.setVisibility(View.GONE);
		}

		public void cancelTimer() {
			timer.cancel();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// For a reused view, the separator was already hidden when the view was first set up.
		if (viewReused)
			return; // no need to execute, if layout is used again
		
		View separatorView = getView().findViewById(R.id.sep);
		separatorView.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When NetworkState.isNotPlainGroupChild(adView) holds, a new layout is inflated.
		// Otherwise the cached adView is detached from its parent so it can be returned again.
		if (NetworkState.isNotPlainGroupChild(adView)) {
			adView = inflater.inflate(R.layout.ads, container, false);
		} else {
			// there is already a parent for this view, so remove
			((ViewGroup)adView.getParent()).removeView(adView);
			viewReused = true;
		}
		// bannerHeight, sizeBanner and loadAds read this container. attachAds may replace it with
		// the activity's own container view.
		this.container = container;
		return adView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hostActivity = null;
		adView = null;
	}

	@Override
	public void onPause() {
		// Pending counts are flushed before the current timer stops. With no activity the flush is
		// skipped and the rows stay until a later pause.
		Activity _activity = getActivity();
		Context context = null;
		if(_activity != null){
			context = _activity.getApplicationContext();
			if(context != null){
				flushPendingLogs(context);
			}
		}
		super.onPause();
		stopCurrent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ads stored while no view existed are loaded now. Otherwise, when
		// NetworkState.isLauncherClass accepts the activity's class, ads are requested with an
		// empty argument.
		if(adData != null) {
			loadAds(adData);
		} else if(NetworkState.isLauncherClass(getActivity().getClass())) {
			Analytics.requestAds(this, "");
		}
		showCurrent();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Activity _activity =  getActivity();
		// Fits each slide's animations to the new width and hides every slide. The running timer
		// is untouched, so its onFinish still brings the next slide in.
		if(adItems != null && _activity != null) {
			int screenWidth = _activity.getWindowManager().getDefaultDisplay().getWidth();
			for (AdItem adItem : adItems) {
				adItem.slideInAnimation.initialize(screenWidth, 0, 0, 0);
				adItem.slideOutAnimation.initialize(0, -screenWidth, 0, 0);
				adItem.hide();
			}
		}
	}

	/**
	 * Converts 55 dp to pixels for the container's display and doubles it on tablets. At density
	 * 2.0 this gives 110 px, or 220 px on a tablet.
	 */
	public int bannerHeight() {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55f, container.getResources().getDisplayMetrics());
		if (AppConstants.isTablet) {
			px *= 2;
		}
		return px;
	}

	/**
	 * Leaves the current ads alone when the current event's launcherview is "slidein", and
	 * otherwise cancels every old timer. Without a fragment view it stores data for onResume, but
	 * it still goes on when a container exists.
	 */
	public void loadAds(Analytics.AdData data) {

		View subFragmentView = getView();
		Activity _activity = getActivity() == null ? hostActivity : getActivity();

		if (subFragmentView == null){
			subFragmentView = container;
		}

		if (adItems != null
				&& !adItems.isEmpty()
				&&  AppDatabase
				.getFirst("events", "id", EventManager.getInstance().getEventId())
				.getOrDefault("launcherview", "")
				.equals("slidein")
		)
		{
			AppConstants.Logger.log("AdFragment", "Ads not displayed due slidein launcher");
			return;
		}
		
		if (adItems != null)
			for (AdItem item : adItems)
				item.timer.cancel();

		if(getView() == null) {
			adData = data;
			if(subFragmentView == null) {
				return;
			}
		}

		// On tablets, any list built by an earlier load is kept.
		if (AppConstants.isTablet && adItems != null)
			return;

		if (container == null) {
			AppConstants.Logger.log("AdFragment", "Ads not displayed due container");
			return;
		}
		
		adItems = new ArrayList<>();
		currentIndex = 0;
		final List<Analytics.Ad> ads = data.getAds();

		container.removeAllViews();
		
		// nextItemIndex is the wrap-around successor: with three ads the pairs are 0 to 1, 1 to 2
		// and 2 to 0.
		for (int itemIndex = 0, adSize = ads.size(), nextItemIndex = itemIndex + 1 > adSize -1 ? 0 : itemIndex + 1;
			 itemIndex < adSize;
			 itemIndex++, nextItemIndex = itemIndex + 1 > adSize -1 ? 0 : itemIndex + 1) {
			
			final Analytics.Ad item = ads.get(itemIndex);

			final ImageView imageView = new ImageView(container.getContext());
			this.sizeBanner(imageView);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);


			imageView.setContentDescription(AppPrefs.getText("general_action_banner"));
			// Opens the URL held in the view's tag through the activity captured at load time. A
			// blank or missing tag makes the click do nothing, and the click is tracked only for
			// an ad with a link.
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String tag = (String) v.getTag();
					if (!StringUtil.isBlankOrNull(tag)) {
						if (item.getLink() != null) {
							AnalyticsTracker.instance
									.trackAction(
											"adclick",
											"ad",
											item.getId());
						}

						Intent i = new Intent();
						i.putExtra("url", tag);
						i.putExtra("fromAdClick", true);

						IntentHelper.openInternalPage((FragmentActivity) _activity, tag, i);
					}
				}
			});
			
			ImageUtil.loadBitmap(item.getImageUrl(), new ImageUtil.BitmapCallback() {
			    @Override
			    public void onBitmapLoaded(Bitmap bitmap) {
			        if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
			            // The top-left pixel fills the space that FIT_CENTER leaves around the
			            // image, so the margins match the banner's edge.
			            int backgroundColor = bitmap.getPixel(0, 0);
						imageView.setBackgroundColor(backgroundColor);
					}
			    }
			});
			
			// A single ad gets no timer or AdItem. It is added visible with its target URL as its
			// tag, and its view is logged once per session, with that state saved on the object
			// and in the ad table.
			if (ads.size() == 1) {
				imageView.setTag(ads.get(0).getTargetUrl());
				container.addView(imageView);
				if (item.getLoggedThisSession().equals("0") && item.getLink() != null) {
					logPathClick(item.getId(), item.getLink() + "/view");
					AnalyticsTracker.instance.trackAction("adview", "ad", item.getId());
					item.setLoggedThisSession("1");
					final ContentValues cv = new ContentValues();
					cv.put("logged_this_session", "1");
					AppDatabase.update("ad", cv, "id = '" + escapeSql(item.getId()) + "'");
				}
			} else {
				CountDownTimer timer;
				// Always true in this branch and runs on every loop pass, but lastPath lets only
				// the first call count. This gives the first ad, which appears without sliding in,
				// one view.
				if (ads.size() > 1) {
					Analytics.Ad firstItem = ads.get(0);
					if (firstItem != null) {
						String firstItemPath = firstItem.getLink();
						if (firstItemPath != null) {
							logPathClick(firstItem.getId(), firstItemPath + "/view");
						}
					}
				}
				final int itemIndexF = itemIndex, nextItemIndexF = nextItemIndex;
				// The interval equals the whole duration, so onTick fires at most once and sets
				// the tag. onFinish cancels and hides every slide, slides this one out and the
				// next one in, starts the next timer and moves currentIndex.
				timer = new CountDownTimer(item.getDuration(), item.getDuration()) {
					
					public void onTick(long millisUntilFinished) {
						imageView.setTag(adItems.get(itemIndexF).imageTag);
					}
					
					public void onFinish() {
						for(AdItem adItem : adItems) {
							adItem.cancelAndReset();
						}
						adItems.get(itemIndexF).hideWithSlide();
						adItems.get(nextItemIndexF).slideIn();
						adItems.get(nextItemIndexF).startTimer();
						currentIndex = nextItemIndexF;
						imageView.setTag(adItems.get(nextItemIndexF).imageTag);
					}
				};
				
				adItems.add(new AdItem(timer, imageView, container, this, item.getLink(), item.getId(), item.getTargetUrl()));
			}
		}

		// Only a carousel starts here: the first slide is shown without animation and its timer
		// starts.
		if (adItems.size() > 1) {
			adItems.get(0).show();
			adItems.get(0).startTimer();
		}
		
		final View separator = container.findViewById(R.id.sep);
		// The separator is looked up inside the container, so it is toggled only if the container
		// holds it.
		if (data.getAds().size() == 0) {
			container.setVisibility(View.GONE);
			if (separator != null) separator.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
			if (separator != null) separator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the activity's R.id.container as the banner container and makes the activity the static
	 * fallback, then loads the ads and starts the current timer.
	 */
	public void attachAds(final Analytics.AdData data, final Activity activity) {
		container = activity.findViewById(R.id.container);
		hostActivity = activity;
		loadAds(data);
		showCurrent();
	}
}
