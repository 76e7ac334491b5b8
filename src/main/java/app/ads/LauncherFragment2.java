/*
 * Shows a paged grid of launcher tiles for the module type and id given in the fragment arguments,
 * read from the "launchers" table. onCreateView works out how many rows of tiles fit on screen,
 * and each onResume runs setupPager, which counts the visible rows and then either opens the one
 * visible module directly or builds a ViewPager with page markers. Each page is a GridView backed
 * by its own LauncherAdapter, created lazily by LauncherPagerAdapter through getPageItems. A
 * broadcast registered in onCreate reaches applyModuleUpdate, which refreshes the icon of a
 * matching tile on a page that is already built.
 */
package app.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.checkin2.CheckinUi;
import app.database.AppDatabase;
import appsettings.AppPrefs;
import com.melvovio.app.NotificationFragment;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.BuildFlags;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;

import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LauncherFragment2 extends NotificationFragment {

	private ViewPager viewPager;

	private String moduleType;

	private String eventId;

	/**
	 * Rows per page, recomputed in onCreateView from the screen height; every page holds rows * 3
	 * tiles, so paging and slicing both depend on this value.
	 */
	private int rows = 3;

	/**
	 * Created once by the first setupPager call that has a view; applyModuleUpdate does nothing
	 * while it is still null.
	 */
	private LauncherPagerAdapter pagerAdapter;
	private LinearLayout updateBox;
	private TextView updateText;
	private Button updateButton;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so a broadcast can arrive before the
	 * pager exists; applyModuleUpdate handles that case.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String moduleTypeId = intent.getStringExtra("MODULE_TYPE_ID");
			applyModuleUpdate(moduleTypeId);
		}
	};

	/**
	 * Builds one page by re-querying all rows, dropping rows that AppInfo.isVisible rejects, then
	 * taking the window for this page. With rows = 3 each page holds 9 tiles, so page 1 takes
	 * visible indices 9 to 17; a window past the end yields an empty list.
	 */
	private List<LauncherItem> getPageItems(int page, String type, String typeid){
		List<LauncherItem> pageItems = new ArrayList<LauncherItem>();

		List<DataRow> items = AppDatabase.queryList("launchers", type, typeid, "order_value +0 DESC, id");
		List<DataRow> hiddenItems = new ArrayList<>();

		for(DataRow row:items){
			if(!AppInfo.isVisible(row)){
				hiddenItems.add(row);
			}
		}

		// Hidden rows are removed in a second pass because removing them inside the first for-each
		// would break that iteration.
		for(DataRow dataRow:hiddenItems){
			items.remove(dataRow);
		}

		// The loop starts at the page's first index and the inner test skips anything past the
		// page's last index, so rows beyond this page are read but never added.
		for (int i = rows * 3 * page; i < items.size(); i++) {
			if(i < (page + 1) * (rows * 3)){
				DataRow dataRow = items.get(i);
				String id = dataRow.getString("id");
				String title = dataRow.getString("title");
				String icon = dataRow.getString("icon");
				String moduleTypeId = dataRow.getString("moduletypeid");
				// The tile icon comes from the module type id, not from the row's own icon column,
				// which is only stored on the item.
				String iconUrl = AppInfo.getModuleIconUrl(getContext(), moduleTypeId);
				pageItems.add(new LauncherItem(id, title, icon, iconUrl, moduleTypeId));
			}
		}
		return pageItems;
	}




	/**
	 * Binds LauncherItem objects to cell_launcher cells and routes taps either to the login dialog
	 * or straight to the module.
	 */
	private class LauncherAdapter extends ArrayAdapter<LauncherItem> {

		Context context;

		public LauncherAdapter(Context context, List<LauncherItem> items) {
			super(context, 0, items);
			this.context = context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final LauncherItem item = getItem(position);

			// A recycled cell is reused as is, so every field below is set on each call to
			// overwrite what the previous item left behind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_launcher, parent, false);
			}

			ImageView textIconWidget = (ImageView) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);

			// A null or empty icon URL falls back to the bundled default icon instead of loading
			// an image.
			if(item.getIconUrl()!=null && !item.getIconUrl().equalsIgnoreCase("")){
				ImageUtil.showImage(
						textIconWidget,
						item.getIconUrl()
				);
			}else{
				textIconWidget.setImageResource(R.drawable.icon);
			}

			TextView notificationCount = (TextView) convertView.findViewById(R.id.number);

			// getBadge is read again on every bind, so a redraw such as notifyDataSetChanged picks
			// up the current count; the badge is hidden when it returns null.
			if(item.getBadge() != null){
				notificationCount.setText(item.getBadge());
				notificationCount.setVisibility(View.VISIBLE);
				notificationCount.setContentDescription(item.getBadge() + " " + AppPrefs.getRawString("general_label_notification"));
			}else{
				notificationCount.setVisibility(View.GONE);
			}

			TextView textWidget = (TextView) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
			textWidget.setText(item.getTitle());
			textWidget.setTextColor(AppPrefs.getInt("launcherTextColor"));
			textIconWidget.setContentDescription(item.getTitle());


			// Locked modules show the login dialog with this fragment as its target, which is why
			// login results come back through onActivityResult; any exception from opening is
			// printed and swallowed, so a failing tap does nothing visible.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (LoginManager.isModuleLocked(getActivity(),item.getId())) {
							LoginManager.showLoginDialog(getActivity(), LauncherFragment2.this,item.getId(), item.getTitle());
						} else {
							AppInfo.openModule(getActivity(), item.getId());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}

	/**
	 * Pager adapter whose page objects are the inflated page layouts themselves; it keeps each
	 * page's LauncherAdapter by position so applyModuleUpdate can reach the live grids.
	 */
	public class LauncherPagerAdapter extends PagerAdapter {
		private Context context;
		private int pageCount;
		String moduleType, eventId;
		/**
		 * Holds only the most recently created page adapter; the map below is what keeps one per
		 * page.
		 */
		private LauncherAdapter adapter;
		/**
		 * The entry for a position is overwritten whenever that page is instantiated again.
		 */
		private HashMap<Integer, LauncherAdapter> adaptersByPage = new HashMap<Integer, LauncherFragment2.LauncherAdapter>();

		public LauncherPagerAdapter(int pages, Context context, String moduleType, String eventId) {
			this.pageCount = pages;
			this.context = context;
			this.moduleType = moduleType;
			this.eventId = eventId;
		}

		@Override
		public void destroyItem(View collection, int position,
				Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated layout as the page key, so identity of view and
			// key is the whole test.
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		public HashMap<Integer, LauncherAdapter> getAdapters() {
			return adaptersByPage;
		}

		/**
		 * Inflates tclauncher into the pager, fills its grid with that page's items, records the
		 * adapter under the position and returns the layout as the key.
		 */
		@Override
		public Object instantiateItem(View v, int position) {
			ViewPager pager = ((ViewPager) v);
			final LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(
					R.layout.tclauncher, pager, false);

			List<LauncherItem> items = getPageItems(
					position,
					moduleType, eventId);

			adapter = new LauncherAdapter(context, items);
			adaptersByPage.put(position, adapter);
			GridView gridview = (GridView) layout
					.findViewById(R.id.grid);
			gridview.setAdapter(adapter);

			pager.addView(layout);

			return layout;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept, so pages are rebuilt from the database when the pager
			// restores itself.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Runs on the UI thread because it touches views. It needs fragment arguments holding "type"
	 * and "typeid", and it applies the background on every call but builds the pager only once.
	 */
	private void setupPager() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					View v = getView();

					Bundle bundle = getArguments();
					moduleType = bundle.getString("type");
					eventId = bundle.getString("typeid");

					if(v!=null) {
						ImageView imageView = (ImageView) v.findViewById(R.id.bg);

						if (StringUtil.isBlankOrNull(AppPrefs.getString("iPhone5launcherBackground"))) {
							imageView.setBackgroundColor(AppPrefs.getInt("launcherBackgroundColor"));
						} else {
							// The bitmap arrives later, so the view is looked up again in the
							// callback and the image is skipped if the fragment's view or the
							// ImageView is gone by then.
							ImageUtil.loadBitmap(AppPrefs.getString("iPhone5launcherBackground"), new ImageUtil.BitmapCallback() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap) {
									View v = getView();
									if(v!=null) {
										ImageView img = (ImageView) v.findViewById(R.id.bg);
										if (img != null) {
											img.setImageBitmap(bitmap);
										}
									}
								}
							});
						}
					}

					// Starts from the row count and subtracts each row that isVisible rejects, so
					// count is the number of visible tiles, the same rows getPageItems keeps.
					int count = AppDatabase.countWhere("launchers", moduleType, eventId);

					List<DataRow> items = AppDatabase.queryList("launchers", moduleType, eventId, "order_value +0 DESC, id");

					for(DataRow row:items){
						if(!AppInfo.isVisible(row)){
							count -= 1;
						}
					}

					// A single visible item is opened directly instead of showing the launcher
					if(count == 1){
						// Opens every row that passes isVisible; when count is 1 that is a single
						// module. The launcher then goes back so it is not left under the opened
						// module.
						for(DataRow row:items){
							if(AppInfo.isVisible(row)){
								AppInfo.openModule(getActivity(), row.getString("id"));
							}
						}
						NavigationUtils.goBack(LauncherFragment2.this);
						return;
					}

					// Round the page count up when the items do not fill the last page
					double d = count / (double)(rows*3);
					// Rounds up by reading the text after the decimal point: count 10 with rows 3
					// gives d of about 1.11, a non-zero fraction, so pages is 2; count 9 gives
					// "1.0", so pages stays 1; count 0 gives 0 pages.
					String nd = d + "";
					String[] splits = nd.split("\\.");
					long temp = Long.parseLong(splits[1]);
					int pages = (int) d;
					if(temp > 0){
						pages += 1;
					}

					if(v != null){

						// Later resumes leave the existing adapter and markers untouched, so a
						// changed item count shows only once a new pager is created.
						if(pagerAdapter == null){
							pagerAdapter = new LauncherPagerAdapter(pages, getActivity(), moduleType, eventId);
							viewPager = (ViewPager) v.findViewById(R.id.viewerpager);
							viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								@Override
								public void onPageScrollStateChanged(int state) {
								}

								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								}

								@Override
								public void onPageSelected(int position) {
									// Walks every marker under R.id.pager and gives only the
									// selected position the active drawable; the markers are
									// assumed to be ImageViews in page order.
									View v = getView();

									if(v!=null) {
										LinearLayout pager = (LinearLayout) v.findViewById(R.id.pager);
										int count = pager.getChildCount();
										ImageView marker;
										for (int i = 0; i < count; i++) {
											marker = (ImageView) pager.getChildAt(i);
											marker.setBackgroundDrawable(getResources().getDrawable(
													(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive)));

										}
									}
								}
							});

							viewPager.setAdapter(pagerAdapter);

							LinearLayout pager = (LinearLayout) v.findViewById(R.id.pager);
							// Clears old markers before adding new ones so the strip never holds
							// more markers than there are pages.
							pager.removeAllViews();

							// Markers appear only for two or more pages. Both marker drawables are
							// first passed to loadMultiplyTintedDrawable with launcherTextColor.
							if (pages > 1) {
								ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.viewpager_marker_active,
										AppPrefs.getInt("launcherTextColor"));
								ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.viewpager_marker_inactive,
										AppPrefs.getInt("launcherTextColor"));

								for (int i = 0; i < pages; i++) {
									ImageView iView = new ImageView(getActivity());

									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									// LayoutParams margins are in pixels, so this spacing does not
									// scale with screen density.
									params.leftMargin = 4;
									params.rightMargin = 4;

									iView.setLayoutParams(params);

									// The first marker starts active because the pager opens on
									// page 0 and onPageSelected is not called for that initial
									// page.
									iView.setBackgroundDrawable(getResources().getDrawable(
											(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive)));

									pager.addView(iView);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Inflates the pager layout, computes how many tile rows fit, follows an optional deep link
	 * and sets up the app update banner.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.viewpager, container, false);

		AppDatabase.getInstance(getActivity());

		int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

		// When the current event has any row in the "ad" table, 56dp is taken from the height to
		// leave room for it.
		long count = AppDatabase.countWhere("ad", "eventid", EventManager.getInstance().getEventId());

		if(count > 0){
			height -= MiscUtils.dpToPx(56, getActivity());
		}

		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		// Takes the action bar height from the theme attribute, or uses 48dp when it resolves to
		// nothing or to zero.
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getActivity().getResources().getDisplayMetrics());
		}

		if(actionBarHeight == 0){
			actionBarHeight = MiscUtils.dpToPx(48, getActivity());
		}

		height -= actionBarHeight;

		// Each launcher row is treated as 120dp high when fitting rows to the screen.
		int cellHeight = MiscUtils.dpToPx(120, getActivity());

		// Number of launcher rows that fit in the remaining height, at least one
		int i = 0;
		// Strictly greater means an exact fit counts one row fewer: 1000px left with 360px cells
		// gives 2 rows, while 720px gives 1.
		while (height > cellHeight) {
			height -= cellHeight;
			i++;
		}
		rows = Math.max(i, 1);

		// The "linktomodule" deep link is followed only when the host activity is not a
		// BaseLauncher.
		if(!(getActivity() instanceof BaseLauncher) && getArguments().containsKey("linktomodule")){
			String link = getArguments().getString("linktomodule");
			NavigationUtils.NavigationRequest originalRequest = DeepLinkRouter.resolveLink(getActivity(), link);
			if(originalRequest != null){
				NavigationUtils.openActivity(getActivity(), originalRequest.intent, originalRequest.fragmentName, originalRequest.title);
			}
		}

		updateText = (TextView) rootView.findViewById(R.id.text_view_update_text);
		ViewUtils.applyFont(updateText);
		updateText.setTextColor(AppPrefs.getInt("textcolor"));
		updateText.setText(AppPrefs.getRawString("update_app_label_update_available_android"));
		updateButton = (Button) rootView.findViewById(R.id.button_update_text);
		updateButton.setText(AppPrefs.getRawString("update_app_action_update"));
		updateButton.setTextColor(AppPrefs.getInt("textcolorButtons"));
		updateButton.setBackgroundColor(AppPrefs.getInt("buttonBackgroundColor"));
		updateBox = (LinearLayout) rootView.findViewById(R.id.linear_update_box);
		// The banner is shown or hidden once per view creation from UpdateChecker; the button
		// below opens the app's store listing.
		if (UpdateChecker.isUpdateAvailable(getActivity())) {
			updateBox.setVisibility(View.VISIBLE);
		} else {
			updateBox.setVisibility(View.GONE);
		}
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = view.getContext();
				String appPackageName = context.getPackageName();
				// Tries the Play Store app first and falls back to the store's web page when no
				// activity handles the market URI.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});

		openNotification();
		return rootView;
	}

	/**
	 * Three outcomes are handled. Result 415 with no data is passed on to the host activity
	 * together with the event id before finishing. Result 246 starts the login screen for a
	 * result. A successful result carrying "login" and "passhash" optionally opens the splash
	 * screen and then leaves this launcher.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 415) {
			if (data == null) {
				Intent i = new Intent();
				i.putExtra("eventid", eventId);
				// The result is set before finish so it reaches whoever started the host activity.
				getActivity().setResult(415, i);
				getActivity().finish();
			}
		}else if (246 == resultCode) {
			Intent loginFragment = Login.createIntent(getActivity());
			loginFragment.putExtra("homebutton", FeatureFlags.showHomeButton());
			loginFragment.putExtra("loginFromModule", true);
			loginFragment.putExtra("restart", false);
			// Started from the activity rather than the fragment, so this login result goes to the
			// activity's onActivityResult.
			getActivity().startActivityForResult(loginFragment, 0);
		}else if(Activity.RESULT_OK == resultCode && (null != data) && data.hasExtra("login") && data.hasExtra("passhash")){
			if(BuildFlags.isLoopd()) {
				Intent launcher = new Intent(getActivity(), LoopdSplashActivity.class);
				// The event id is read from the "eventId" extra, with that casing, in the returned
				// data.
				launcher.putExtra("eventid", data.getStringExtra("eventId"));
				startActivity(launcher);
			}
			NavigationUtils.goBack(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The action is the package name followed directly by "ACTION_UPDATE_LAUNCHER"; senders
		// must build the same string.
		FeatureFlags.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", updateReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// eventId is set by setupPager from the arguments, so it is still null if the menu is
		// built before the first resume.
		CheckinUi.addCheckinMenuItem(menu, inflater, eventId, null, getActivity());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FeatureFlags.unregisterReceiver(getContext(), updateReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
		// Menu id 416 opens the settings page with the event id passed along; any other item goes
		// to the check-in handler and then the default handling.
		if (menuItem.getItemId() == 416) {
			Intent i = new Intent();
			i.putExtra("eventid", eventId);
			NavigationUtils.openActivity(getActivity(), i, NavigationUtils.fragmentNameSettings, AppPrefs.getRawString("settings_title_page"));
			return true;
		}
		CheckinUi.onCheckinMenuItem(menuItem, eventId, null, getActivity());
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
    public void onResume() {
        super.onResume();
		AnalyticsTracker.instance.trackPageView("event", EventManager.getInstance().getEventId());
		Analytics.trackScreen(this, "");

        // Rebuilding on each resume re-applies the background and re-checks the single-module case
        // after returning from another screen.
        setupPager();
		BaseLauncher.showUpdateDialog(getActivity());
	}

	/**
	 * Refreshes the icon URL only for module type ids "101", "65" and "91". It searches the built
	 * pages in map order, updates the first tile whose module type matches and redraws only that
	 * page.
	 */
	private void applyModuleUpdate(String moduleTypeId) {
		if (pagerAdapter == null) {
			return;
		}
		// Locks on the pager adapter so overlapping updates change tiles and redraw one at a time.
		synchronized (pagerAdapter) {
			if (StringUtil.isBlankOrNull(moduleTypeId)) {
				return;
			}
			if (!"101".equals(moduleTypeId) && !"65".equals(moduleTypeId) && !"91".equals(moduleTypeId)) {
				return;
			}
			if (pagerAdapter.getAdapters().isEmpty()) {
				return;
			}
			Collection<LauncherAdapter> adapters = pagerAdapter.getAdapters().values();
			if (adapters == null) {
				return;
			}
			for (LauncherAdapter adapter : adapters) {
				int totalItems = adapter.getCount();
				boolean itemFound = false;
				if (totalItems <= 0) {
					continue;
				}
				for (int i = 0; i < totalItems; i++) {
					LauncherItem launcherItem = adapter.getItem(i);
					String itemModuleTypeId = launcherItem.getModuleTypeId();
					if (moduleTypeId.equals(itemModuleTypeId)) {
						String iconUrl = AppInfo.getModuleIconUrl(getContext(), itemModuleTypeId);
						launcherItem.setIconUrl(iconUrl);
						itemFound = true;
						break;
					}
				}
				if (itemFound) {
					adapter.notifyDataSetChanged();
					// Stops after the first page with a match, so a module type that appears on
					// several pages is refreshed on one of them only.
					break;
				}
			}
		}
	}

	/**
	 * One tile of the paged launcher (LauncherFragment2): a row of table "launchers".
	 */
	static class LauncherItem {
	        private String id;
	        private String title;
	        private String icon;
	        private String iconUrl;
	        private String moduleTypeId;

	        public LauncherItem(String id, String title, String icon, String iconUrl, String moduleTypeId) {
	            this.id = id;
	            this.title = title;
	            this.icon = icon;
	            this.iconUrl = iconUrl;
	            this.moduleTypeId = moduleTypeId;
	        }

	        public String getId() {
	            return id;
	        }

	        public String getTitle() {
	            return title;
	        }

	        public String getIconUrl() {
	            return iconUrl;
	        }

	        /**
	         * Called by applyModuleUpdate; the change shows once the owning adapter redraws.
	         */
	        public void setIconUrl(String iconUrl) {
	            this.iconUrl = iconUrl;
	        }

	        public String getModuleTypeId() {
	            return moduleTypeId;
	        }

	        /** Unread count shown on the tile, or null when there is nothing to show. */
	        public String getBadge() {
	            // Read from the application instance on every call, so the value is always the
	            // current count and never cached on the item.
	            String count = AppInfo.getBadgeCount(TCApplication.getInstance(), moduleTypeId);
	            return StringUtil.isBlankOrNull(count) ? null : count;
	        }
	    }
}
