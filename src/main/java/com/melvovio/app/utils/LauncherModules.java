/*
 * Maps launcher module names to numeric module type ids and answers questions about an event's
 * rows in the launchers table: whether a type exists, and its launcher id or title. Most lookups
 * pass the event filter as text inside the column argument of AppDatabase queries, with the type
 * id or launcher id as the value. Sessions have two possible type ids: "107" when the current
 * event has that launcher and "10" otherwise. The name-based methods re-resolve this before each
 * lookup by rewriting the shared moduleTypeIds map. Several methods read the current event from
 * EventManager, so it must be set first.
 */
package com.melvovio.app.utils;

import app.database.AppDatabase;
import java.util.HashMap;

public class LauncherModules {
    public static String NEWS = "news";
    public static String MEETING_REQUEST = "meetingrequest";
    public static String BRAVANO = "bravano";
    public static String SPONSORS = "sponsors";
    public static String SPEAKERS = "speakers";
    public static String CATALOG = "catalog";
    public static String NOTES = "notes";
    public static String CHECKIN = "checkin";
    public static String MY_PROFILE = "myprofile";
    public static String ATTENDEES = "attendees";
    public static String SESSIONS = "sessions";
    public static String PLACES = "places";

    // Maps the launcher module names to their module type IDs
    public static HashMap<String, String> moduleTypeIds = new HashMap<String, String>() {{
        put(NEWS, "1");
        put(BRAVANO, "2");
        put(ATTENDEES, "14");
        put(CATALOG, "15");
        put(SPONSORS, "19");
        put(NOTES, "35");
        put(SPEAKERS, "40");
        put(PLACES, "54");
        put(MY_PROFILE, "90");
        put(CHECKIN, "93");
        put(MEETING_REQUEST, "95");
        // The sessions entry is chosen once, when the class is first initialized, using the event
        // that is current at that moment; putSessionsTypeId later overwrites it.
        if (hasLauncher("107")) {
            put(SESSIONS, "107");
        } else {
            put(SESSIONS, "10");
        }
    }};

    /**
     * Keyed by singular type names. "session" is put twice and the later "107" wins, so
     * getLauncherId handles the "10" case itself.
     */
    private static HashMap<String, String> typeNameIds = new HashMap<String, String>() {{
        put("newsitem", "1");
        put("exhibitor", "2");
        put("session", "10");
        put("attendees", "14");
        put("catalog", "15");
        put("sponsor", "19");
        put("event", "21");
        put("speaker", "40");
        put("place", "54");
        put("session", "107");
    }};


    public static DataRow loadLauncher(String moduleTypeID, String eventId)
    {
        // Returns the launcher row that matches both this event and this type id.
        return AppDatabase.getRowWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", moduleTypeID);
    }

    /**
     * Check if the current event has a specific launcher module
     *
     * @param moduleTypeId The module type ID
     * @return true if the module type exists, false otherwise
     */
    public static boolean hasLauncher(String moduleTypeId) {
        // Takes raw type ids such as "107", not module names.
        return hasLauncherModule(moduleTypeId, EventManager.getInstance().getEventId());
    }

    @Deprecated
    public static boolean hasLauncherOfType(String moduleTypeId) {
        // Takes a module name key such as "sessions", not a raw id, because hasLauncherForEvent
        // maps it through moduleTypeIds.
        return hasLauncherForEvent(moduleTypeId, EventManager.getInstance().getEventId());
    }

    public static boolean isOfflineAttendeesEnabled(String eventId) {
        DataRow tempRow = AppDatabase.getRowWhere("attendeessettings", "eventid", eventId);

        // A row without the key gives false, a value of "1" also gives false, and any other value
        // gives true.
        if (!tempRow.hasKey("offlineattendees"))
            return false;
        else
            return !tempRow.getOrDefault("offlineattendees", "1").equals("1");
    }

    @Deprecated
    public static String getLauncherId(String moduleName, String eventId) {
        // For "session", an event without a "107" launcher gives "10"; with one, the lookup falls
        // through to typeNameIds, which yields "107". An unknown name gives a null type id.
        String typeId = "session".equals(moduleName) && !hasLauncherModule("107", eventId) ? "10" : typeNameIds.get(moduleName);
        DataRow row = AppDatabase.getRowWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", typeId);
        // A row without an id yields "".
        return row.getOrDefault("id", "");
    }

    /**
     * Get the title of a launcher based on a module type id for this event
     *
     * @param typeName The launcher module type id
     * @param eventID The event id
     * @return The title
     */
    public static String getLauncherTitle(String typeName, String eventID) {
        DataRow row = AppDatabase.getRowWhere("launchers", "eventid == '" + eventID + "' AND moduletypeid", typeName);
        return row.getOrDefault("title", "");
    }

    private static boolean hasLauncherModule(String typeName, String eventId) {
        // True when at least one launcher row matches both the event and the type.
        int count = AppDatabase.countWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", typeName);
        return count > 0;
    }

    public static String getAttendeesUrl() {
        return DeepLinkRouter.appendShortSuffix(AppInfo.getAppId() + "");
    }

    public static String getLauncherTitleById(String launcherId, String eventId) {
        DataRow row = AppDatabase.getRowWhere("launchers", "eventid == '" + eventId + "' AND id", launcherId);
        return row.getOrDefault("title", "");
    }

    @Deprecated
    public static String getLauncherTitleByTypeName(String name, String eventId) {
        // The name is mapped through moduleTypeIds after the sessions entry is refreshed; for
        // example, "news" becomes "1".
        return getLauncherTitle(putSessionsTypeId(moduleTypeIds).get(name), eventId);
    }

    public static boolean hasNotesLauncher(String moduleTypeId) {
        // Needs a notes launcher ("35") on the current event and at least one note whose
        // launcherid equals the id of the launcher with the given type.
        return hasLauncher("35") && AppDatabase.countWhere("notes", "launcherid", getLauncherIdOfType(moduleTypeId, EventManager.getInstance().getEventId())) != 0;
    }

    @Deprecated
    public static boolean hasLauncherForEvent(String typeName, String eventId) {
        return AppDatabase.countWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", putSessionsTypeId(moduleTypeIds).get(typeName)) > 0;
    }

    public static boolean isSpecialModuleType(String moduleTypeId) {
        // Six raw type ids count as special; any other value, null included, gives false.
        return "101".equals(moduleTypeId) ||
                "93".equals(moduleTypeId) ||
                "35".equals(moduleTypeId) ||
                "100".equals(moduleTypeId) ||
                "92".equals(moduleTypeId) ||
                "91".equals(moduleTypeId);
    }

    /**
     * Changes and returns the passed map itself. The key "sessions" equals SESSIONS, so passing
     * moduleTypeIds replaces its entry in place.
     */
    public static HashMap<String, String> putSessionsTypeId(HashMap map) {
        if (hasLauncher("107")) {
            map.put("sessions", "107");
        } else {
            map.put("sessions", "10");
        }
        return map;
    }

    @Deprecated
    public static String getLauncherIdByTypeName(String typeName, String eventID) {
        DataRow row = AppDatabase.getRowWhere("launchers", "eventid == '" + eventID + "' AND moduletypeid", putSessionsTypeId(moduleTypeIds).get(typeName));
        return row.getOrDefault("id", "");
    }

    public static String getLauncherIdOfType(String typeName, String eventID) {
        DataRow row = AppDatabase.getRowWhere("launchers", "eventid == '" + eventID + "' AND moduletypeid", typeName);
        return row.getOrDefault("id", "");
    }

    public static String getCatalogUrl() {
        return DeepLinkRouter.appendLongSuffix(AppInfo.getAppKey() + "");
    }

    public static boolean isSocialShareEnabled(String launcherType, String eventId) {
        // Blank or null arguments return false before any query runs.
        if (StringUtil.isBlankOrNull(launcherType) || StringUtil.isBlankOrNull(eventId))
            return false;

        boolean enabled = false;

        DataRow dataRow = AppDatabase.getFirstMatch("launchers", "moduletypeid =? AND eventid =?", new String[]{launcherType, eventId});

        if (dataRow != null && dataRow.hasKey("id")) {
            // Sharing counts as enabled only when the launcher row has an id and at least one
            // socialshare row links that id to the event.
            if (AppDatabase.countRows("socialshare", "eventid =? AND launcherid =?", new String[]{eventId, dataRow.get("id")}) > 0)
                enabled = true;
        }

        return enabled;
    }
}
