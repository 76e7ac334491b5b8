/*
 * Reads one event's agenda configuration from its "agendasettings" row and answers agenda
 * questions for the current event by querying the app database. forEvent asks ObjectCache.get for
 * the instance keyed by the event id, passing a factory that loads that event's row, and
 * getCurrentSettings does the same for the current event. The flag getters turn "1" and "0"
 * strings into booleans and fall back to false. The two session lookups add date and time
 * conditions to the query from AgendaManager.buildMyAgendaQuery.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.database.Cursor;

import cache.ObjectCache;
import app.database.AppDatabase;
import inbox.LoginManager;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;

import java.util.ArrayList;
import java.util.List;

public class AgendaSettings extends ObjectCache {

    /**
     * Field initializers run on every construction, so a new instance first holds the current
     * event's row; the factory in forEvent then replaces it with the row for the requested event.
     */
    public DataRow settings = AppDatabase.getRowWhere("agendasettings", "eventid", EventManager.getInstance().getEventId());

    public static AgendaSettings forEvent(String eventId) {
        // The factory builds a fresh instance and loads the settings row whose eventid equals the
        // requested id.
        return (AgendaSettings) get(eventId, new AgendaSettings.Factory() {

            @Override
            public AgendaSettings create() {
                AgendaSettings agendaSettings = new AgendaSettings();
                agendaSettings.settings = AppDatabase.getRowWhere("agendasettings", "eventid", eventId);
                return agendaSettings;
            }
        });
    }


    /**
     * True only when the current event has at least one launcher with module type "95" and its
     * settings do not store the agenda locally. For example, a launcher plus storelocally "0"
     * gives true, while no launcher gives false without loading any settings.
     */
    public static boolean hasRemoteOnlyLauncher() {
        // Looks for a launcher of module type 95 in the current event
        final String query = "SELECT 1 FROM launchers WHERE eventid == ? AND moduletypeid == ?";
        boolean hasProgram = false;
        Cursor launcherCursor = AppDatabase.getDatabase().rawQuery(query,
                new String[]{String.valueOf(EventManager.getInstance().getEventId()), "95"});
        if (launcherCursor != null) {
            // moveToFirst is true when the query returned at least one row, and the cursor is
            // closed before the settings lookup.
            hasProgram = launcherCursor.moveToFirst();
            launcherCursor.close();
        }

        if(hasProgram) {
            return !forEvent(EventManager.getInstance().getEventId()).isStoreLocally();
        }else {
            return false;
        }

    }
    /**
     * The LIKE pattern accepts any meeting status that ends in "onfirmed", whatever comes before
     * it, for the logged-in attendee in the current event.
     */
    public static boolean hasConfirmedSessions(Context context) {
        String query = "SELECT  * FROM meetings " +
                " JOIN persprog ON persprog.sessionid == meetings.id " +
                " AND persprog.meetingstatus LIKE '%onfirmed'" +
                " AND persprog.attendeeid == ?" +
                " where meetings.eventid == ?";

        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{
                String.valueOf(LoginManager.getAttendeeId(context)),
                String.valueOf(EventManager.getInstance().getEventId())});

        boolean hasConfirmed = false;
        if (cursor != null) {
            hasConfirmed = cursor.moveToFirst();
            cursor.close();
        }

        return hasConfirmed;
    }

    public static AgendaSettings getCurrentSettings() {
        return forEvent(EventManager.getInstance().getEventId());
    }

    /**
     * The base query must end inside a WHERE clause so that the appended " AND" conditions are
     * valid. The values must equal the stored text exactly, and a null argument is bound as the
     * text "null" through String.valueOf rather than as SQL NULL.
     */
    public boolean hasSessionAt(String date, String startTime, String endTime) {



        String baseQuery = AgendaManager.buildMyAgendaQuery();

        String query = baseQuery + " AND " + "sessions.date" + "== ?"
                + " AND " + "sessions.starttime" + "== ?"
                + " AND " + "sessions.endtime" + "== ?";

        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{
                String.valueOf(date), String.valueOf(startTime), String.valueOf(endTime)});

        if (cursor != null) {
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }

            cursor.close();
        }

        return false;
    }

    /**
     * "1" gives true, and "0", null, a missing row or any other text all give false.
     */
    public boolean isStoreLocally() {

        String store = settings != null ? settings.getString("storelocally") : null;

        if (store != null) {

            if (store.equalsIgnoreCase("1")) {
                return true;
            } else if (store.equalsIgnoreCase("0")) {

                return false;
            }
        }

        return false;


    }

    /**
     * Uses the same filter as hasSessionAt but collects every matching row in cursor order, and
     * returns an empty list, never null, when nothing matches or the cursor is null.
     */
    public List<DataRow> getSessionsAt(String date, String startTime, String endTime) {
        String baseQuery = AgendaManager.buildMyAgendaQuery();

        String query = baseQuery + " AND " + "sessions.date" + "== ?"
                + " AND " + "sessions.starttime" + "== ?"
                + " AND " + "sessions.endtime" + "== ?";

        Cursor cursor = AppDatabase.getDatabase().rawQuery(query, new String[]{
                String.valueOf(date), String.valueOf(startTime), String.valueOf(endTime)});

        List<DataRow> sessions = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    // DataRow is built from the cursor's current row, and the do-while after the
                    // first moveToNext makes sure the first row is included.
                    sessions.add(new DataRow(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return sessions;
    }

    public boolean isSessionRegistrationEnabled() {

        // Reads the events table for the current event rather than this instance's settings row,
        // and the row must not be null because it is used without a check. A missing column falls
        // back to "0", which gives false.
        DataRow row = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId());
        String enabled = row.getStringOrDefault("sessionregistrationenabled", "0");
        return enabled.equalsIgnoreCase("1");
    }

    /**
     * The stored column is the negated flag: notallowparallelsessions "1" gives false and "0"
     * gives true. Null settings, a missing value or any other text also give false.
     */
    public boolean allowParallelSessions() {
        String allow = settings != null ? settings.getString("notallowparallelsessions") : null;
        if (allow != null) {

            if (allow.equalsIgnoreCase("1")) {

                return false;

            } else if (allow.equalsIgnoreCase("0")) {

                return true;

            }
        }

        return false;
    }

    /**
     * Matches the initialfilteroption value ignoring case, so "agenda_filter_bytrack" gives Track.
     * An unknown value, a null option or null settings all give Alpha.
     */
    public AgendaFragment2.FilterType getInitialFilterType() {
        if (settings != null) {
            String filterOption = settings.getString("initialfilteroption");

            if (filterOption != null) {
                if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYDATE")) {

                    return AgendaFragment2.FilterType.Day;

                } else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYALPHA")) {
                    return AgendaFragment2.FilterType.Alpha;
                } else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYLOCATION")) {
                    return AgendaFragment2.FilterType.Location;
                } else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_TIMELINE")) {
                    return AgendaFragment2.FilterType.TimeLine;
                } else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYTOPIC")) {
                    return AgendaFragment2.FilterType.Topic;
                } else if (filterOption.equalsIgnoreCase("AGENDA_FILTER_BYTRACK")) {
                    return AgendaFragment2.FilterType.Track;
                } else {
                    return AgendaFragment2.FilterType.Alpha;
                }
            }

        }
        return AgendaFragment2.FilterType.Alpha;
    }

    public String getDisplayType() {
        if (settings != null) {
            // "both" is the default passed to getStringOrDefault and is also returned when there
            // is no settings row.
            return settings.getStringOrDefault("displaytype", "both");
        } else {
            return "both";
        }

    }

    public boolean isMyAgendaReadOnly() {




        // Uses the same "1"/"0" reading as isStoreLocally, so anything other than "1" means
        // editable.
        String readOnly = settings != null ? settings.getString("myagendareadonly") : null;

        if (readOnly != null) {

            if (readOnly.equalsIgnoreCase("1")) {
                return true;
            } else if (readOnly.equalsIgnoreCase("0")) {

                return false;
            }
        }

        return false;
    }
}
