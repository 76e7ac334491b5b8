/*
 * Serves agenda requests for the current event: handleRequest reads the request's priority code
 * and sends the AgendaRequestObject payload either to a raw query against the local database or to
 * a server call (myagenda add, remove and get, meeting/get, myprogram/sessionAvailability). Each
 * server reply is accepted only when status is "200" and error is empty, and its JSON is then
 * written into local tables through AppDatabase upserts or inserts. Static builders produce the
 * SQL that callers later pass back as the request's query; they are keyed by the event id from
 * EventManager and, for the personal agenda, by getUserId. A static list of at most five recently
 * bookmarked session ids is written to event-scoped SharedPreferences on every addition. Meetings
 * can also be synced outside the dispatcher, through MeetingSyncThread or the Single returned by
 * asTask, and both end in saveMeetings.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import app.database.AppDatabase;
import inbox.LoginManager;
import requests.RequestHandler;
import io.reactivex.Single;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The network and database work is done by instance methods reached through handleRequest, while
 * the SQL builders and preference helpers are static and rely on the static appContext and
 * androidId.
 */
public class AgendaManager implements RequestHandler {
    /**
     * Overwrites the shared static appContext, so every static helper (getRecentAgenda, getUserId,
     * buildMeetingsQuery and others) uses the context of the most recently built instance.
     */
    public AgendaManager(Context context) {
        AgendaManager.appContext = context;
    }

    /**
     * Set from the application singleton when the class loads, so static helpers work before any
     * instance exists. It must stay declared above androidId, because static initializers run in
     * text order and androidId reads it.
     */
    private static Context appContext = TCApplication.getInstance().getApplicationContext();

    /**
     * Read once when the class loads. getUserId returns it as the bookmark owner id when bookmarks
     * are stored locally or no registrant id is known.
     */
    static String androidId = Settings.Secure.getString(AgendaManager.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

    /**
     * Looked up on every call instead of being cached, so queries built and rows saved after an
     * event switch use the new event.
     */
    private static String getEventId() {
        return EventManager.getInstance().getEventId();
    }

    public static String chatType = "CHAT";
    public static String checkinType = "CHEKIN";

    public static String speakerType = "SPEAKER";

    /**
     * Converts a 12-hour time to 24-hour form, taking the hour from starttime and appending endtime.
     *
     * @param starttime time whose hour is converted
     * @param endtime   text placed after the hour
     * @return the converted time
     */
    public static String convertTime(String starttime, String endtime) {
        // PM branch: " PM" is removed from both strings. The hour is the text before the first
        // 'h', so a starttime without 'h' makes substring throw, and a non-numeric hour makes
        // parseInt throw.
        if (starttime.contains(" PM")) {
            starttime = starttime.replace(" PM", "");
            endtime = endtime.replace(" PM", "");
            String a = starttime.substring(0, starttime.indexOf("h"));
            int time = Integer.parseInt(a);
            int timeformat;
            // Hours 1 to 11 get 12 added and 12 PM stays 12; for example starttime "3h30 PM" with
            // endtime "30 PM" gives "15h30". A zero or negative hour is passed through unchanged.
            if (time > 0 && time != 12) {
                timeformat = time + 12;
            } else if (time == 12) {
                timeformat = 12;
            } else {
                timeformat = time;
            }
            return timeformat + "h" + endtime;
        } else {
            // AM branch, taken by any starttime without " PM": only endtime loses its " AM", since
            // starttime is used only for the digits before 'h'.
            endtime = endtime.replace(" AM", "");
            String a = starttime.substring(0, starttime.indexOf("h"));
            int time = Integer.parseInt(a);
            // 12 AM becomes hour 0, and hours below 10 get a leading zero, so "12h00 AM" with "00
            // AM" gives "00h00" and "9h15 AM" with "15 AM" gives "09h15".
            if (time == 12) {
                time = 0;
            }
            if (time < 10) {
                return "0" + time + "h" + endtime;
            } else {
                return time + "h" + endtime;
            }
        }
    }

    /**
     * Selects top-level sessions (parentid 0 or null) of the current event that are not meetings,
     * with group, location and premium data added. Correlated subqueries build three comma-joined
     * lists: speaker names as "first last", sorted case-insensitively by last name and then first
     * name; speaker ids in the same order; and track colours sorted by numeric sortorder
     * descending, then by name. DISTINCT removes the extra rows produced by the sessiontracks
     * join. The event id is quoted by sqlEscapeString, and the text ends in a space with no ORDER
     * BY, so callers can append more clauses.
     */
    public static String buildSessionsQuery() {
        return "SELECT DISTINCT sessiongroups.name AS groupname,\n" + "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n sessions.endtime, sessions.date, \n premium.tableId AS premium,premium.extraline,locations.name AS locationname, \n " + "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames,\n (SELECT GROUP_CONCAT(id,',') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakerids,\n" + "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor,case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda\n" + " FROM sessions  \n LEFT OUTER  JOIN myagenda ON sessions.id=myagenda.sessionid \n LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" + "LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid=" + DatabaseUtils.sqlEscapeString(String.valueOf(getEventId())) + "\n AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.meeting = 0 ";
    }

    /**
     * Upserts each speaker by id: getRowWhere decides whether the row is updated or inserted. A
     * null array gives zero iterations. Each element has its own try, so a bad entry is logged and
     * skipped and the rest are still saved; a non-object element gives a null jo, which fails here
     * and is caught.
     */
    private void saveSpeakers(JSONArray jSpeakers) {
        int length = (jSpeakers == null) ? 0 : jSpeakers.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jSpeakers.optJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", jo.optString("id"));
                cv.put("eventid", jo.optString("eventid"));
                cv.put("company", jo.optString("company"));
                // The name column holds the surname: lastname when the key is present and not JSON
                // null, otherwise the feed's own name. The JSON keys order and email are stored in
                // the columns SpeakerOrder and Email.
                if (!jo.has("lastname") || jo.isNull("lastname")) {
                    cv.put("name", jo.optString("name"));
                } else {
                    cv.put("name", jo.optString("lastname"));
                }
                cv.put("function", jo.optString("function"));
                cv.put("imageurl", jo.optString("imageurl"));
                cv.put("description", jo.optString("description"));
                cv.put("SpeakerOrder", jo.optString("order"));
                cv.put("loggingpath", jo.optString("loggingpath"));
                cv.put("Email", jo.optString("email"));
                cv.put("registrantid", jo.optString("registrantid"));
                cv.put("allowspeakerrating", jo.optString("allowspeakerrating"));
                cv.put("allowspeakerreview", jo.optString("allowspeakerreview"));
                cv.put("firstname", jo.optString("firstname"));
                DataRow data = AppDatabase.getRowWhere("speakers", "id", jo.optString("id"));
                if (!data.has("id")) {
                    AppDatabase.insertRow("speakers", cv);
                } else {
                    AppDatabase.updateRows("speakers", cv, "id=?", new String[]{jo.optString("id")});
                }
            } catch (Exception e) {
                AppConstants.Logger.error("My Agenda Speakers", "Error while updating or inserting Speakers table " + e.getMessage());
            }
        }
    }

    /**
     * Asks the server to remove a bookmark. It returns a DataRow with ismyagenda "0" on success, a
     * DataRow with ismyagenda "1" and errormessage when the API reports an error, or null when no
     * stream or no parseable JSON comes back.
     */
    private Object removeFromAgenda(AgendaRequestObject ro) {

        List<ParcelableNameValuePair> params = ro.getParams();
        // The params are copied into a list typed as NameValuePair, the type that openGzipStream
        // accepts; the same params are sent unchanged.
        ArrayList<NameValuePair> params2 = new ArrayList<>(params);

        List<ParcelableNameValuePair> tempParams = ro.getParams();
        String sessionIdToAdd = ro.getSessionIdToAdd();
        String sessionId = "";
        // The session id is the first param whose name matches "sessionid" ignoring case. It stays
        // "" when there is no such param, and the local delete and the returned id then use "".
        for (ParcelableNameValuePair p : tempParams) {
            if (p.getName().equalsIgnoreCase("sessionid")) {
                sessionId = p.getValue();
                break;
            }
        }

        InputStream is = ServerApi.openGzipStream("myagenda/remove", params2, ro.isGzip());
        if (is != null) {
            JSONObject jObj = ServerUrls.parseJsonResponse(is);

            if (jObj != null) {
                String status = jObj.optString("status");
                String error = jObj.optString("error");

                DataRow row = new DataRow();
                // optString returns "" for missing keys, so a reply with no error key and status
                // "200" counts as success.
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        String data = jObj.optString("data");
                        if (data != null) {
                            row.values.put("id", sessionId);
                            row.values.put("ismyagenda", "0");
                            if (!StringUtil.isBlankOrNull(sessionIdToAdd)) {
                                // sessionIdToAdd is passed back to the caller only when the
                                // request carried a non-blank value; this method does not use it
                                // otherwise.
                                row.values.put("sessionIdToAdd", sessionIdToAdd);
                            }
                        }
                    } catch (Exception e) {
                        AppConstants.Logger.error("REMOVE AGENDA", "Error while parsing MY AGENDA REMOVE  " + e.getMessage());
                    }
                    try {
                        // The local myagenda row is deleted only after the server has confirmed
                        // the removal. If the delete fails, the error is logged and the success
                        // row is still returned.
                        AppDatabase.deleteByColumn("myagenda", "sessionid", sessionId);
                    } catch (Exception e) {
                        AppConstants.Logger.error("REMOVE AGENDA", "Error while updating db MY AGENDA REMOVE " + e.getMessage());
                    }
                    AnalyticsTracker.INSTANCE.trackAction("removepersprog", "session", sessionId);
                } else {
                    AppConstants.Logger.error("REMOVE AGENDA", "Error code ADD AGENDA api status:" + status + "error: " + error);
                    // On an API error the returned row keeps ismyagenda at "1", so the caller sees
                    // the session as still bookmarked, together with the server's error text.
                    DataRow r = new DataRow();
                    r.values.put("id", sessionId);
                    r.values.put("ismyagenda", "1");
                    r.values.put("errormessage", error);
                    return r;
                }
                return row;
            }
        }

        return null;
    }

    /**
     * To keep track of recent bookmarks during events.
     * The limit of 5 is set for the same.
     */
    public static LinkedList<String> recentSessions = new LinkedList<>();

    /**
     * Reads the comma-joined list written by saveRecentAgenda from the preferences of the current
     * event. It returns "" when the key was never written.
     */
    public static String getRecentAgenda() {
        SharedPreferences prefs = LoginManager.getEventPrefs(appContext, EventManager.getInstance().getEventId());
        if (prefs.contains("recentagenda")) return prefs.getString("recentagenda", null);
        return "";
    }

    /**
     * Inserts only those session-track links whose trackid and sessionid pair is not yet stored;
     * existing links are never updated or removed here. The id column is given the session id, so
     * a session with two tracks gets two rows with the same id value.
     */
    private void saveSessionTracks(JSONArray jSessionTracks) {
        int length = (jSessionTracks == null) ? 0 : jSessionTracks.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jSessionTracks.optJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", jo.optString("sessionid"));
                cv.put("sessionid", jo.optString("sessionid"));
                cv.put("trackid", jo.optString("trackid"));
                if (!rowExists(jo.optString("trackid"), jo.optString("sessionid"), "sessiontracks")) {
                    AppDatabase.insertRow("sessiontracks", cv);
                }
            } catch (Exception e) {
                AppConstants.Logger.error("My Agenda sessiontracks", "Error while updating or inserting sessiontracks table " + e.getMessage());
            }
        }
    }

    /**
     * Fetches meetings for the current event and saves them. It returns "complete" once a data
     * object is present and saveMeetings has run. Otherwise it returns the error text: "" for a
     * "200" reply without data, the server's error for a failed status, and null when no stream or
     * JSON arrived or when an exception was thrown earlier. Every exception is swallowed, so the
     * declared throws never happens from the code shown.
     */
    private String syncMeetings() throws Exception {
        String status1 = null, error = null;
        JSONObject jObj = null;
        try {
            List<NameValuePair> arrayList = new ArrayList<>();
            arrayList.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
            // Only the event id is sent, and the reply is requested without gzip, unlike the
            // request-driven fetchMeetings.
            InputStream is = ServerApi.openGzipStream("meeting/get", arrayList, false);
            if (is != null) {
                jObj = ServerUrls.parseJsonResponse(is);
            }
            if (jObj != null) {
                status1 = jObj.optString("status");
                error = jObj.optString("error");
                if (status1.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONObject jo = jObj.optJSONObject("data");
                        if (jo != null) {
                            JSONArray meetings = jo.optJSONArray("meetings");
                            saveMeetings(meetings);
                            return "complete";
                        }

                    } catch (Exception e) {
                        AppConstants.Logger.error(" MY AGENDA MEETING", "Error while parsing MY AGENDA MEETING  " + e.getMessage());
                    }

                } else {
                    AppConstants.Logger.error("MY AGENDA MEETING", "Error code MY AGENDA MEETING api status:" + status1 + "error: " + error);
                }
            }
        } catch (Exception ignored) {}
        return error;
    }

    /**
     * Joins the ids with commas and no trailing comma: [a, b, c] becomes "a,b,c", and an empty
     * list becomes "". commit writes synchronously, so the caller waits for the preference file to
     * be written.
     */
    public static void saveRecentAgenda(LinkedList<String> sessions) {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < sessions.size(); x++) {
            if (x < sessions.size() - 1) {
                sb.append(sessions.get(x));
                sb.append(",");
            } else {
                sb.append(sessions.get(x));
            }
        }
        SharedPreferences prefs = LoginManager.getEventPrefs(appContext, EventManager.getInstance().getEventId());
        prefs.edit().putString("recentagenda", sb.toString()).commit();
    }

    /**
     * Replaces the local agenda with the server's copy. It returns Boolean true after every table
     * has been saved, false when a reply stream came back but the JSON, the status or the data
     * object was missing or an exception occurred, and null only when no stream was opened.
     */
    private Object syncMyAgenda(AgendaRequestObject ro) {
        List<ParcelableNameValuePair> params = ro.getParams();
        ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>(params);

        InputStream is = ServerApi.openGzipStream("myagenda/get", params2, ro.isGzip());
        if (is != null) {
            JSONObject jObj = ServerUrls.parseJsonResponse(is);

            if (jObj != null) {
                String status = jObj.optString("status");
                String error = jObj.optString("error");

                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONObject jo = jObj.optJSONObject("data");

                        // deleteByColumn is called with a null column and value before the data
                        // check. A successful reply without a data object therefore still reaches
                        // this call and then returns false.
                        AppDatabase.deleteByColumn("myagenda", null, null);
                        if (jo != null) {
                            JSONArray jArray = jo.optJSONArray("myagenda");
                            // The saves run in sequence. Each helper catches errors per element
                            // and does not rethrow (saveSessions drops them silently), so one bad
                            // element does not stop the later tables from being saved.
                            saveMyAgenda(jArray);

                            JSONArray jSessions = jo.optJSONArray("sessions");
                            saveSessions(jSessions);

                            JSONArray jSessiongroups = jo.optJSONArray("sessiongroups");
                            saveSessionGroups(jSessiongroups);

                            JSONArray jTracks = jo.optJSONArray("tracks");
                            saveTracks(jTracks);

                            JSONArray jSessionTracks = jo.optJSONArray("sessiontracks");
                            saveSessionTracks(jSessionTracks);

                            JSONArray jLocations = jo.optJSONArray("locations");
                            saveLocations(jLocations);

                            JSONArray jSpeakers = jo.optJSONArray("speakers");
                            saveSpeakers(jSpeakers);

                            JSONArray jSpeakerSessions = jo.optJSONArray("speaker_sessions");
                            saveSpeakerSessions(jSpeakerSessions);
                            return true;
                        }
                    } catch (Exception e) {
                        AppConstants.Logger.error("My Agenda ", "Error while updating or inserting myagenda table " + e.getMessage());
                    }
                }
            }
            return false;
        }
        return null;
    }

    /**
     * Checks whether a link row already exists. For sessiontracks the first argument is matched as
     * trackid; for speaker_session it is matched as speakerid. Values are bound as ? parameters,
     * and the cursor is closed on both result paths.
     */
    private boolean rowExists(String trackid, String sessionid, String tableToIsert) {
        Cursor cursor = null;
        String query = "";
        String[] args = null;
        if (tableToIsert.equalsIgnoreCase("sessiontracks")) {
            query = "Select * from sessiontracks where trackid = ? and sessionid = ?";
            args = new String[]{trackid, sessionid};
        } else if (tableToIsert.equalsIgnoreCase("speaker_session")) {
            query = "Select * from speaker_session where speakerid = ? and sessionid = ?";
            args = new String[]{trackid, sessionid};
        }
        cursor = AppDatabase.getDatabase().rawQuery(query, args);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Upserts session groups by id. The JSON key order is stored in the order_value column.
     */
    private void saveSessionGroups(JSONArray jSessiongroups) {
        int length = (jSessiongroups == null) ? 0 : jSessiongroups.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jSessiongroups.optJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", jo.optString("id"));
                cv.put("eventid", jo.optString("eventid"));
                cv.put("name", jo.optString("name"));
                cv.put("order_value", jo.optString("order"));
                DataRow data = AppDatabase.getRowWhere("sessiongroups", "id", jo.optString("id"));
                if (data.has("id")) {
                    AppDatabase.updateRows("sessiongroups", cv, "id=?", new String[]{jo.optString("id")});
                } else {
                    AppDatabase.insertRow("sessiongroups", cv);
                }
            } catch (Exception e) {
                AppConstants.Logger.error("My Agenda sessiongroup", "Error while updating or inserting sessiongroups table " + e.getMessage());
            }
        }
    }

    /**
     * Hands each session object to JsonSyncParser2 under the sessions table name. Failures are
     * dropped without logging, and the loop continues with the next element.
     */
    private void saveSessions(JSONArray jSessions) {
        int length = jSessions == null ? 0 : jSessions.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jSessions.optJSONObject(i);
                JsonSyncParser2.parseNamedRecord("sessions", jo);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true when any stored session row has registrationrequired set to '1'. The query has
     * no event filter, so sessions of every event stored in the table count.
     */
    public static boolean hasRegistrationRequiredSessions() {
        Cursor cursor = null;
        cursor = AppDatabase.getDatabase().rawQuery("Select * from sessions where registrationrequired='1'", null);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds one persprog row for the logged-in attendee with origin api and no status or role.
     * saveMeetings uses it for meetings that list no participants, and it falls within the
     * api-origin rows that saveMeetings clears on its next run.
     */
    private void saveDefaultSessionProgram(JSONObject jSessionss) {
        ContentValues cv = new ContentValues();
        cv.put("sessionid", jSessionss.optString("id"));
        cv.put("eventid", jSessionss.optString("eventid"));
        cv.put("attendeeid", LoginManager.getAttendeeId(appContext));
        cv.put("origin", "api");
        AppDatabase.insertRow("persprog", cv);
    }

    /**
     * Upserts locations by id. Map id, x and y position and sort order are stored as the text that
     * optString returns.
     */
    private void saveLocations(JSONArray jLocations) {
        int length = (jLocations == null) ? 0 : jLocations.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jLocations.optJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", jo.optString("id"));
                cv.put("eventid", jo.optString("eventid"));
                cv.put("name", jo.optString("name"));
                cv.put("mapid", jo.optString("mapid"));
                cv.put("xpos", jo.optString("xpos"));
                cv.put("ypos", jo.optString("ypos"));
                cv.put("sortorder", jo.optString("sortorder"));
                DataRow data = AppDatabase.getRowWhere("locations", "id", jo.optString("id"));
                if (data.has("id")) {
                    AppDatabase.updateRows("locations", cv, "id=?", new String[]{jo.optString("id")});
                } else {
                    AppDatabase.insertRow("locations", cv);
                }
            } catch (Exception e) {
                AppConstants.Logger.error("My Agenda locations", "Error while updating or inserting locations table " + e.getMessage());
            }
        }
    }

    /**
     * Reformats a date string into the MMM-d-yyyy pattern.
     *
     * @param inputDate     the date text
     * @param inputFormater the pattern of inputDate
     * @return date
     */
    public static String formatDate(String inputDate, String inputFormater) {
        // Both patterns use the default locale, so the month abbreviation follows the device
        // language and the day has no leading zero. If parsing fails, the input is returned
        // unchanged instead of being reformatted.
        SimpleDateFormat formatter = new SimpleDateFormat(inputFormater);
        Date date = null;
        try {
            date = formatter.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return inputDate;
        }
        SimpleDateFormat newFormat = new SimpleDateFormat("MMM-d-yyyy");
        return newFormat.format(date);
    }

    /**
     * Keeps at most five distinct ids, oldest first. Below five, a new id is appended and a
     * duplicate is ignored. At five, a new id removes the oldest and is appended at index 4, the
     * end: [a,b,c,d,e] plus f gives [b,c,d,e,f]. A duplicate does not move to the end. The list is
     * saved on every call, even when nothing changed.
     */
    public static void addRecentAgenda(String recentAgenda) {
        if (recentSessions.size() < 5) {
            if (!recentSessions.contains(recentAgenda))
                recentSessions.add(recentAgenda);
        } else if (recentSessions.size() == 5) {
            if (!recentSessions.contains(recentAgenda)) {
                recentSessions.removeFirst();
                recentSessions.add(4, recentAgenda);

            }
        }
        saveRecentAgenda(recentSessions);
    }

    /**
     * Convert dp in Px
     *
     * @param dp the value to set
     * @return dpPixel
     */
    public static int dpToPx(int dp) {
        // Uses the system display density and truncates: 10 dp at density 2.625 gives 26.25, which
        // becomes 26 px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    /**
     * Returns the id bookmarks are stored under: the Android id when storelocally is "1",
     * otherwise the registrant id, falling back to the Android id.
     */
    public static String getUserId() {
        String str = "";
        // storelocally comes from the agendasettings row of the current event. A null row or a
        // null column counts as "0", meaning the registrant id is used when one is known.
        DataRow storelocally = AppDatabase.getRowWhere("agendasettings", "eventid", EventManager.getInstance().getEventId());
        if (storelocally != null) {
            str = storelocally.get("storelocally") == null ? "0" : storelocally.get("storelocally");
        } else {
            str = "0";
        }
        if (str != null) {
            if (str.equalsIgnoreCase("1")) {
                return androidId;
            } else if (str.equalsIgnoreCase("0")) {
                // With no registrant id, bookmarks fall back to the device id. Any storelocally
                // value other than "0" or "1" makes the method return "".
                if (LoginManager.getRegistrantId(appContext) == null) {
                    return androidId;
                }
                return LoginManager.getRegistrantId(appContext);
            }
        }
        return "";
    }

    /**
     * Adds left joins to metavalues (url, text and html types only), tagsv2, speakers as sp and
     * tracks as tr, so that a search clause can match against them; DISTINCT collapses the many
     * rows these joins produce per session. Unlike buildSessionsQuery there is no parentid filter.
     * The text ends in "AND ", so the caller must append a condition such as sessionSearchClause,
     * or the SQL is incomplete.
     */
    public static String buildSessionsSearchQuery() {
        return "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n" +
                " sessions.endtime, sessions.date, \n" +
                " premium.tableId AS premium,premium.extraline as extraline,locations.name AS locationname, \n " +


                "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames,\n"
                + "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor, NULL as \"meetingstatus\",date(startdate),case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda\n" +
                " FROM sessions  \n" +
                " LEFT OUTER JOIN metavalues ON metavalues.parentId == sessions.id AND metavalues.parentType == 'session' AND (metavalues.type=='url'OR metavalues.type=='text'OR metavalues.type=='html')\n " +
                " LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' \n " +
                " LEFT OUTER  JOIN speaker_session ON sessions.id=speaker_session.sessionid \n " +
                " LEFT OUTER JOIN speakers sp ON sp.id == speaker_session.speakerid\n" +
                " LEFT OUTER  JOIN myagenda ON sessions.id=myagenda.sessionid \n" +
                " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" +
                " LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN tracks tr ON tr.id == sessiontracks.trackid\n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n" +
                " LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid==" + DatabaseUtils.sqlEscapeString(String.valueOf(getEventId())) + "\n " +
                " AND sessions.meeting = 0 AND ";
    }

    /**
     * Each LIKE pattern holds the literal token word between % wildcards. The clause refers to the
     * aliases sp and tr, so it only works after the joins of buildSessionsSearchQuery and after
     * its trailing AND.
     */
    public static String sessionSearchClause = "(sessions.name LIKE '%word%' OR  sessions.description LIKE '%word%' OR sp.firstname LIKE '%word%' OR sp.name LIKE '%word%' OR tr.name LIKE '%word%' OR locations.name LIKE '%word%' OR sessiongroups.name LIKE '%word%'OR tagsv2.tag LIKE '%word%' OR metavalues.value LIKE '%word%') ";

    /**
     * Starts with AND, so it is meant to follow the where condition that ends buildMeetingsQuery,
     * which targets the meetings table.
     */
    public static String meetingSearchClause = "AND (meetings.name LIKE '%word%' OR meetings.description LIKE '%word%' OR meetings.location LIKE '%word%')";

    /**
     * A null array returns before anything is deleted, so stored rows stay. Otherwise persprog
     * rows are cleared and then rebuilt: each meeting is parsed into both the sessions and
     * meetings tables, and each participant gets one api-origin persprog row. getJSONObject throws
     * on a non-object element, and the single outer catch then ends the whole loop after the
     * delete, so later meetings are not saved.
     */
    private void saveMeetings(JSONArray jSessionss) {

        try {
            if (jSessionss == null) {
                return;
            }
            // The column text also carries origin == 'api' AND, so that together with the event id
            // this call targets only the api-origin rows of the current event.
            AppDatabase.deleteByColumn("persprog", "origin == 'api' AND eventid", getEventId());
            int length = jSessionss.length();
            for (int i = 0; i < length; i++) {
                JSONObject jo = jSessionss.getJSONObject(i);
                JsonSyncParser2.parseNamedRecord("sessions", jo);
                JsonSyncParser2.parseNamedRecord("meetings", jo);
                if (jo.has("participants")) {
                    JSONArray jSessiontracks = jo.optJSONArray("participants");
                    if (jSessiontracks != null && jSessiontracks.length() > 0) {
                        int length2 = jSessiontracks.length();
                        for (int j = 0; j < length2; j++) {
                            JSONObject jo2 = jSessiontracks.optJSONObject(j);
                            ContentValues cv = new ContentValues();
                            cv.put("sessionid", jo.optString("id"));
                            cv.put("eventid", jo.optString("eventid"));
                            cv.put("origin", "api");
                            // Each participant row takes attendeeid, mandatory, meetingstatus and
                            // meetingrole from the participant object, and the meeting's id and
                            // eventid from the outer object.
                            cv.put("attendeeid", jo2.optString("attendeeid"));
                            cv.put("mandatory", jo2.optString("mandatory"));
                            cv.put("meetingstatus", jo2.optString("meetingstatus"));
                            cv.put("meetingrole", jo2.optString("meetingrole"));
                            AppDatabase.insertRow("persprog", cv);
                            if (jo2.has("attendee")) {
                                // A nested attendee object is passed to JsonSyncParser2 along with
                                // its true flag.
                                JsonSyncParser2.parseAttendee(jo2.optJSONObject("attendee"), true);
                            }
                        }
                    } else {
                        // A missing or empty participants array falls back to one default row for
                        // the logged-in attendee.
                        saveDefaultSessionProgram(jo);
                    }
                } else {
                    saveDefaultSessionProgram(jo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the caller's SQL as given. A failing query is logged and yields an empty list, not an
     * exception. Each row becomes a DataRow, and a blank date is filled from startdate when that
     * column exists: text parsed with "yyyy-MM-dd hh:mm:ss" is stored as "dd/MM/yyyy". If
     * startdate does not parse, date stays blank.
     */
    private Object querySessions(AgendaRequestObject ro) {
        Cursor cursor = null;
        List<DataRow> list = new ArrayList<DataRow>();
        try {
            cursor = AppDatabase.getDatabase().rawQuery(ro.getQuery(), null);
        } catch (Exception e) {
            e.printStackTrace();
            AppConstants.Logger.error("App Crash Due to wrong Query:-- ", ro.getQuery());
        }
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow dr = new DataRow(cursor);
                    String startTime = dr.get("starttime");
                    String endTime = dr.get("endtime");
                    String date = dr.get("date");
                    if (StringUtil.isBlankOrNull(date)) {
                        if (dr.has("startdate")) {
                            String formatedDate = "";
                            String sinputDate = dr.get("startdate");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            Date inputDate = null;
                            try {
                                inputDate = formatter.parse(sinputDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (inputDate != null) {
                                formatter = new SimpleDateFormat("dd/MM/yyyy");
                                formatedDate = formatter.format(inputDate);
                                dr.values.put("date", formatedDate);
                            }
                        }
                    }
                    list.add(dr);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only when the query produced one; a failed rawQuery leaves no
            // cursor to close.
            cursor.close();

        }
        return list;
    }

    /**
     * The inner join on myagenda keeps only bookmarked sessions, and registrantid must equal
     * getUserId, so bookmarks stored under the device id and under the registrant id are listed
     * separately; ismyagenda is therefore always 1. The named extra columns, from groupname
     * through ismyagenda, appear in the same order as in buildMeetingsQuery.
     */
    public static String buildMyAgendaQuery() {
        return "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n " +
                "sessions.endtime, sessions.date, \n premium.tableId AS premium,premium.extraline,locations.name AS locationname, \n " +


                "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames,\n"
                + "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor, NULL as \"meetingstatus\",date(startdate) AS stdate,case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda\n" +
                " FROM sessions  \n" +

                "  JOIN myagenda ON sessions.id=myagenda.sessionid \n " +
                "LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n " +
                "LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n " +
                "LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid=" + DatabaseUtils.sqlEscapeString(String.valueOf(getEventId())) +

                " AND myagenda.registrantid=" + DatabaseUtils.sqlEscapeString(String.valueOf(getUserId())) + "\n" +
                " AND  sessions.meeting = 0 ";
    }

    /**
     * Inserts speaker-session pairs that are not already stored; existing pairs are left
     * unchanged.
     */
    private void saveSpeakerSessions(JSONArray jSpeakerSessions) {
        int length = (jSpeakerSessions == null) ? 0 : jSpeakerSessions.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jSpeakerSessions.optJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("speakerid", jo.optString("speakerid"));
                cv.put("sessionid", jo.optString("sessionid"));
                if (!rowExists(jo.optString("speakerid"), jo.optString("sessionid"), "speaker_session")) {
                    AppDatabase.insertRow("speaker_session", cv);
                }
            } catch (Exception e) {
                AppConstants.Logger.error("My Agenda speaker_session", "Error while updating or inserting speaker_session table " + e.getMessage());
            }
        }
    }

    /**
     * Fetches meetings with the request's own params and gzip flag. The return type depends on the
     * outcome: an empty DataRow once status is "200", even when data is missing or saving failed;
     * the error String on an API failure; and null when no stream or JSON came back.
     */
    private Object fetchMeetings(AgendaRequestObject ro) {
        List<ParcelableNameValuePair> params = ro.getParams();
        ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>(params);

        params = ro.getParams();

        InputStream is = ServerApi.openGzipStream("meeting/get", params2, ro.isGzip());
        if (is != null) {
            JSONObject jObj = ServerUrls.parseJsonResponse(is);
            if (jObj != null) {

                String status = jObj.optString("status");
                String error = jObj.optString("error");

                DataRow row = new DataRow();
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONObject jo = jObj.optJSONObject("data");
                        if (jo != null) {
                            JSONArray jSessionss = jo.optJSONArray("meetings");
                            saveMeetings(jSessionss);
                        }
                    } catch (Exception e) {
                        AppConstants.Logger.error(" MY AGENDA MEETING", "Error while parsing MY AGENDA MEETING  " + e.getMessage());
                    }
                    return row;
                } else {
                    AppConstants.Logger.error("MY AGENDA MEETING", "Error code MY AGENDA MEETING api status:" + status + "error: " + error);
                    return error;
                }

            }
        }
        return null;
    }

    /**
     * Upserts tracks by id. color and sortorder are read by the trackscolor subqueries, which
     * order by sortorder+0, a numeric cast of the stored text.
     */
    private void saveTracks(JSONArray jTracks) {
        int length = (jTracks == null) ? 0 : jTracks.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jTracks.optJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", jo.optString("id"));
                cv.put("eventid", jo.optString("eventid"));
                cv.put("name", jo.optString("name"));
                cv.put("color", jo.optString("color"));
                cv.put("sortorder", jo.optString("sortorder"));
                DataRow data = AppDatabase.getRowWhere("tracks", "id", jo.optString("id"));
                if (data.has("id")) {
                    AppDatabase.updateRows("tracks", cv, "id=?", new String[]{jo.optString("id")});
                } else {
                    AppDatabase.insertRow("tracks", cv);
                }
            } catch (Exception e) {
                AppConstants.Logger.error("My Agenda tracks", "Error while updating or inserting tracks table " + e.getMessage());
            }
        }
    }

    /**
     * Runs the caller's SQL and returns every row as a DataRow with no post-processing. A bad
     * query is logged and yields an empty list.
     */
    private Object queryRaw(AgendaRequestObject ro) {
        Cursor cursor = null;
        List<DataRow> list = new ArrayList<DataRow>();
        try {
            cursor = AppDatabase.getDatabase().rawQuery(ro.getQuery(), null);
        } catch (Exception e) {
            e.printStackTrace();
            AppConstants.Logger.error("App Crash Due to wrong Query:-- ", ro.getQuery());
        }

        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow dr = new DataRow(cursor);
                    list.add(dr);
                } while (cursor.moveToNext());
            }
            cursor.close();

        }
        return list;
    }

    public static String buildMeetingsQuery() {
        // Lists meetings of the current event for which the logged-in attendee has a persprog row
        // whose meetingstatus ends in "onfirmed"; SQLite LIKE ignores ASCII case, so "Confirmed"
        // and "confirmed" both match. NULL placeholder columns match the extra column names of the
        // session queries. String.valueOf turns a null attendee id into the text "null" before it
        // is escaped.
        return " Select NULL AS \"groupname\", NULL AS \"groupid\", meetings.*, meetings.starttime, meetings.endtime, meetings.date, NULL AS premium, NULL AS extraline,NULL AS locationname, NULL AS speakernames, NULL as trackscolor, meetings.meetingstatus, date(meetings.startdate) AS stdate, NULL AS ismyagenda from meetings JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid ==" + DatabaseUtils.sqlEscapeString(String.valueOf(LoginManager.getAttendeeId(appContext))) + " where meetings.eventid==" + DatabaseUtils.sqlEscapeString(String.valueOf(getEventId()));
    }

    /**
     * Asks the server to add a bookmark. It returns a DataRow with ismyagenda "1" on success, a
     * DataRow with ismyagenda "0", errormessage and message on an API error, or null when no
     * stream or no JSON came back.
     */
    private Object addToAgenda(AgendaRequestObject ro) {
        List<ParcelableNameValuePair> params = ro.getParams();
        List<NameValuePair> params2 = new ArrayList<NameValuePair>(params);

        InputStream is = ServerApi.openGzipStream("myagenda/add", params2, ro.isGzip());

        String sessionId = "";
        // The session id is taken from the request params so it is known even if the reply has no
        // data. On success it is replaced by the reply's value.
        for (NameValuePair p : params2) {
            if (p.getName().equalsIgnoreCase("sessionid")) {
                sessionId = p.getValue();
                break;
            }
        }
        if (is != null) {
            String error;
            JSONObject jObj = ServerUrls.parseJsonResponse(is);
            if (jObj != null) {
                String status = jObj.optString("status");
                error = jObj.optString("error");

                DataRow row = new DataRow();
                ContentValues cv = new ContentValues();
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONObject jo = jObj.optJSONObject("data");
                        if (jo != null) {
                            String iD = jo.optString("id");
                            String registrantId = jo.optString("registrantid");
                            // When data is present, its sessionid overrides the request value; if
                            // that key is missing, sessionId becomes "" and the local upsert below
                            // uses "".
                            sessionId = jo.optString("sessionid");
                            row.values.put("id", sessionId);
                            row.values.put("ismyagenda", "1");
                            cv.put("id", iD);
                            cv.put("sessionid", sessionId);
                            cv.put("registrantid", registrantId);
                        }
                    } catch (Exception e) {
                        AppConstants.Logger.error("ADD AGENDA", "Error while parsing MY AGENDA ADD  " + e.getMessage());
                    }
                    try {
                        // The myagenda row is upserted by sessionid rather than by id, so one
                        // local row per session holds the server's latest id and registrantid.
                        DataRow data = AppDatabase.getRowWhere("myagenda", "sessionid", sessionId);
                        if (data.has("id")) {
                            AppDatabase.updateRows("myagenda", cv, "sessionid=?", new String[]{sessionId});
                        } else {
                            AppDatabase.insertRow("myagenda", cv);
                        }
                    } catch (Exception e) {
                        AppConstants.Logger.error("ADD AGENDA", "Error while updating db MY AGENDA ADD " + e.getMessage());
                    }
                    // The analytics action is sent after the local write even if that write
                    // failed.
                    AnalyticsTracker.INSTANCE.trackAction("addpersprog", "session", sessionId);
                    return row;
                } else {
                    AppConstants.Logger.error("ADD AGENDA", "Error code ADD AGENDA api status:" + status + "error: " + error);
                    String message = "";
                    message = jObj.optString("message");
                    row = new DataRow();
                    row.values.put("id", sessionId);
                    row.values.put("ismyagenda", "0");
                    row.values.put("errormessage", error);
                    row.values.put("message", message);
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Refreshes sessions.isfull for each item in the reply's data array, with the id escaped as a
     * SQL literal. It always returns null, so the result is seen only in the database. getString
     * throws on a missing key, which stops the remaining items; the error is printed and not
     * rethrown.
     */
    private Object checkSessionAvailability(AgendaRequestObject ro) {
        List<ParcelableNameValuePair> params = ro.getParams();
        ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>(params);
        InputStream is = ServerApi.openGzipStream("myprogram/sessionAvailability", params2, ro.isGzip());
        if (is != null) {
            JSONObject jObj = ServerUrls.parseJsonResponse(is);
            if (jObj != null) {
                String status = jObj.optString("status");
                String error = jObj.optString("error");
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONArray jArray = jObj.optJSONArray("data");
                        if (jArray != null) {
                            for (int index = 0; index < jArray.length(); index++) {
                                JSONObject statusObject = jArray.getJSONObject(index);
                                ContentValues cv = new ContentValues();
                                cv.put("isfull", statusObject.getString("isfull"));
                                AppDatabase.updateWhere("sessions", cv, "id = " + DatabaseUtils.sqlEscapeString(statusObject.getString("id")));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return null;
    }

    private void saveMyAgenda(JSONArray jArray) {
        int length = (jArray == null) ? 0 : jArray.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = jArray.optJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", jo.optString("id"));
                cv.put("sessionid", jo.optString("sessionid"));
                cv.put("registrantid", jo.optString("registrantid"));
                DataRow data = AppDatabase.getRowWhere("myagenda", "id", jo.optString("id"));
                if (data.has("id")) {
                    AppDatabase.updateRows("myagenda", cv, "id=?", new String[]{jo.optString("id")});
                } else {
                    AppDatabase.insertRow("myagenda", cv);
                }
            } catch (Exception e) {
                AppConstants.Logger.error("My Agenda ", "Error while updating or inserting myagenda table " + e.getMessage());
            }
        }

    }

    @Override
    public Object handleRequest(AsyncInputOperations async) {
        // The payload is cast without a check, so every request code routed here must carry an
        // AgendaRequestObject.
        AgendaRequestObject ro = (AgendaRequestObject) async.getPayload();
        // Dispatch on the request code
        switch (async.getPriority()) {
            // Codes that share a case share a handler. The return type differs by handler: a list
            // of DataRow, a DataRow, a Boolean, a String or null, so callers must know what each
            // code returns. Unlisted codes return null.
            case 100019:
            case 100026:
            case 100030:
            case 100031:
                return querySessions(ro);
            case 100020:
                return addToAgenda(ro);
            case 100021:
                return removeFromAgenda(ro);
            case 100024:
            case 100025:
            case 100034:
                // When AppConfig reports that sync should be skipped, false is returned, the same
                // value as a failed sync.
                if (AppConfig.getInstance().shouldSkipSync()) {
                    return false;
                }
                return syncMyAgenda(ro);
            case 100027:
                return fetchMeetings(ro);
            case 100028:
            case 100029:
                return queryRaw(ro);
            case 100032:
                return checkSessionAvailability(ro);

        }
        return null;
    }

    public Single<String> asTask(Context context) {
        // syncMeetings runs only when the Single is subscribed, on whatever scheduler the
        // subscriber chooses. fromCallable signals an error when the callable returns null, which
        // happens whenever syncMeetings returns null.
        return Single.fromCallable(() -> {
            return syncMeetings();
        });
    }

    public void startMeetingSync(Context context) {
        // The thread starts only when NetworkState reports a connection. Otherwise nothing runs
        // and nothing is reported back.
        if (NetworkState.isNetworkConnected())
            new MeetingSyncThread(context).start();
    }

    /**
     * Inner class, so run calls the enclosing instance's saveMeetings. Its fetch is the same as
     * syncMeetings, but status, error and the parsed reply stay in fields instead of being
     * returned.
     */
    public class MeetingSyncThread extends Thread {
        JSONObject jObj = null;
        String status = null, error = null;

        public MeetingSyncThread(Context applicationContext) {
        }

        @Override
        public void run() {
            super.run();
            try {
                List<NameValuePair> arrayList = new ArrayList<>();
                arrayList.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                InputStream is = ServerApi.openGzipStream("meeting/get", arrayList, false);
                if (is != null) {
                    jObj = ServerUrls.parseJsonResponse(is);
                }
                // A missing reply leaves jObj null and the thread ends with no log entry. Any
                // exception outside the inner try is swallowed.
                if (jObj != null) {
                    status = jObj.optString("status");
                    error = jObj.optString("error");
                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        try {
                            JSONObject jo = jObj.optJSONObject("data");
                            if (jo != null) {
                                JSONArray meetings = jo.optJSONArray("meetings");
                                saveMeetings(meetings);
                            }
                        } catch (Exception e) {
                            AppConstants.Logger.error(" MY AGENDA MEETING", "Error while parsing MY AGENDA MEETING  " + e.getMessage());
                        }

                    } else {
                        AppConstants.Logger.error("MY AGENDA MEETING", "Error code MY AGENDA MEETING api status:" + status + "error: " + error);
                    }

                }
            } catch (Exception ignored) {}

        }
    }

}
