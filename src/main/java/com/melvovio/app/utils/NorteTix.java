/*
 * Keeps one item (a session or another listed type) in or out of the user's personal program. Each
 * change is written to the local persprog table and mirrored to the server, and the clickable
 * cell's label follows the current state. For sessions, a reminder alarm is set 15 minutes before
 * the start, and the event id, session id and raw start text go into a private SharedPreferences
 * file; the cancel, reschedule, verify and logout paths read that file to find which reminders
 * exist. When parallel sessions are disallowed, adding a session first looks for a planned session
 * with the same start and end, then either offers to replace it or refuses if that session is
 * mandatory. The no-argument constructor leaves every field unset, so on such an instance only
 * reschedule, verifySessions and onLogout fit, since they take their own context and event id.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import inbox.LoginManager;

public class NorteTix {
    /**
     * Container that addActionButton adds the toggle cell to.
     */
    private View view;
    /**
     * Its constant name is appended with "id" to pick the persprog column, so session reads and
     * writes the "sessionid" column.
     */
    private ItemType type;
    private String itemId;
    private String eventId;
    private Context context;
    /**
     * Null until addActionButton adds a cell; updateButtonText does nothing while it is null.
     */
    private Cell cell;
    /**
     * Written by the registration thread when the server answers with a non-200 JSON status; sent
     * to the error handler.
     */
    private String errorMessage;

    /**
     * Constant names are used verbatim as strings, both for column names and, except bravano, as
     * the program type sent to the server.
     */
    public enum ItemType {
        session, bravano, attendee, catalog
    }

    public NorteTix() {}

    /**
     * Use this constructor before toggling, adding or labelling; those paths read every field set
     * here.
     */
    public NorteTix(Context ctx, View view, ItemType type,
			   String itemId, String eventId) {
	this.context = ctx;
	this.view = view;
	this.type = type;
	this.itemId = itemId;
	this.eventId = eventId;
    }

    /**
     * Removes the item when it is already planned, otherwise adds it; the adding side for sessions
     * may stop at a dialog first.
     */
    public View.OnClickListener toggleClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {

	    // Only the server-side type is renamed; insertItem and deleteItem still build the local
	    // column from type, so bravano rows live in "bravanoid".
	    String myprogType = type.toString();
	    if (myprogType.equals("bravano")) { // bravano / exhibitor
						   // naming inconsistency
		myprogType = "exhibitor";
	    }

	    // Matched by item id alone, so a row for this item under any event counts as added.
	    if (isAdded()) {
		AnalyticsTracker.INSTANCE.trackAction("removepersprog", "persprog", itemId);
		deleteItem(itemId, myprogType);
	    } else {
		AnalyticsTracker.INSTANCE.trackAction("addpersprog", "persprog", itemId);

		// The clash check runs only for sessions and only when the first personalsettings row says
		// "1"; a missing value defaults to "0" and skips it.
		if (type == ItemType.session && AppDatabase.getFirstRow("personalsettings").getStringOrDefault("notallowparallelsessions","0").equals("1")) {

		    // Prepare query
		    DataRow row = AppDatabase.getRowWhere("sessions", "id", itemId);
		    String start = row.getString("startdate");
		    String end = row.getString("enddate");

		    // Only planned sessions whose start and end text are exactly equal to this session's
		    // count as clashes, so a partial overlap is not found. Adding +0 sorts mandatory
		    // numerically, so any mandatory row comes first and checking element 0 is enough: rows
		    // with mandatory "0" and "1" put the "1" row first and lead to the refusal alert.
		    final List<DataRow> sessions = AppDatabase.rawQueryRows(String.format(
			    "SELECT sessions.id, persprog.mandatory FROM sessions " +
			    "INNER JOIN persprog ON persprog.sessionid == sessions.id " +
			    "WHERE sessions.startdate == '%1$s' AND " +
			    "sessions.enddate == '%2$s' " +
			    "ORDER BY persprog.mandatory +0 DESC",
			    start,
			    end));

		    // if there is a session at same time
		    if (sessions.size() > 0) {
			// if session is not mandatory
			if (sessions.get(0).getStringOrDefault("mandatory", "0").equals("0")) {
			    // Copied into a final local so the anonymous listener can read it.
			    final String selectedType = myprogType;
			    InfoDialog.PositiveListener pl = new InfoDialog.PositiveListener() {

				@Override
				public void onPositiveClick(View v, InfoDialog d) {
				    // Reached only when element 0 is not mandatory. The clashing session is
				    // removed before this one is added, and the label is refreshed here because
				    // the early return skips the refresh at the end of onClick.
				    d.dismiss();
				    deleteItem(sessions.get(0).getString("id"), selectedType);
				    insertItem(selectedType);
				    updateButtonText();
				}
			    };

			    DialogFactory.showDialog(
				    context,
				    false,
				    "",
				    AppPrefs.getRawString("persprog_alert_message_already_scheduled_session_delete_prev"),
				    AppPrefs.getRawString("general_alert_button_yes"),
				    AppPrefs.getRawString("general_alert_button_no"),
				    pl, null);
			} else { // if there is a mandatory session

			    DialogFactory.showAlert(
				    context,
				    false,
				    "",
				    AppPrefs.getRawString("persprog_alert_message_already_scheduled_session"));
			}

			// Leaves without inserting; a yes in the dialog does the insert later, while no (null
			// listener) changes nothing.
			return;
		    }
		}

		// insert unplanned session
		insertItem(myprogType);
	    }

	    // Refreshes the label after a direct add or remove so it matches isAdded again.
	    updateButtonText();

	}
    };
    

    /**
     * Builds the alarm identity used to cancel: session id, title, the localized reminder text and
     * a trigger time 15 minutes before the start, parsed in the device's default zone. It then
     * drops the session from the stored notification lists.
     */
    private void cancelSessionReminder(Context ctx, String eventId, String sessionId) {
	DataRow row = AppDatabase.getRowWhere("sessions", "id", sessionId);
	
        // Without a start time it returns before clearNotificationPrefs, so any stored entry for
        // this session stays.
        if(!row.hasValue("startdate")) {
            AppConstants.Logger.log("PPU", "Cancel notification : Session start time not available");
            return;
        }
	
	String sessionTitle = row.getString("name");
        String title = AppPrefs.getRawString("session_title_detail");

	Intent i = new Intent(ctx, BaseActivity.class);
	i.putExtra("id", sessionId);
	i.putExtra("clazz", NavigationUtils.mainClazz);
	i.putExtra("title", title);

        String startTime = row.getString("startdate");
        SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);

        // If parsing fails, startDate keeps the current time, so the cancelled trigger time
        // becomes 15 minutes before now.
        Date startDate = new Date();
        try {
            startDate = startTimeFormat.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Schedule for 15 minutes back
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.MINUTE, -15);
        long scheduledNotificationTime = cal.getTimeInMillis();

        // The reminder to cancel
        String reminderText = AppPrefs.getRawString("persprog_alert_message_starts_15_android");
        // The stored text is a format string whose placeholder receives the session title.
        reminderText = String.format(reminderText, sessionTitle);

        NotificationHelper.cancelAlarm(ctx, i, sessionId, sessionTitle, reminderText, R.drawable.icon, scheduledNotificationTime);

        clearNotificationPrefs(ctx, eventId, sessionId);
    }

    /**
     * Requires eventId to be set. The event filter is folded into the column argument, ending with
     * moduletypeid, which is the column compared to "43".
     */
    private boolean isModuleEnabled() {
	int moduleCount = AppDatabase.countWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", "43");
	return moduleCount > 0;
    }

    /**
     * Writes the local row before telling the server and does not wait for or check the server's
     * answer; the confirmation alert and, for sessions, the reminder follow the local insert.
     */
    private void insertItem(final String myprogType) {
	final String userid = LoginManager.getAttendeeId(context);
	ContentValues values = new ContentValues();
	values.put(type.toString() + "id", itemId);
	values.put("eventid", eventId);
	// Without a logged-in attendee the text "null" is stored, not SQL NULL.
	values.put("attendeeid", ((userid == null) ? "null" : userid));
	AppDatabase.insertRow("persprog", values);

	// The added-message string is a format whose placeholder gets the module title.
	DialogFactory
		.showAlert(context, false, "",
		  String.format(getAddedMessage(),
				getModuleTitle()));

        if(type == ItemType.session) {
            scheduleSessionNotification(context, itemId, eventId);
        }

	NorteTixApi.addToProgram(context, this.eventId, myprogType, this.itemId);
    }

    /**
     * Sessions planned in persprog for one event, excluding meetings; DISTINCT collapses several
     * persprog rows for the same session into one. The event id is inserted unquoted into the SQL
     * text.
     */
    private List<DataRow> querySessions(String eventid) {
        return AppDatabase.rawQueryRows("select distinct " +
                "sessions.id, sessions.startdate, sessions.name from persprog " +
                "join sessions on persprog.sessionid = sessions.id " +
                " where sessions.meeting != 1" +
                " AND " + "sessions.eventid ==" + eventid);
    }

    /**
     * Returns without scheduling when the session has no start, when the event's personal settings
     * do not allow local notifications (a missing value counts as "0"), when parsing fails, or
     * when the reminder time has already passed.
     */
    private void scheduleSessionNotification(Context ctx, String sessionId, String eventId) {
        DataRow row = AppDatabase.getRowWhere("sessions", "id", sessionId);

        if(!row.hasValue("startdate")) {
            AppConstants.Logger.log("PPU", "Create notification : Session start time not available");
            return;
        }

        String sessionTitle = row.getString("name");
        String title = AppPrefs.getRawString("session_title_detail");

        // Reads the settings row for this event, whereas the clash checks read the first
        // personalsettings row.
        DataRow personalSettings = AppDatabase.getRowWhere("personalsettings", "eventid", eventId);

        // Check personal settings for notification allowed
        String localNotificationsAllowed = personalSettings.getStringOrDefault("allowlocalnotifications", "0");
        if("0".equals(localNotificationsAllowed)) {
            return;
        }

        // The session details ride inside forwardIntent; the outer intent opens BaseActivity on
        // NotificationForwardFragment, which receives it.
        Intent forwardIntent = new Intent();
        forwardIntent.putExtra("id", sessionId);
        forwardIntent.putExtra("clazz", NavigationUtils.mainClazz);
        forwardIntent.putExtra("title", title);

        Intent i = new Intent(ctx, BaseActivity.class);
        i.putExtra("clazz", app.notification.NotificationForwardFragment.class.getName());
        i.putExtra("eventid", eventId);
        i.putExtra("forwardIntent", forwardIntent);

        String startTime = row.getString("startdate");
        SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);

        // When the event has a time zone, the start text is read as wall-clock time in that zone
        // rather than the device's. TimeZone.getTimeZone falls back to GMT for an unknown id.
        String timeZone = AppDatabase.getRowWhere("events", "id", eventId).getString("timezone");

        Date startDate = new Date();
        // Stays 0 unless a parse succeeds; the check below treats 0 or less as unusable.
        long tsNotification = 0;
        try {
            // First parse in the device's default zone; it is kept when the event has no time
            // zone.
            tsNotification = startTimeFormat.parse(startTime).getTime();
            AppConstants.Logger.log("PPU",
                    "Session start time in Default : " + startTime + " : " + startTimeFormat.parse(startTime));
            if(!StringUtil.isBlankOrNull(timeZone)) {
                startTimeFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
                startTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                startDate = startTimeFormat.parse(startTime);
                tsNotification = startDate.getTime();
                AppConstants.Logger.log("PPU",
                        "Session start time as per event time zone : " + timeZone + " : " + startDate + " : " + tsNotification);
            }
        } catch (ParseException e) {
            AppConstants.Logger.log("PPU", "Error while parsing date : " + e.getMessage());
            return;
        }

        // Rejects starts at or before the epoch, which would give no usable trigger time.
        if(0 >= tsNotification) {
            AppConstants.Logger.log("PPU", "Error while creating notification : " + tsNotification);
            return;
        }

        // Schedule for 15 minutes back
        Calendar cal = Calendar.getInstance();
        // Example: a start of 10:00 in the event zone gives a trigger of 09:45 of the same
        // instant's timeline.
        cal.setTimeInMillis(tsNotification);
        cal.add(Calendar.MINUTE, -15);

        long scheduledNotificationTime = cal.getTimeInMillis();
        long currentTime = System.currentTimeMillis();

        // Past reminders are neither scheduled nor stored, so verifySessions finds no stored start
        // for them and comes back here on each run.
        if (scheduledNotificationTime > currentTime) {
            // Create the reminder
            String reminderText = AppPrefs.getRawString("persprog_alert_message_starts_15_android");
            reminderText = String.format(reminderText, sessionTitle);

            AppConstants.Logger.log("PPU", "Device Time : " + new Date(currentTime) + " : " + currentTime +
                    " : Notification Time : " + new Date(scheduledNotificationTime) + " : " + scheduledNotificationTime);

            NotificationHelper.scheduleAlarm(ctx, i, sessionId, sessionTitle, reminderText, R.drawable.icon, scheduledNotificationTime);

            // Store events and session information for later rescheduling
            storeNotificationPrefs(ctx, eventId, sessionId, startTime);
        } else {
            AppConstants.Logger.log("PPU", "Device time is already passed for : " + sessionId);
        }
    }

    /**
     * id may differ from itemId: when a clashing session is replaced, the other session's id is
     * passed. Every persprog row with that id in the type column is deleted, whatever its event.
     */
    private void deleteItem(final String id, final String myprogType) {
	AppDatabase.deleteByColumn("persprog", type.toString()
		+ "id", id);

        if(type == ItemType.session) {
            cancelSessionReminder(context, eventId, id);
        }

	NorteTixApi.removeFromProgram(context, eventId, myprogType, id);
    }

    /**
     * The file holds KEY_PP_EVENTS (event ids), EVENTS_<eventId> (session ids of that event) and
     * SESSIONS_<sessionId> (start text). Example: removing A from {A, B} rewrites the set as {B};
     * removing B afterwards empties it, so the EVENTS_ key goes and the event leaves
     * KEY_PP_EVENTS, or that key goes too if it was the last event.
     */
    private void clearNotificationPrefs(Context ctx, String eventId, String sessionId) {
        SharedPreferences prefs = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Get session list (copied, the stored set must not be modified)
        Set<String> eventSessions = new HashSet<String>(prefs.getStringSet("EVENTS_" + eventId, new HashSet<String>()));
        if(eventSessions.contains(sessionId)) {
            eventSessions.remove(sessionId);
            if(eventSessions.isEmpty()) {
                // Remove session list
                editor.remove("EVENTS_" + eventId);

                // Get event list
                Set<String> events = new HashSet<String>(prefs.getStringSet("KEY_PP_EVENTS", new HashSet<String>()));
                if(events.contains(eventId)) {
                    events.remove(eventId);
                    if(events.isEmpty()) {
                        // Remove event list
                        editor.remove("KEY_PP_EVENTS");
                    } else {
                        // Update event list
                        editor.putStringSet("KEY_PP_EVENTS", events);
                    }
                }
            } else {
                editor.putStringSet("EVENTS_" + eventId, eventSessions);
            }
            // The start text is removed only when the session was listed under this event.
            editor.remove("SESSIONS_" + sessionId);
        }

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Acts only for type "register"; for any other value no thread starts and neither handler is
     * called. On its own thread, it posts the add request, decides success, inserts the local row
     * on success, refreshes availability in every case, then reports to one handler.
     */
    private void registerWithServer(final String type, final Handler responseHandler, final Handler errorHandler, final ProgressDialog pd) {

	if (type.equals("register")) {

	    new Thread(new Runnable() {

		public void run() {
		    // The hash covers a fixed prefix, the app token, user id, item type name and item id,
		    // in that order; reordering changes the hash.
		    String pphash = HashUtils.md5("tcadm" + NorteTixApi.getAppToken() + LoginManager.getUserId(context) + String.valueOf(NorteTix.this.type) + NorteTix.this.itemId);

		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("appid", AppConstants.appId));
		    params.add(new BasicNameValuePair("userid", LoginManager.getUserId(context)));
		    params.add(new BasicNameValuePair("externaluserid", ""));
		    params.add(new BasicNameValuePair("personalhash", pphash));
		    params.add(new BasicNameValuePair("eventid", NorteTix.this.eventId));
		    // The object is sent as "session" for every item type.
		    params.add(new BasicNameValuePair("object", "session"));
		    params.add(new BasicNameValuePair("objectid", NorteTix.this.itemId));

		    String url = "myprogram/add";
		    String result = ServerApi.postAuthenticated(url, params, context);
		    // A bare "true" or any integer body counts as success; for example "42" parses and
		    // succeeds. A JSON body decides through its status instead, and a non-JSON body simply
		    // fails the JSON step.
		    boolean success = result.equals("true");
		    try {
			Integer.parseInt(result);
			success = true;
		    } catch (Exception ex) {
		    }

		    // check JSON status code
		    try {
			JSONObject responseObject = new JSONObject(result);
			// A non-200 status keeps success false and records the server's error text for the
			// error message.
			if (responseObject.has("status") && responseObject.getInt("status") != 200) {
			    NorteTix.this.errorMessage = responseObject.getString("error");
			}
			if (responseObject.has("status") && responseObject.getInt("status") == 200) {
			    success = true;
			}
		    } catch (Exception ex) {
		    }

		    // Unlike insertItem, the local row is written only after the server accepted the add.
		    if (success) {
			String userid = LoginManager.getAttendeeId(context);
			ContentValues values = new ContentValues();
			values.put(NorteTix.this.type.toString() + "id", NorteTix.this.itemId);
			values.put("eventid", NorteTix.this.eventId);
			values.put("attendeeid", (userid == null) ? "null" : userid);
			AppDatabase.insertRow("persprog", values);
		    }

		    // Update session availability
		    url = "myprogram/sessionAvailability";
		    params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("appid", AppConstants.appId));
		    params.add(new BasicNameValuePair("eventid", NorteTix.this.eventId));

		    result = ServerApi.postAuthenticated(url, params, context);

		    try {
			JSONObject jobject = new JSONObject(result);
			if ( jobject.has("status") && jobject.getInt("status") == 200 ) {
			    if (jobject.has("data")) {
				JSONArray aArray = null;
				JSONObject aObject = null;
				aArray = jobject.getJSONArray("data");
				for (int i = 0; i < aArray.length(); i++) {
				    aObject = aArray.getJSONObject(i);

				    // Update availability in local DB
				    ContentValues values = new ContentValues();
				    values.put("isfull", aObject.getString("isfull"));
				    AppDatabase.updateWhere("sessions", values, "id = " + DatabaseUtils.sqlEscapeString(aObject.getString("id")));
				}
			    }

			}
		    } catch(Exception ex) {
			ex.printStackTrace();
		    }

		    // The error message can be null when the server gave no JSON error.
		    if (!success) {
			// Create a bundled message
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("registrationErrorMessage", NorteTix.this.errorMessage);
			m.setData(bundle);
			errorHandler.sendMessage(m);

			if ( pd!=null && pd.isShowing() ) {
			    pd.dismiss();
			}
		    } else {
                // The reminder is scheduled only after a successful add, and before the success
                // handler is notified.
                scheduleSessionNotification(context, itemId, eventId);
			responseHandler.sendEmptyMessage(0);
			AnalyticsTracker.INSTANCE.trackAction("addpersprog", "persprog", NorteTix.this.itemId);
		    }
		}
	    }).start();
	}
    }

    /**
     * Both label strings are formats that take the module title.
     */
    private String getToggleLabel() {
	String label;
	if (isAdded()) {
	    label = String.format(AppPrefs.getRawString("persprog_label_remove_android"), getModuleTitle());
	} else {
	    label = String.format(AppPrefs.getRawString("persprog_label_add_android"), getModuleTitle());
	}

	return label;
    }

    /**
     * Adds the event to KEY_PP_EVENTS and the session to the event's set. The start text is
     * written only when the session is newly listed, so reschedule and verifySessions cancel first
     * (which clears the entry) to let a new start be stored.
     */
    private void storeNotificationPrefs(Context ctx, String eventId, String sessionId, String startTime) {
        SharedPreferences prefs = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Get event list (copied, the stored set must not be modified)
        Set<String> events = new HashSet<String>(prefs.getStringSet("KEY_PP_EVENTS", new HashSet<String>()));
        if(!events.contains(eventId)) {
            events.add(eventId);
            editor.putStringSet("KEY_PP_EVENTS", events);
        }

        // Get session list
        Set<String> eventSessions = new HashSet<String>(prefs.getStringSet("EVENTS_" + eventId, new HashSet<String>()));
        if(!eventSessions.contains(sessionId)) {
            eventSessions.add(sessionId);
            editor.putStringSet("EVENTS_" + eventId, eventSessions);
            editor.putString("SESSIONS_" + sessionId, startTime);
        }

        editor.commit();
    }

    /**
     * Takes the first launcher row with moduletypeid "43", with no event filter.
     */
    private String getModuleTitle() {
	DataRow module = AppDatabase.getRowWhere("launchers", "moduletypeid", "43");
	return module.getString("title");
    }

    /**
     * The session-specific message replaces the generic one when the item is a session.
     */
    private String getAddedMessage() {
	String label;

	label = AppPrefs.getRawString("persprog_alert_message_item_added_android");
	if (type == ItemType.session) {
	    label = AppPrefs.getRawString("persprog_alert_message_session_item_added_android");
	}

	return label;
    }

    /**
     * Server-backed variant of adding: the same clash check, but the local row is written only by
     * registerWithServer after the server agrees. pd is dismissed on every path that stops without
     * registering.
     */
    public void addItem(final View activity, final Handler onSuccess, final Handler onError, final ProgressDialog pd) {
        boolean proceed = true;
        if (type == ItemType.session && AppDatabase.getFirstRow("personalsettings").getStringOrDefault("notallowparallelsessions","0").equals("1")) {

            // Prepare query
            DataRow row = AppDatabase.getRowWhere("sessions", "id", itemId);
            String startDatetime = row.getString("startdate");
            String endDatetime = row.getString("enddate");

            final List<DataRow> sessions = AppDatabase.rawQueryRows(String.format(
                    "SELECT sessions.id, persprog.mandatory FROM sessions " +
                            "INNER JOIN persprog ON persprog.sessionid == sessions.id " +
                            "WHERE sessions.startdate == '%1$s' AND " +
                            "sessions.enddate == '%2$s' " +
                            "ORDER BY persprog.mandatory +0 DESC",
                    startDatetime,
                    endDatetime));

            // if there is a session at same time
            if (sessions.size() > 0) {
                // Any clash stops the direct registration below; only the dialog's yes path
                // registers.
                proceed = false;
                // if session is not mandatory
                if (sessions.get(0).getStringOrDefault("mandatory", "0").equals("0")) {
                    InfoDialog.PositiveListener pl = new InfoDialog.PositiveListener() {

                        @Override
                        public void onPositiveClick(View view, InfoDialog dialog) {
                            dialog.dismiss();
                            // Removes the clashing session, which is not mandatory since a
                            // mandatory row would have sorted first, locally and on the server
                            // before this one is registered.
                            deleteItem(sessions.get(0).getString("id"), "session");
                            registerWithServer("register", onSuccess, onError, pd);
                        }
                    };

                    InfoDialog.NegativeListener nl = new InfoDialog.NegativeListener() {
                        @Override
                        public void onNegativeClick(View view, InfoDialog dialog) {
                            dialog.dismiss();
                            if ( pd!=null && pd.isShowing() ) {
                                pd.dismiss();
                            }
                        }
                    };

                    DialogFactory.showDialog(
                            context,
                            false,
                            "",
                            AppPrefs.getRawString("persprog_alert_message_already_scheduled_session_delete_prev"),
                            AppPrefs.getRawString("general_alert_button_yes"),
                            AppPrefs.getRawString("general_alert_button_no"),
                            pl, nl);
                } else { // if there is a mandatory session
                    if ( pd!=null && pd.isShowing() ) {
                        pd.dismiss();
                    }

                    DialogFactory.showAlert(
                            context,
                            false,
                            "",
                            AppPrefs.getRawString("persprog_alert_message_already_scheduled_session"));
                }
            }
        }

        // Still true when the check was skipped or no clash was found.
        if (proceed) {
            // insert unplanned session
            registerWithServer("register", onSuccess, onError, pd);
        }
    }

    /**
     * A blank eventId means every event in KEY_PP_EVENTS; otherwise only that event. Only sessions
     * that already have a stored start are reconsidered, and of those, only ones whose stored
     * start differs from the database, unless clockChange forces all of them.
     */
    public void reschedule(Context ctx, String eventId, boolean clockChange) {

        SharedPreferences prefs = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION",
                Context.MODE_PRIVATE);
        Set<String> events = new HashSet<String>();
        if(StringUtil.isBlankOrNull(eventId)) {
            events = prefs.getStringSet("KEY_PP_EVENTS", events);
        } else {
            events.add(eventId);
        }

        if(events.isEmpty()) {
            AppConstants.Logger.log("PPU", "Reschedule : No event found");
            return;
        }

        for (String evId : events) {
            // Stored in the field because isModuleEnabled reads eventId; it is left at the last
            // event processed.
            this.eventId = evId;

            if (!isModuleEnabled()) {
                AppConstants.Logger.log("PPU", "Reschedule : PP module is not enabled : " + evId);
                continue;
            }

            List<DataRow> sessions = querySessions(evId);
            if (null != sessions && !sessions.isEmpty()) {
                AppConstants.Logger.log("PPU", "Rescheduling PP sessions");
                for (DataRow session : sessions) {
                    if (!session.hasValue("id")) {
                        continue;
                    }
                    if (!session.hasValue("startdate")) {
                        continue;
                    }

                    if (!prefs.contains("SESSIONS_" + session.getString("id"))) {
                        continue;
                    }

                    String startTime = prefs.getString("SESSIONS_" + session.getString("id"), "");
                    // Example: stored "…10:00:00" but database "…11:00:00" means the session moved
                    // and is rescheduled; equal text with clockChange false is skipped.
                    if (StringUtil.isBlankOrNull(startTime) ||
                            (clockChange == false && startTime.equals(session.getString("startdate")))) {
                        continue;
                    }

                    AppConstants.Logger.log("PPU", "Rescheduling session : " +
                            session.getString("id") + " : " + session.getString("name"));

                    // Cancelling first clears the stored entry, so the new schedule can store the
                    // new start text.
                    cancelSessionReminder(ctx, evId, session.getString("id"));
                    scheduleSessionNotification(ctx, session.getString("id"), evId);
                }
            } else {
                AppConstants.Logger.log("PPU", "Reschedule : PP sessions not available : " + evId);
            }
        }
    }

    /**
     * Unlike reschedule, this checks neither the module nor whether a stored entry exists, so
     * planned sessions without a stored start get a reminder scheduled here too.
     */
    public void verifySessions(Context ctx, String evId) {
        SharedPreferences prefs = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION",
                Context.MODE_PRIVATE);

        List<DataRow> sessions = querySessions(evId);
        if (null != sessions && !sessions.isEmpty()) {
            AppConstants.Logger.log("PPU", "Verify PP sessions");
            for (DataRow session : sessions) {
                if (!session.hasValue("id")) {
                    continue;
                }
                if (!session.hasValue("startdate")) {
                    continue;
                }

                String startTime = prefs.getString("SESSIONS_" + session.getString("id"), "");
                if (!StringUtil.isBlankOrNull(startTime) &&
                        startTime.equals(session.getString("startdate"))) {
                    continue;
                }

                AppConstants.Logger.log("PPU", "Verify : Rescheduling session : " +
                        session.getString("id") + " : " + session.getString("name"));

                cancelSessionReminder(ctx, evId, session.getString("id"));
                scheduleSessionNotification(ctx, session.getString("id"), evId);
            }
        } else {
            AppConstants.Logger.log("PPU", "Verify : PP sessions not available : " + evId);
        }
    }

    /**
     * True only for a session that is not a meeting, whose module is enabled, whose persprog row
     * for this event is not mandatory (no row counts as "0"), and whose event agenda is not
     * read-only. For example, a row with mandatory "1" returns false.
     */
    public boolean canToggle() {
	DataRow item = AppDatabase.getRowWhere("persprog", "eventid == '" + eventId + "' AND " + type.toString() + "id", itemId);
	DataRow settings = AppDatabase.getRowWhere("personalsettings", "eventid", eventId);

	return isModuleEnabled() && isNotMeeting()
		&& !(item.getStringOrDefault("mandatory", "0").equals("1"))
		&& type == ItemType.session
		&& settings.getStringOrDefault("myagendareadonly", "0").equals("0");
    }

    /**
     * The cell is kept so updateButtonText can relabel it after each toggle.
     */
    public void addActionButton() {
	if (canToggle()) {
	    String label = getToggleLabel();
	    int icon = R.drawable.icon_persprog;
	    int color = AppPrefs.getInt("actionImageOverlayColor");
	    cell = ViewUtils.addClickableCellToContainer(view, label, toggleClickListener, ViewUtils.loadMultiplyTintedDrawable(context, icon, color));
	    cell.setBackgroundDrawable(ViewUtils.getDefaultBackground());
	}
    }

    /**
     * Toggles the item on the calling thread, dismisses pd, then fetches availability on a new
     * thread and updates isfull per returned session.
     */
    public void refreshAvailability(final View activity, final Handler onSuccess, final Handler onError, final ProgressDialog pd) {

	// Passes activity as the clicked view; the listener does not read its view argument.
	toggleClickListener.onClick(activity);
	if ( pd!=null && pd.isShowing() ) {
	    pd.dismiss();
	}
	new Thread(new Runnable() {

	    public void run() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("appid", AppConstants.appId));
		params.add(new BasicNameValuePair("eventid", eventId));

		String url = "myprogram/sessionAvailability";
		String result = ServerApi.postAuthenticated(url, params, context);

		try {
		    JSONObject jobject = new JSONObject(result);
		    if ( jobject.has("status") && jobject.getInt("status") == 200 ) {
			if (jobject.has("data")) {
			    JSONArray aArray = null;
			    JSONObject aObject = null;
			    aArray = jobject.getJSONArray("data");
			    for (int i = 0; i < aArray.length(); i++) {
				aObject = aArray.getJSONObject(i);

				// Update availability in local DB
				ContentValues values = new ContentValues();
				values.put("isfull", aObject.getString("isfull"));
				AppDatabase.updateWhere("sessions", values, "id = " + DatabaseUtils.sqlEscapeString(aObject.getString("id")));
			    }

			    AnalyticsTracker.INSTANCE.trackAction("removepersprog", "persprog", itemId);
			}

		    }
		} catch(Exception ex) {
		    ex.printStackTrace();
		}

		// Sent even when the request or JSON parsing failed, so success here means only that the
		// refresh finished.
		onSuccess.sendEmptyMessage(0);
	    }
	}).start();
    }

    /**
     * Cancels the stored reminders of the event's planned sessions; persprog rows are left in
     * place.
     */
    public void onLogout(Context ctx, String loggedOutEventId) {
        // Set first because isModuleEnabled reads the field.
        this.eventId = loggedOutEventId;

        if (!isModuleEnabled()) {
            AppConstants.Logger.log("PPU", "Logout : PP module is not enabled : " + loggedOutEventId);
            return;
        }

        List<DataRow> sessions = querySessions(this.eventId);
        if (null != sessions && !sessions.isEmpty()) {
            AppConstants.Logger.log("PPU", "Logout PP sessions");
            SharedPreferences prefs = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION",
                    Context.MODE_PRIVATE);
            for (DataRow session : sessions) {
                if (!session.hasValue("id")) {
                    continue;
                }
                if (!session.hasValue("startdate")) {
                    continue;
                }

                if (!prefs.contains("SESSIONS_" + session.getString("id"))) {
                    continue;
                }

                AppConstants.Logger.log("PPU",
                        "Removing notification for session : " + session.getString("id"));

                cancelSessionReminder(ctx, this.eventId, session.getString("id"));
            }
        } else {
            AppConstants.Logger.log("PPU", "Logout : PP sessions not available : " + loggedOutEventId);
        }
    }

    public boolean isAdded() {
	return AppDatabase.countWhere(
		"persprog",
		type.toString() + "id",
		itemId) > 0;

    }

    /**
     * Only sessions can be meetings; any other type passes. A meeting value of "1" excludes the
     * session.
     */
    public boolean isNotMeeting() {
	if (type == ItemType.session) {
	    DataRow session = AppDatabase.getRowWhere("sessions", "id", itemId);
	    return !(session.getString("meeting").equals("1"));
	}
	return true;
    }

    /**
     * Does nothing before addActionButton has added a cell, or when canToggle was false.
     */
    public void updateButtonText() {
	if (cell != null) {
	    String label = getToggleLabel();
	    cell.setText(label);
	}
    }
}
