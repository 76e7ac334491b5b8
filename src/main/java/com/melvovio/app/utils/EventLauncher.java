/*
 * Finds the events that share an access code with a given event, and opens an event screen after
 * recording that event as current. openEvent first sets AppConstants.currentAppId, the
 * EventManager event and the stored app-to-event preference. Only then does it start the timeline
 * or splash activity, so those screens already see the new event.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.melvovio.app.loopdcontainer.LoopdEventTimelineActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;

import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;

public class EventLauncher {

	public static String extraSkipEventList = "extra_skip_event_list";

	public static List<DataRow>  queryEventsWithSameAccessCode (String targetEventId, boolean showAll) {

		List<DataRow> result;

		// Self-join on the events table: the target's access code picks the matching events, and
		// every event in the same app as any match is returned. %1$s is the quoted target id, used
		// twice, and %2$s is the table name.
		String query = "SELECT resultEvents.* FROM %2$s as currentEvent \n"
				+ "JOIN %2$s as eventsWithSameAccessCode ON currentEvent.accessCode = eventsWithSameAccessCode.accessCode\n"
				+ "JOIN %2$s as resultEvents ON eventsWithSameAccessCode.appid = resultEvents.appid\n"
				+ "WHERE currentEvent.id = %1$s ";
		query += showAll ? "" : " AND resultEvents.id != %1$s ";
		query += "ORDER BY datefrom ASC, name ASC;";

		query = String.format(query, DatabaseUtils.sqlEscapeString(String.valueOf(targetEventId)), "events");

		result = AppDatabase.rawQueryRows(query);

		return result;
	}

	public static void openEvent(Context initialContext, String targetEventId, boolean showAll) {
		DataRow targetEvent, targetApp;

		targetEvent = AppDatabase.getRowWhere("events", "id", targetEventId);
		targetApp = AppDatabase.getRowWhere("app","id", targetEvent.getValue("appid"));

		// The timeline opens only when showAll is false and the app's initialbrandscreen is not
		// eventdetail. For example, showAll true goes to the splash screen with the skip-list
		// extra.
		boolean isShowingAll =	(!showAll) && 
				!targetApp.getValueOrDefault("initialbrandscreen", "").equals("eventdetail"); 


		AppConstants.currentAppId = targetApp.getValue("id");
		EventManager.getInstance().setEventId(initialContext, targetEventId);

		if (initialContext != null && targetApp.getValue("id") != null) {
			AppPrefs.setAppEvent(targetApp.getValue("id"), targetEventId);
		}

		if (isShowingAll) {
			Intent intent = new Intent(initialContext, LoopdEventTimelineActivity.class);
			initialContext.startActivity(intent);

		} else {
			Intent intent = new Intent(initialContext, LoopdSplashActivity.class);
			intent.putExtra("eventid", targetEventId);
			if (showAll) {
				intent.putExtra(extraSkipEventList, true);
			}
			initialContext.startActivity(intent);
		}
	}


}
