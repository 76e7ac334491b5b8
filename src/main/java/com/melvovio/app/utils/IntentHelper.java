/*
 * Static helpers that hand user actions off to other apps or to in-app screens: mail, phone calls,
 * contacts, calendar events, map navigation, sharing and URLs. Most methods that leave the app
 * first call PrefsHelper.LoginStore.setSkipNextLogout(context, true). The two calendar methods
 * parse dates the same way: first as a date only in the device time zone, then, if the current
 * EventManager event has a timezone in the events table, as a full timestamp in that zone. When a
 * call or PDF open lacks its runtime permission and a BaseFragment is at hand, a PermissionRequest
 * is queued in the fragment's pendingPermissions under code 81 or 80, and the same code is passed
 * to requestPermissions. In-app pages go through NavigationUtils.openActivity, with the address in
 * a "url" extra.
 */
package com.melvovio.app.utils;

import app.database.AppDatabase;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;

import appsettings.AppPrefs;

@SuppressLint("MissingPermission")
public class IntentHelper {

	public static void sendEmail(Context c, String mailto) {
		PrefsHelper.LoginStore.setSkipNextLogout(c, true);

		// ACTION_SEND with the type message/rfc822 and a chooser titled "Mail:" lets the user pick
		// a mail app; EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped
		// in one.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto});
		i.setType("message/rfc822");

		c.startActivity(Intent.createChooser(i, "Mail:"));
	}

	public static void callPhone(Context c, String phone) {
		// With no fragment, a missing CALL_PHONE permission leads to the dialer instead of a
		// permission request.
		callPhoneWithConfirm(c, phone, null);
	}

	public static void addContactIntent(Activity a, String name, String phone, String email, String address) {
		try {
			PrefsHelper.LoginStore.setSkipNextLogout(a, true);

			// Each detail is added only when non-null, so the contact editor opens with just the
			// fields that were given; any exception is printed and swallowed.
			Intent i = new Intent(Intent.ACTION_INSERT);

			i.setType(ContactsContract.Contacts.CONTENT_TYPE);

			if (null != name) {
				i.putExtra(ContactsContract.Intents.Insert.NAME, name);
			}

			if (null != phone) {
				i.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			}

			if (null != email) {
				i.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
			}

			if (null != address) {
				i.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
			}

			a.startActivityForResult(i, 14521);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	public static long insertCalendarEvent(Activity a, String start, String end, String title, String description, String location, boolean fullday) {
		PrefsHelper.LoginStore.setSkipNextLogout(a, true);

		// Stays 0 on any failure, so 0 is the only failure result a caller sees.
		long eventID = 0;
		SimpleDateFormat sdf = null;

		final SimpleDateFormat tcDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		tcDateFormat.setTimeZone(TimeZone.getDefault());
		Date tcStartDate = null;
		Date tcEndDate = null;
		try {
			// DateFormat.parse reads from the start and ignores trailing text, so a "yyyy-MM-dd
			// HH:mm:ss" string also parses here to midnight of its day in the device zone; an
			// unparsable start or end returns 0 at once.
			tcStartDate = tcDateFormat.parse(start);
			tcEndDate = tcDateFormat.parse(end);
		} catch (ParseException ex) {
			ex.printStackTrace();
			return 0;
		}

		String evTimezone = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId()).get("timezone");
		Date tmpStartLocalized = tcStartDate;
		Date tmpEndLocalized = tcEndDate;

		// Prefer the full date and time in the event's own time zone when one is set
		if (!StringUtil.isBlankOrNull(evTimezone)) {
			sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone(evTimezone));

			try {
				// A date-only string fails this format, and the ParseException is ignored, so the
				// midnight values from above are kept.
				Date tmpStartDate = sdf.parse(start);
				Date tmpEndDate = sdf.parse(end);

				if (tmpStartDate != null && tmpEndDate != null) {
					tmpStartLocalized = tmpStartDate;
					tmpEndLocalized = tmpEndDate;
				}

			} catch (ParseException ex) {
			}
		}

		long beginTime = tmpStartLocalized.getTime();
		long endTime = tmpEndLocalized.getTime();

		try {
			ContentResolver cr = a.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Events.DTSTART, beginTime);

			if (fullday) {
				// All-day events end at midnight of the day after the end date: 1 * 24 * 60 * 60 *
				// 1000 = 86,400,000 ms is added to the device-zone end date, even when the event
				// zone was used for the start.
				values.put(Events.DTEND, tcEndDate.getTime() + 1 * 24 * 60 * 60 * 1000);
				values.put(Events.ALL_DAY, true);
			} else {
				values.put(Events.DTEND, endTime);
			}

			values.put(Events.TITLE, title);
			values.put(Events.DESCRIPTION, description);
			values.put(Events.EVENT_LOCATION, location);
			values.put(Events.HAS_ALARM, 1); // 0 for false, 1 for true
			values.put(Events.CALENDAR_ID, 1);

			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone(); // get the local time zone.
			// The stored event time zone is the device default, even though DTSTART may have been
			// computed in the event's zone.
			values.put(Events.EVENT_TIMEZONE, tz.getID()); // set the time zone
			// to the value

			System.out.println(tz.getID());

			Uri uri = cr.insert(Events.CONTENT_URI, values);
			// The new row id is the last segment of the returned URI; an exception here, including
			// a null URI, falls through to the catch and the method returns 0.
			eventID = Long.parseLong(uri.getLastPathSegment());
			AppConstants.Logger.log("Insertion ID", eventID + "");
			return eventID;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	public static void insertCalendarIntent(Activity a, String start, String end, String title, String description, String location, boolean fullday) {
		// Builds the same begin and end times as insertCalendarEvent, but hands them to a calendar
		// app's insert screen instead of writing the row itself, so nothing is returned.
		PrefsHelper.LoginStore.setSkipNextLogout(a, true);

		SimpleDateFormat sdf = null;

		final SimpleDateFormat tcDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		tcDateFormat.setTimeZone(TimeZone.getDefault());
		Date tcStartDate = null;
		Date tcEndDate = null;
		try {
			tcStartDate = tcDateFormat.parse(start);
			tcEndDate = tcDateFormat.parse(end);
		} catch (ParseException ex) {
			ex.printStackTrace();
			return;
		}

		String evTimezone = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId()).get("timezone");
		Date tmpStartLocalized = tcStartDate;
		Date tmpEndLocalized = tcEndDate;

		// Prefer the full date and time in the event's own time zone when one is set
		if (!StringUtil.isBlankOrNull(evTimezone)) {
			sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone(evTimezone));

			try {
				Date tmpStartDate = sdf.parse(start);
				Date tmpEndDate = sdf.parse(end);

				if (tmpStartDate != null && tmpEndDate != null) {
					tmpStartLocalized = tmpStartDate;
					tmpEndLocalized = tmpEndDate;
				}

			} catch (ParseException ex) {
			}
		}

		long beginTime = tmpStartLocalized.getTime();
		long endTime = tmpEndLocalized.getTime();

		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra(Events.TITLE, title);
		intent.putExtra(Events.DESCRIPTION, description);
		intent.putExtra(Events.EVENT_LOCATION, location);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);

		if (fullday) {
			// Same rule as for all-day rows: the day after the end date at midnight, so the last
			// day is included.
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (tcEndDate.getTime() + 1 * 24 * 60 * 60 * 1000));
			intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
		} else {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
		}

		try {
			a.startActivity(intent);
		} catch (Exception e) {
			// Shown when no app handles the event insert intent or startActivity throws.
			Toast.makeText(a, "You do not have an application to support this action.", Toast.LENGTH_LONG).show();
		}
	}

	public static void openUrlFromFragment(Fragment f, String url, String title) {
		openInternalBrowser(f.getActivity(), url, title);
	}

	public static void openDocument(BaseFragment f, String url, String title) {
		if (StringUtil.isBlankOrNull(url)) {
			return;
		}

		// Only the ".pdf" and ".PDF" endings count, so other casings open in the in-app browser.
		if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
			int permissionCheck = ContextCompat.checkSelfPermission(f.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				// The PDF goes to FileNameUtils.download rather than to an in-app page.
				openWebPage(f.getActivity(), url);
			} else {
				// With the permission missing, the URL is kept with code 80 so it can be opened
				// once the permission result arrives.
				f.pendingPermissions.add(new BaseFragment.PermissionRequest(80, url));
				ActivityCompat.requestPermissions(f.getActivity(), new
						String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
			}
		} else {
			openUrlFromFragment(f, url, title);
		}
	}

	public static void openInternalPage(final FragmentActivity a, String title, Intent i) {
		NavigationUtils.openActivity(a, i, NavigationUtils.fragmentNameBrowser, title);
	}

	public static void openInternalBrowserFromFragment(Fragment f, String url) {
		Intent i = new Intent();
		i.putExtra("url", url);

		// Unlike openInternalBrowser, this opens the web view fragment and passes no title.
		NavigationUtils.openActivity(f.getActivity(), i, NavigationUtils.fragmentNameWebView, null);
	}

	public static void openInternalBrowser(final FragmentActivity a, String url, String title) {
		Intent i = new Intent();
		i.putExtra("url", url);

		NavigationUtils.openActivity(a, i, NavigationUtils.fragmentNameBrowser, title);
	}

	public static void openInExternalBrowser(Context c, String url) {
		PrefsHelper.LoginStore.setSkipNextLogout(c, true);

		Intent i = new Intent(Intent.ACTION_VIEW);

		String tmpUrl = url;
		if (url.indexOf("http") != 0) {
			tmpUrl = "http://" + url;
		}

		i.setData(Uri.parse(tmpUrl));
		// The caller may pass a non-Activity Context, and Android needs FLAG_ACTIVITY_NEW_TASK to
		// start an activity from one.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(i);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(c, "You do not have an application to support this action.", Toast.LENGTH_LONG).show();
		}
	}

	public static void openWebPage(Context c, String url) {
		// Both variants build a FileNameUtils with a null second argument and differ only in
		// whether a WebCallback is passed to download.
		new FileNameUtils(c, null).download(url);
	}

	public static void openWebPageWithListener(Context c, String url, final FileNameUtils.WebCallback callback) {
		new FileNameUtils(c, null).download(url, callback);
	}

	@SuppressLint("IntentReset")
	public static void openMapNavigation(Activity a, String address) {
		try {
			PrefsHelper.LoginStore.setSkipNextLogout(a, true);
			// Uri.encode escapes spaces and punctuation in the address so it stays a single query
			// value in the navigation URI.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + Uri.encode(address)));
			a.startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(a, "You do not have an application to support this action.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Open an url in the default application (for usually the browser).
	 */
	public static void openUrl(final Activity a, String url) {
		PrefsHelper.LoginStore.setSkipNextLogout(a, true);

		Intent i = new Intent(Intent.ACTION_VIEW);

		String tmpUrl = url;
		if (url.indexOf("http") != 0) {
			tmpUrl = "http://" + url;
		}

		i.setData(Uri.parse(tmpUrl));
		a.startActivity(i);
	}

	public static void callPhoneWithConfirm(final Context context, final String phone, final BaseFragment fragment) {
		// Check if it's a phone
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			// On devices without telephony, the toast text is looked up by this key and no dialog
			// is shown.
			String strValidation = "general_alert_message_action_not_supported";
			Toast.makeText(context, AppPrefs.getRawString(strValidation), Toast.LENGTH_LONG).show();
			return;
		}

		InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
			@Override
			public void onPositiveClick(View clickedEl, InfoDialog dialog) {
				dialog.dismiss();
				// Removes a "(0)" trunk marker, so "+1 (0)23" is dialled as "+1 23"; the dialog
				// text still shows the number as given.
				String tmpPhone = phone.replace("(0)", "");
				int permCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
				if (permCheck != PackageManager.PERMISSION_GRANTED) {
					if (fragment != null && fragment instanceof BaseFragment) {
						BaseFragment f = fragment;
						// Code 81 and the tel: URI are queued on the fragment so the call can
						// continue after the permission prompt.
						f.pendingPermissions.add(new BaseFragment.PermissionRequest(81, "tel:" + tmpPhone));
						ActivityCompat.requestPermissions(f.getActivity(), new
								String[]{Manifest.permission.CALL_PHONE}, 81);
					} else {
						PrefsHelper.LoginStore.setSkipNextLogout(context, true);
						// ACTION_DIAL opens the dialer with the number filled in and needs no
						// CALL_PHONE permission, so it serves as the fallback without a fragment.
						context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tmpPhone)));
					}
				} else {
					PrefsHelper.LoginStore.setSkipNextLogout(context, true);
					// ACTION_CALL places the call directly, which is only reached once CALL_PHONE
					// is granted.
					context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tmpPhone)));
				}
			}
		};

		// The "%@" placeholder in the stored confirmation text is replaced by the number.
		String confirmVal = AppPrefs.getRawString("general_alert_action_call_ios").replace("%@", phone);
		String strYes = AppPrefs.getRawString("general_alert_button_yes");
		String strNo = AppPrefs.getRawString("general_alert_button_no");
		DialogFactory.showDialog(context, false, "",
				confirmVal, strYes,
				strNo, positiveListener, null);
	}

	public static void shareToTwitter(Activity a, String text) {
		PrefsHelper.LoginStore.setSkipNextLogout(a, true);

		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.putExtra(Intent.EXTRA_TEXT, text);
		tweetIntent.setType("text/plain");

		PackageManager packManager = a.getPackageManager();
		// Lists only activities that can take a plain-text ACTION_SEND under the default category.
		List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		boolean resolved = false;
		for (ResolveInfo resolveInfo : resolvedInfoList) {
			// The first app whose package starts with "com.twitter.android" is pinned with
			// setClassName, so the share skips the chooser.
			if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
				tweetIntent.setClassName(
						resolveInfo.activityInfo.packageName,
						resolveInfo.activityInfo.name);
				resolved = true;
				break;
			}
		}

		if (resolved) {
			a.startActivity(tweetIntent);
		} else {
			// Twitter not installed
			Intent i = new Intent();
			i.putExtra(Intent.EXTRA_TEXT, text);

			i.setAction(Intent.ACTION_VIEW);
			// Without that app, the text is URI-encoded into the web tweet address and opened with
			// ACTION_VIEW.
			i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text)));
			a.startActivity(i);
		}
	}
}
