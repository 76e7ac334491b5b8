package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.utils.NavigationUtils.NavigationRequest;
import com.melvovio.app.utils.NavigationUtils.NavigationTarget;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import inbox.LoginManager;

/**
 * The module router: maps a launcher item (a row of "launchers") to the screen of its module
 * type and opens it, and opens an event's launcher.
 */
public class AppInfo {

	/** Data-capture form: shown by LauncherNavigator.showDataCaptureForm at event start, never as a tile. */
	private static final String DATA_CAPTURE_FORM = "99";

	/**
	 * Screen (fragment class name) of each module type. A type that is not listed has no screen
	 * in the app.
	 */
	public static String getModuleScreen(Context context, String moduleTypeId) {
		if (moduleTypeId == null)
			return null;
		switch (moduleTypeId) {
			case "1":
				return NavigationUtils.newsTabFragmentName;
			case "2":
				return NavigationUtils.exhibitorListFragmentName;
			case "10":
			case "107":
				return NavigationUtils.agendaFragment2Name;
			case "14":
				return NavigationUtils.attendeeListFragmentName;
			case "15":
				return NavigationUtils.groupListFragmentName;
			case "19":
				return NavigationUtils.MODULE_19_DETAIL;
			case "21":
				return NavigationUtils.EVENT_DETAIL;
			case "35":
				return NavigationUtils.noteListFragmentName;
			case "40":
				return NavigationUtils.speakerListFragmentName;
			case "42":
				return NavigationUtils.oblevioFragmentName;
			case "43":
				return NavigationUtils.norteTixFragmentName;
			case "44":
				return NavigationUtils.formFragmentName;
			case "49":
				return NavigationUtils.fragmentNameSettings;
			case "54":
				return NavigationUtils.placesTabsFragmentName;
			case "64":
				return NavigationUtils.SEND_MESSAGE;
			case "65":
			case "78":
				return NavigationUtils.messageListFragmentName;
			case "70":
				return NavigationUtils.inboxFragmentName;
			case "5":
			case "72":
				return NavigationUtils.floorplanFragmentName;
			case "90":
				return NavigationUtils.myProfileFragmentName;
			case "91":
				return NavigationUtils.leadTrackingFragmentName;
			case "92":
				return NavigationUtils.scavengerHuntFragmentName;
			case "93":
				return NavigationUtils.eventCheckInFragmentName;
			case "95":
				return NavigationUtils.pendingMeetingsFragmentName;
			case DATA_CAPTURE_FORM:
				return NavigationUtils.fragmentNameM;
			case "100":
				return NavigationUtils.contactsHomeFragmentName;
			case "101":
				return NavigationUtils.inboxFragmentName;
			case "102":
			case "106":
				return NavigationUtils.tabsFragmentName;
			case "103":
				// the activity feed starts with the speaker or topic pick-up once, then the feed
				return context != null ? new ActivityFeedRepository().getInitialSection(context)
						: NavigationUtils.SECTION_DEFAULT;
			case "104":
				return NavigationUtils.leaderboardFragmentName;
			case "105":
			case "110":
				return NavigationUtils.pollsFragmentName;
			default:
				return null;
		}
	}

	/** Whether a launcher item is shown as a tile or list row. */
	public static boolean isVisible(DataRow row) {
		if (row == null || !row.hasValue("id"))
			return false;
		return !DATA_CAPTURE_FORM.equals(row.getValueOrDefault("moduletypeid", "", false));
	}

	/** Whether a row is an item of the launcher that can be opened. */
	public static boolean isLauncherRow(DataRow row) {
		return row != null && row.hasValue("id") && row.hasValue("moduletypeid") && isVisible(row);
	}

	/**
	 * The request that opens a launcher item: its screen, the arguments the module screens read
	 * and its title. Null when the item is unknown or its module type has no screen.
	 */
	public static NavigationRequest getLauncherRequest(Context context, String launcherId) {
		if (StringUtil.isBlankOrNull(launcherId))
			return null;
		DataRow launcher = AppDatabase.getRowWhere("launchers", "id", launcherId);
		if (launcher == null || !launcher.hasValue("id"))
			return null;

		String moduleTypeId = launcher.getValueOrDefault("moduletypeid", "", false);
		String screen = getModuleScreen(context, moduleTypeId);
		if (screen == null)
			return null;

		String eventId = launcher.getValueOrDefault("eventid", "", false);
		if (StringUtil.isBlankOrNull(eventId))
			eventId = EventManager.getInstance().getEventId();
		String title = launcher.getValueOrDefault("title", "", false);

		Intent intent = new Intent();
		intent.putExtra("launcherid", launcherId);
		intent.putExtra("eventid", eventId);
		intent.putExtra("moduletypeid", moduleTypeId);
		intent.putExtra("type", "eventid");
		intent.putExtra("typeid", eventId);
		intent.putExtra("title", title);
		intent.putExtra("displayTitle", title);
		// the places of a places module are those whose parentId is its launcher item
		if ("54".equals(moduleTypeId))
			intent.putExtra("parentid", launcherId);
		// a catalog tile of one group lists that group's sub-groups and items, as a grid on a tablet
		if ("15".equals(moduleTypeId) && launcher.hasValue("groupid")) {
			intent.putExtra("typeid", launcher.getValueOrDefault("groupid", "", false));
			return new NavigationRequest(intent, NetworkState.isTablet(context)
					? NavigationUtils.itemGridFragmentName : NavigationUtils.itemListViewFragmentName, title);
		}
		if (DATA_CAPTURE_FORM.equals(moduleTypeId)) {
			DataRow form = AppDatabase.getRowWhere("forms", "launcherid", launcherId);
			intent.putExtra("formid", form.getValueOrDefault("id", "", false));
		}
		if ("65".equals(moduleTypeId))
			intent.putExtras(app.messages.MessageListFragment.newInstance(app.messages.MessageConstants.MESSAGES_QUERY).getArguments());
		return new NavigationRequest(intent, screen, title);
	}

	/** Opens a launcher item in its own screen. */
	public static void openModule(Activity activity, String launcherId) {
		openAppItem(activity, launcherId, NavigationTarget.Activity, false);
	}

	/** Opens the only item of an event's launcher. */
	public static void openLauncher(Activity activity, String launcherId) {
		openAppItem(activity, launcherId, NavigationTarget.Activity, false);
	}

	/** Opens a launcher item with the given target (its own screen, or the launcher's content box). */
	public static void openAppItem(Activity activity, String launcherId, NavigationTarget target,
			boolean addToBackStack) {
		if (!(activity instanceof FragmentActivity))
			return;
		NavigationRequest request = getLauncherRequest(activity, launcherId);
		if (request == null || !isScreenAvailable(activity, request.fragmentName)) {
			Toast.makeText(activity, AppPrefs.getRawString("general_alert_message_action_not_supported"),
					Toast.LENGTH_LONG).show();
			return;
		}
		NavigationUtils.startWithTarget((FragmentActivity) activity, request.intent, request.fragmentName,
				request.title, target, addToBackStack);
	}

	private static boolean isScreenAvailable(Context context, String fragmentName) {
		try {
			return Fragment.class.isAssignableFrom(context.getClassLoader().loadClass(fragmentName));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Opens an event after its data-capture form is done. */
	public static void openEvent(Fragment fragment, String eventId, boolean showHomeAsUp) {
		Activity activity = fragment.getActivity();
		if (activity == null)
			return;
		LauncherNavigator.startEvent(activity, activity.getIntent(), eventId, showHomeAsUp);
	}

	/** Shows the launcher of a loaded event; finishes the hosting activity when asked. */
	public static void showLauncher(Fragment fragment, String eventId, boolean finish) {
		Activity activity = fragment.getActivity();
		if (activity == null)
			return;
		DataRow event = AppDatabase.getRowWhere("events", "id", eventId);
		Intent launcher = LauncherNavigator.getLauncherIntent(activity,
				event.getValueOrDefault("launcherview", "", false), eventId);
		launcher.putExtra("type", "eventid");
		launcher.putExtra("typeid", eventId);
		if (AppDatabase.countAll("events") > 1) {
			launcher.putExtra(BaseFragment.showHomeAsUpKey, true);
			launcher.putExtra("title", event.getValueOrDefault("name", "", false));
		} else {
			launcher.putExtra(BaseFragment.showHomeAsUpKey, false);
		}
		activity.startActivity(launcher);
		if (finish)
			activity.finish();
	}

	/**
	 * Title of the active category filter (the groups picked in the multiple-choice screen),
	 * or "" when no filter is active.
	 */
	public static String getTitle(Activity activity) {
		if (activity == null)
			return "";
		SharedPreferences sp = activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
		String selected = sp.getString("selecteditems", "");
		List<String> names = new ArrayList<String>();
		for (String item : selected.split(",")) {
			if (!item.startsWith("group:"))
				continue;
			String name = AppDatabase.getRowWhere("groups", "id", item.substring("group:".length()))
					.getValueOrDefault("name", "", false);
			if (!name.isEmpty())
				names.add(name);
		}
		return android.text.TextUtils.join(", ", names);
	}

	/** Title of the active category filter of the floor plan, or "". */
	public static String getAppTitle(Activity activity) {
		return getTitle(activity);
	}

	/** Icon of the launcher item of a module type in the current event. */
	public static String getModuleIconUrl(Context context, String moduleTypeId) {
		DataRow launcher = AppDatabase.getFirstMatch("launchers", "eventid = ? AND moduletypeid = ?",
				new String[]{EventManager.getInstance().getEventId(), moduleTypeId});
		if (launcher == null)
			return "";
		return launcher.getValueOrDefault("icon", "", false);
	}

	/** Number shown on a module's tile ("" when there is nothing unread). */
	public static String getBadgeCount(Context context, String moduleTypeId) {
		int count = 0;
		if ("101".equals(moduleTypeId)) {
			count = AppDatabase.queryInt("SELECT SUM(unreadcount) FROM conversation WHERE eventid = ?",
					new String[]{EventManager.getInstance().getEventId()});
		} else if ("65".equals(moduleTypeId)) {
			count = AppDatabase.countWhere("push", "read", "0");
			String userId = LoginManager.getUserId(context);
			if (userId != null)
				count += AppDatabase.countRows("messages", "deleted == '0' AND userid == ? AND read == '0'",
						new String[]{userId});
		} else if ("91".equals(moduleTypeId)) {
			count = AppDatabase.countWhere("leads", "synced", "0");
		}
		return count > 0 ? String.valueOf(count) : "";
	}

	/** Web address of a module on the event's web app. */
	public static String buildModuleUrl(Activity activity, DataRow launcher, boolean withEvent) {
		StringBuilder url = new StringBuilder(ServerUrls.getCookieDomainUrl(activity));
		url.append("?appid=").append(getAppId());
		url.append("&launcherid=").append(launcher.getValueOrDefault("id", "", false));
		url.append("&moduletypeid=").append(launcher.getValueOrDefault("moduletypeid", "", false));
		if (withEvent)
			url.append("&eventid=").append(launcher.getValueOrDefault("eventid", "", false));
		return url.toString();
	}

	/** Whether a module that needs a signed-in user may open the login screen itself. */
	public static boolean isLoginAllowed() {
		String permissions = LoginManager.getPermissions(TCApplication.getInstance());
		return permissions.equals("loginenabled") || permissions.equals("private");
	}

	public static String getAppId() {
		return AppConstants.appId;
	}

	public static String getAppKey() {
		return AppConstants.getKey();
	}
}
