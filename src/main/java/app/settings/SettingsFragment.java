/*
 * Builds the settings screen: the app version, language and distance-unit pickers, login or
 * logout, a privacy link, a discoverability switch, push-notification controls and an optional
 * digital-pass button with a popup menu. onCreateView inflates one rootView and keeps it, marking
 * later calls as reuse; onActivityCreated then resolves eventId, fills every row through
 * refreshSettings and binds the row clicks. A chosen language is saved by SaveLanguageTask, which
 * also closes the screen with a result for the caller. The push switch goes through
 * BackgroundTaskUtil's callbacks (doTask, then onTaskComplete), and a false result flips the
 * switch back.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.LinkLauncher;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.LoopdTextView;
import com.melvovio.sisglobalforum20197935.R;

import app.chat.ChatManager;
import app.contacts.network.BaseRepository;
import app.database.AppDatabase;
import app.launcher.util.LauncherNavigator;
import callbacks.ActionCallback;
import app.localization.LocalizationManager;
import profile.DiscoverableSettings;
import app.settings.PushRegistration;
import appsettings.AppPrefs;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.TaskCallback, BaseRepository {
	/**
	 * Read from the "eventid" argument, or from EventManager when that is absent; it can still be
	 * null, and then the app-level "languages" table is used instead of "eventlanguages".
	 */
	private String eventId;
	/**
	 * Set once the user confirms logout despite unsynced content, so the repeated logout() call
	 * skips the sync check and routes straight on.
	 */
	private boolean contentSyncSkipped;
	/**
	 * Filled by refreshSettings from the event row's "androiddigitalpass" column, so
	 * refreshSettings must run before the digital-pass button check reads it.
	 */
	private String digitalPassUrl;
	PopupWindow digitalPassPopup;
	private FloatingActionButton digitalPassFab;
	private View backgroundDimmer;
	/**
	 * True while the popup is closed; the button's click flips it, and the popup's dismiss
	 * listener sets it back to true.
	 */
	private boolean digitalPassFabClosed = true;

	/**
	 * Turns a language code into a "lang_" key: dashes become underscores before the Chinese
	 * variants are folded, e.g. "zh-Hant" becomes "zh_Hant" and then "zh_TW", giving "lang_zh_TW",
	 * while "en-US" gives "lang_en_US". A null code throws.
	 */
	private String getLanguageLabel(String language) {
		return AppPrefs.getRawString("lang_" + language.replace("-", "_").replace("zh_Hans", "zh").replace("zh_Hant", "zh_TW").replace("zh_CN", "zh"));
	}

	/**
	 * Filled by showLanguageDialog and read by onLanguageSelected to map the picked label back to
	 * its code, so the dialog must be built first.
	 */
	private List<DataRow> languageRows;

	/**
	 * Posted to the view's queue; it stores the event's language, reapplies it app-wide and in the
	 * database, then backs out of the screen with result code 415 and the skip-event-list extra.
	 * It does nothing once the fragment has no activity.
	 */
	public class SaveLanguageTask implements Runnable {
		String language;

		public SaveLanguageTask(String language) {
			this.language = language;
		}

		@Override
		public void run() {
			if (getActivity() != null) {
				AppSettingsUtils.setEventPref(getActivity(), eventId, "language", language);
				TCApplication.updateLanguage(getActivity(), eventId);

				AppDatabase.applySetting(AppConstants.appId, eventId);

				Intent intent = new Intent();
				intent.putExtra(EventLauncher.extraSkipEventList, true);
				getActivity().setResult(415, intent);
				getActivity().onBackPressed();
			}
		}
	}

	/**
	 * The screen is tracked on every call, but a reused view returns early, so texts, colors and
	 * listeners set on first creation are kept as they are.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Analytics.trackScreen(this, Analytics.buildScreenName("90", "detail", null));

		if (viewReused)
			return;

		ViewTextHelper.setTextById(rootView, R.id.langtitle, "settings_action_language");

		if (LoginManager.isLoggedInNow()) {
			ViewTextHelper.setTextById(rootView, R.id.logouttxt, "settings_action_logout");
		} else {
			ViewTextHelper.setTextById(rootView, R.id.logouttxt, "settings_action_login");
		}
		ViewTextHelper.setTextById(rootView, R.id.metrictitle, "settings_action_metric");

		((TextView) rootView.findViewById(R.id.langtitle)).setTextColor(AppPrefs.getInt("textcolor"));
		((TextView) rootView.findViewById(R.id.logouttxt)).setTextColor(AppPrefs.getInt("textcolor"));
		((TextView) rootView.findViewById(R.id.metrictitle)).setTextColor(AppPrefs.getInt("textcolor"));

		// getArguments() must not be null here, or this line throws.
		eventId = getArguments().getString("eventid");
		if (eventId == null) {
			eventId = EventManager.getInstance().getEventId();
		}

		getArguments().getBoolean("from_my_profile");

		// Must come before the digital-pass check below, because it is what sets digitalPassUrl.
		refreshSettings();

		bindClickListeners();

		// The floating button appears only when the event has a digital-pass URL and no launcher
		// "90" exists.
		if (!TextUtils.isEmpty(digitalPassUrl) && !LauncherModules.hasLauncher("90")) {
			digitalPassFab = rootView.findViewById(R.id.fabDigitalPass);
			digitalPassFab.setVisibility(View.VISIBLE);
			backgroundDimmer = rootView.findViewById(R.id.background_dimmer);
			// A white nav bar color would make the button blend in, so "navigationColor" is used
			// in that case; any other value tints the button directly.
			int launcherColor = AppPrefs.getInt("navbarColor");
			if (launcherColor == Color.WHITE) {
				launcherColor = AppPrefs.getInt("navigationColor");
				digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(launcherColor));
			} else {
				digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(AppPrefs.getInt("navbarColor")));
			}

			digitalPassFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					(new Handler()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (digitalPassFabClosed) {
								digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_close));

								// changing the states of the fab and the dimmer
								digitalPassFabClosed = false;
								backgroundDimmer.setVisibility(View.VISIBLE);

								// Returning true consumes every touch on the dimmer, so the views
								// beneath it can't be tapped while the menu is open.
								backgroundDimmer.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										return true;
									}
								});
								showDigitalPassMenu();

							} else {
								digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));

								// changing the states of the fab and the dimmer
								digitalPassFabClosed = true;
								backgroundDimmer.setVisibility(View.GONE);

								// closing the popup if it is shown
								if (digitalPassPopup != null && digitalPassPopup.isShowing()) {
									digitalPassPopup.dismiss();
								}
							}
						}
					}, 200);
				}
			});
		}
	}

	public SettingsFragment() {
		new PushRegistration.Listener() {
			@Override
			public void onFinished() {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}

			@Override
			public void onStarted() {

			}
		};
	}

	/**
	 * The picker opens only when more than one language row exists; with zero or one row the tap
	 * does nothing.
	 */
	public void onLanguageRowClicked() {
		int countLanguages = eventId == null ? AppDatabase.countWhere("languages", "appid", AppConstants.appId) : AppDatabase.countWhere("eventlanguages", "eventid", eventId);

		if (countLanguages > 1) {
			showLanguageDialog();
		}
	}

	public void onMetricRowClicked() {
		showMetricDialog();
	}

	public void bindClickListeners() {
		rootView.findViewById(R.id.lang).setOnClickListener(this);
		rootView.findViewById(R.id.logout).setOnClickListener(this);
		rootView.findViewById(R.id.metric).setOnClickListener(this);
	}

	/**
	 * Flipping the state fires the switch's own change listener, so a tap on the container acts
	 * like a tap on the switch; the view argument is not used.
	 */
	private static void toggleSwitch(SwitchCompat switchCompat, View view) {
		switchCompat.setChecked(!switchCompat.isChecked());
	}

	/**
	 * Rebuilds every settings row from prefs and the database; it runs on first creation and again
	 * after a distance unit is chosen.
	 */
	public void refreshSettings() {
		TextView versionTextView = (TextView) rootView.findViewById(R.id.version);
		versionTextView.setTextColor(AppPrefs.getInt("textcolor"));
		try {
			// The raw string is a format pattern that receives the package's versionName; if the
			// package can't be found, the error is only printed and the text is left unchanged.
			versionTextView.setText(String.format(AppPrefs.getRawString("settings_label_version_android"), getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final TextView langTextView = (TextView) rootView.findViewById(R.id.language);
		// Reporting the class as Spinner makes accessibility services announce the language value
		// as a drop-down.
		langTextView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(Spinner.class.getName());
			}
		});
		langTextView.setTextColor(AppPrefs.getInt("textcolor"));
		String language = AppSettingsUtils.getLanguage(getActivity(), eventId);
		langTextView.setText(getLanguageLabel(language));

		final TextView metricTextView = (TextView) rootView.findViewById(R.id.metricunit);
		metricTextView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(Spinner.class.getName());
			}
		});
		metricTextView.setTextColor(AppPrefs.getInt("textcolor"));
		metricTextView.setText(AppSettingsUtils.getDistanceUnit(getActivity()).getLongName(getContext()));

		DataRow settings = AppDatabase.getRowWhere("events", "id", this.eventId);

		// Set URl Value
		digitalPassUrl = settings.get("androiddigitalpass");

		// Logged in means the event's permissions (default "public") are not "public", or the
		// user's permissions are not. For example, event "public" with user "attendee" gives true
		// and keeps the row.
		boolean loggedIn = !settings.getOrDefault("permissions", "public").equals("public") || !LoginManager.getPermissions(getContext()).equals("public");

		if (loggedIn) {
			rootView.findViewById(R.id.logout_container).setAccessibilityDelegate(new View.AccessibilityDelegate() {
				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
					super.onInitializeAccessibilityNodeInfo(host, info);
					info.setClassName(Button.class.getName());
				}
			});
		} else {
			// With both permissions "public", the login/logout row is hidden entirely.
			rootView.findViewById(R.id.logout_container).setVisibility(View.GONE);
		}

		final DataRow app = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
		if (app.hasValue("privacyurl")) {
			Context context = getContext();
			if (context != null) {
				LinearLayout layoutPrivacy = (LinearLayout) rootView.findViewById(R.id.privacy_container);
				// Cleared first so that repeated refreshes don't stack several privacy cells.
				layoutPrivacy.removeAllViews();

				Drawable privacyIcon = ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_privacy, AppPrefs.getInt("actionImageOverlayColor"));
				Cell privacy = new Cell(context, AppPrefs.getRawString("profile_action_privacy"), privacyIcon);
				privacy.hideSeparator();
				privacy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = app.get("privacyurl");
						Intent i = new Intent();
						i.putExtra("url", url);
						NavigationUtils.openActivity(getActivity(), i, NavigationUtils.TYPE_WEB, AppPrefs.getRawString("profile_action_privacy"));
						AnalyticsTracker.instance.trackAction("privacy", "app", AppConstants.appId, url);
					}
				});
				layoutPrivacy.addView(privacy);
			}
		}

		// Without access, the whole discoverable block is hidden; with access, the switch starts
		// from the stored value before its listener is attached, so setting it fires no fetch.
		if (DiscoverableSettings.hasAccess()) {
			boolean discoverability = DiscoverableSettings.isDiscoverable(getContext());
			SwitchCompat discoverabilitySwitch = ((SwitchCompat) rootView.findViewById(R.id.switchDiscoverable));
			discoverabilitySwitch.setChecked(discoverability);
			discoverabilitySwitch.setOnCheckedChangeListener(discoverableSwitchListener);
			((TextView) rootView.findViewById(R.id.switchDiscoverableLabel)).setText(AppPrefs.getRawString("networking_label_discoverable"));
			((TextView) rootView.findViewById(R.id.switchDiscoverableDescription)).setText(AppPrefs.getRawString("networking_label_discoverable_info"));
		} else {
			rootView.findViewById(R.id.switchDiscoverableParent).setVisibility(View.GONE);
		}

		// Inside an event, an inline switch controls that event's push state, using EventManager's
		// id rather than the field; outside an event, a text row opens the separate push settings
		// screen.
		if (EventManager.getInstance().getEventId() != null) {
			rootView.findViewById(R.id.push_notifications_list).setVisibility(View.GONE);

			String eventId = EventManager.getInstance().getEventId();
			boolean isEnabled = PushUtil.isEventEnabled(eventId);
			final SwitchCompat switchView = ((SwitchCompat) rootView.findViewById(R.id.switchView));
			switchView.setText(AppPrefs.getRawString("profile_action_allow_push"));
			switchView.setVisibility(View.VISIBLE);
			switchView.setTextColor(AppPrefs.getInt("textcolor"));
			// The listener is attached after the first setChecked, so showing the stored state
			// doesn't start a registration; the second call sets the same state and does not
			// notify.
			switchView.setChecked(isEnabled);
			switchView.setOnCheckedChangeListener(pushSwitchListener);
			switchView.setChecked(isEnabled);
			rootView.findViewById(R.id.container_4).setOnClickListener(v -> toggleSwitch(switchView, v));
		} else {
			rootView.findViewById(R.id.switchViewParent).setVisibility(View.GONE);

			final TextView pushNotificationsList = ((TextView) rootView.findViewById(R.id.push_notifications_list));
			pushNotificationsList.setText(AppPrefs.getRawString("profile_action_allow_push"));
			pushNotificationsList.setVisibility(View.VISIBLE);
			pushNotificationsList.setTextColor(AppPrefs.getInt("textcolor"));
			rootView.findViewById(R.id.container_4).setOnClickListener(this::openPushSettings);
		}
	}

	/**
	 * A view can have only one parent, so a kept rootView is detached from its old container
	 * before it is returned, and viewReused tells onActivityCreated to skip setup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.layout_settings, container, false);
		} else {
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
			viewReused = true;
		}

		return rootView;
	}

	/**
	 * Only rows whose code is in AppSettingsUtils.languageCodes are listed, so the picker's
	 * positions need not match languageRows; the selection is matched by label instead.
	 */
	private void showLanguageDialog() {
		List<ListItem> actionLanguages = new ArrayList<ListItem>();
		if (eventId == null)
			languageRows = AppDatabase.queryWhere("languages", "appid", AppConstants.appId);
		else
			languageRows = AppDatabase.queryWhere("eventlanguages", "eventid", eventId);

		for (DataRow languageRow : languageRows) {
			if (AppSettingsUtils.languageCodes.containsKey(languageRow.getOrDefault("language", ""))) {
				ListItem codeLabel = new ListItem(0, getLanguageLabel(languageRow.get("language")));
				actionLanguages.add(codeLabel);
			}
		}

		DialogFactory.showItemPicker(getContext(), AppPrefs.getRawString("settings_action_language"), actionLanguages, new DialogFactory.ItemSelectListener() {
			@Override
			public void onItemSelected(int position, String label) {
				onLanguageSelected(position, label);
			}
		});
	}

	/**
	 * The label is matched against every row; if two codes share a label, the last one wins, and
	 * no match keeps the old code, so nothing is saved.
	 */
	private void onLanguageSelected(int which, String label) {

		String oldLanguage = AppSettingsUtils.getLanguage(getActivity(), eventId);
		String language = oldLanguage;

		for (DataRow languageRow : languageRows) {
			if (getLanguageLabel(languageRow.get("language")).equals(label))
				language = languageRow.get("language");
		}

		if (!oldLanguage.equals(language)) {
			// Posting defers the save and the back press until after the dialog callback has
			// returned.
			getView().post(new SaveLanguageTask(language));
		}
	}

	/**
	 * If the fragment has no context, the picker is shown with an empty list.
	 */
	private void showMetricDialog() {
		List<ListItem> metricUnits = new ArrayList<ListItem>();
		ArrayList<DistanceUnit> actionMetricUnits = DistanceUnit.getAll();
		Context context = getContext();
		if (context != null) {
			for (DistanceUnit actionMetricUnit : actionMetricUnits) {
				ListItem codeLabel = new ListItem(0, actionMetricUnit.getLongName(context));
				metricUnits.add(codeLabel);
			}
		}

		DialogFactory.showItemPicker(getContext(), AppPrefs.getRawString("settings_action_metric"), metricUnits, new DialogFactory.ItemSelectListener() {
			@Override
			public void onItemSelected(int position, String label) {
				onMetricSelected(position, label);
			}
		});
	}

	/**
	 * Finds the unit whose long name equals the chosen label, stores its toString() form, then
	 * refreshes so the row shows the new unit.
	 */
	private void onMetricSelected(int action, String label) {
		Context context = getContext();
		if (context != null) {
			for (DistanceUnit actionMetricUnit : DistanceUnit.getAll()) {
				if (actionMetricUnit.getLongName(context).equals(label)) {
					AppSettingsUtils.setDistanceUnit(getContext(), actionMetricUnit.toString());
				}
			}
		}

		refreshSettings();
	}

	/**
	 * Routes to the launcher at once when there is nothing left to sync; otherwise it asks first,
	 * and on confirmation it sets contentSyncSkipped and calls itself again, which then takes the
	 * first branch.
	 */
	public void logout() {
		if (contentSyncSkipped || NetworkChangeReceiver.hasNothingToSync(getActivity())) {
			LauncherNavigator.routeLauncher(getActivity());
		} else {
			DialogFactory.showDialog(getActivity(), false, "", AppPrefs.getRawString("settings_alert_message_not_all_content_synced"), AppPrefs.getRawString("profile_action_logout"), AppPrefs.getRawString("general_alert_button_cancel"), new InfoDialog.PositiveListener() {
				@Override
				public void onPositiveClick(View view, InfoDialog dialog) {
					dialog.dismiss();
					contentSyncSkipped = true;
					logout();
				}
			}, null);
		}
	}

	/**
	 * First confirmation step; logout() may add a second prompt for unsynced content.
	 */
	private void confirmLogout() {
		InfoDialog.PositiveListener positiveClickListener = new InfoDialog.PositiveListener() {
			public void onPositiveClick(View v, InfoDialog dialog) {
				dialog.dismiss();
				logout();
			}
		};

		DialogFactory.showDialog(getActivity(), false, "", AppPrefs.getRawString("profile_alert_message_are_you_sure"), AppPrefs.getRawString("general_alert_button_yes"), AppPrefs.getRawString("general_alert_button_no"), positiveClickListener, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the push and digital-pass callbacks, which check for null, don't touch a
		// dialog after the view is gone.
		progressDialog = null;
	}

	/** navigation */
	private void openPushSettings(View v) {
		Intent intent = new Intent();
		NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.TYPE_PUSH_SETTINGS, AppPrefs.getRawString("profile_action_allow_push"));
	}

	/**
	 * A logged-in user is asked to confirm logout; anyone else is sent to the login screen,
	 * started for a result with request code 0.
	 */
	private void onLogoutClicked() {
		if (LoginManager.isLoggedInNow()) {
			confirmLogout();
		} else {
			Intent loginIntent = Login.createIntent(getContext());
			loginIntent.putExtra("homebutton", false);
			loginIntent.putExtra("restart", true);
			loginIntent.putExtra("showFinishMenu", true);
			loginIntent.putExtra("loginFromModule", true);
			startActivityForResult(loginIntent, 0);
		}
	}

	/**
	 * Kept as a field so the handlers below can detach it while flipping the switch and then
	 * attach the same instance again.
	 */
	private CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			onPushToggled(buttonView, isChecked);
		}
	};

	/**
	 * With no network, a toast is shown and the switch is flipped back with its listener detached,
	 * so the revert doesn't start a task of its own.
	 */
	private void onPushToggled(final CompoundButton buttonView, final boolean isChecked) {

		if (!NetworkState.isNetworkConnected()) {
			Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();

			// reverse switch change without listener
			buttonView.setOnCheckedChangeListener(null);
			buttonView.setChecked(!buttonView.isChecked());
			buttonView.setOnCheckedChangeListener(pushSwitchListener);
		} else {
			AnalyticsTracker.instance.trackAction("pushpermission", "app", AppConstants.appId, isChecked ? "enabled" : "disabled");
			BackgroundTaskUtil.executeWithLifecycle(this, this, "SettingAllowPushTask", isChecked);
		}
	}

	@Override
	public void onTaskPreExecute(String taskName) {}

	/**
	 * A Boolean true registers for push and, on success, refreshes chat channels when hosted by a
	 * TCActivity; false returns the unregister result. It returns null when the parameter isn't a
	 * Boolean or, on unregister, when the fragment has no activity.
	 */
	@Override
	public Object doTask(String taskName, Object parameters) {
		if (parameters instanceof Boolean) {
			Boolean pushAllowed = (Boolean) parameters;
			if (pushAllowed) {
				if (PushRegistration.register()) {
					FragmentActivity activity = getActivity();
					if (activity != null && activity instanceof TCActivity) {
						ChatManager.refreshChannels(activity);
					}
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			} else {
				if (getActivity() != null) {
					return PushRegistration.unregister(getActivity());
				}
			}
		}

		return null;
	}

	/**
	 * Only a Boolean false reverts the switch, with the listener detached during the flip; a null
	 * result leaves the switch as the user set it.
	 */
	@Override
	public void onTaskComplete(String taskName, Object result) {
		if (rootView != null) {
			if (result != null && result instanceof Boolean && !(Boolean) result) {
				// toggle push notification switch
				SwitchCompat pushAllowed = (SwitchCompat) rootView.findViewById(R.id.switchView);
				pushAllowed.setOnCheckedChangeListener(null);
				pushAllowed.setChecked(!pushAllowed.isChecked());
				pushAllowed.setOnCheckedChangeListener(pushSwitchListener);
			}
		}
	}

	@Override
	public void onTaskCancelled(String taskName, Object parameters) {}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.logout:
				onLogoutClicked();
				break;
			case R.id.lang:
				onLanguageRowClicked();
				break;
			case R.id.metric:
				onMetricRowClicked();
				break;
			default:
				break;
		}
	}

	/**
	 * Passes the new state to DiscoverableSettings, with this fragment as the BaseRepository it is
	 * given.
	 */
	private CompoundButton.OnCheckedChangeListener discoverableSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			DiscoverableSettings.fetchWithCallback(getActivity(), SettingsFragment.this, isChecked);
		}
	};


	/**
	 * Builds the popup from the measured size of its layout and anchors it below the floating
	 * button. Any dismissal, whether by an outside tap, the button or a menu action, runs the
	 * dismiss listener, which restores the download icon, the closed flag and the hidden dimmer.
	 */
	public void showDigitalPassMenu() {
		View popupLayout = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		LoopdTextView tvDownload = popupLayout.findViewById(R.id.tv_download_pass);
		LoopdTextView tvOpenWallet = popupLayout.findViewById(R.id.tv_open_wallet);

		tvDownload.setText(LocalizationManager.getLocalized("digital_pass_download"));
		tvOpenWallet.setText(LocalizationManager.getLocalized("digital_pass_open_wallet_android"));

		digitalPassPopup = new PopupWindow(getActivity());
		popupLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		digitalPassPopup.setWidth(popupLayout.getMeasuredWidth());
		digitalPassPopup.setHeight(popupLayout.getMeasuredHeight());
		digitalPassPopup.setContentView(popupLayout);

		digitalPassPopup.setOutsideTouchable(true);
		digitalPassPopup.setFocusable(true);

		// Gives the popup a transparent background drawable instead of leaving it unset.
		digitalPassPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		digitalPassPopup.showAsDropDown(digitalPassFab);
		digitalPassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));

				// changing the states of the fab and the dimmer
				digitalPassFabClosed = true;
				backgroundDimmer.setVisibility(View.GONE);
			}
		});
		tvDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The progress dialog is shown while the link resolves and cancelled on completion
				// or failure; both outcomes close the popup.
				LinkLauncher.openResolvedLink(getContext(), digitalPassUrl, new ActionCallback() {
					@Override
					public void onStarted() {
						if (progressDialog != null)
							progressDialog.show();
					}

					@Override
					public void onFailed(String error) {
						if (progressDialog != null)
							progressDialog.cancel();
						digitalPassPopup.dismiss();
						// An empty error message is replaced with the generic "something wrong"
						// text before the toast.
						if ("".equals(error)) {
							error = AppPrefs.getRawString("general_alert_message_something_wrong");
						}
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onCompleted() {
						if (progressDialog != null)
							progressDialog.cancel();
						digitalPassPopup.dismiss();
					}
				});
			}
		});

		tvOpenWallet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the wallet app and closes the popup at once, without waiting for any
				// result.
				LinkLauncher.openWalletApp(getContext());
				digitalPassPopup.dismiss();
			}
		});
	}
}
