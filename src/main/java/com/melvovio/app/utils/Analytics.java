/*
 * Tracks screens and events through AnalyticsTracker.instance, and loads the current event's
 * banner ads from the local "ad" table for an AdFragment. Screen names follow "module/type[/id]":
 * buildScreenName and buildParams produce them, and trackScreen splits them back into module, type
 * and id before forwarding. The properties map is shared static state that setProperty fills and
 * trackScreen only prints in its log line.
 */
package com.melvovio.app.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ads.AdFragment;
import app.database.AppDatabase;

/**
 * Screen and event tracking on top of AnalyticsTracker. Screens are named
 * "moduleTypeId/type[/id]"; every tracked screen is logged and handed to the tracker.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static final Tracker tracker = new Tracker();

    public static boolean viewTrackingEnabled = false;
    public static final String viewTrackingSetting = "adviewtracking";

    /**
     * Insertion-ordered, so the log line lists properties in the order they were first set; a
     * repeated key keeps its first position.
     */
    private static final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Adapter that forwards to AnalyticsTracker.instance, passing the extra as the last argument.
     */
    public static class Tracker {
        public void trackView(String entity, String entityId, String extra) {
            AnalyticsTracker.instance.trackPageViewWithExtra(entity, entityId, extra);
        }

        public void trackAction(String action, String entity, String entityId, String extra) {
            AnalyticsTracker.instance.trackActionWithExtra(action, entity, entityId, extra);
        }
    }

    public static class Ad {
        private final String id;
        private final String link;
        private final String imageUrl;
        private final String targetUrl;
        /**
         * Display time in milliseconds, converted from the row's "time" seconds by requestAds.
         */
        private final long duration;
        private String loggedThisSession;

        public Ad(String id, String link, String imageUrl, String targetUrl, long duration, String loggedThisSession) {
            this.id = id;
            this.link = link;
            this.imageUrl = imageUrl;
            this.targetUrl = targetUrl;
            this.duration = duration;
            this.loggedThisSession = loggedThisSession;
        }

        public String getId() { return id; }
        public String getLink() { return link; }
        public String getImageUrl() { return imageUrl; }
        public String getTargetUrl() { return targetUrl; }
        public long getDuration() { return duration; }
        public String getLoggedThisSession() { return loggedThisSession; }
        public void setLoggedThisSession(String loggedThisSession) { this.loggedThisSession = loggedThisSession; }
    }

    public static class AdData {
        private final List<Ad> ads;

        public AdData(List<Ad> ads) {
            this.ads = ads;
        }

        public List<Ad> getAds() {
            return ads;
        }
    }

    /** Loads the banner ads of the current event from the local "ad" table and hands them to the fragment. */
    public static void requestAds(AdFragment fragment, String position) {
        String eventId = EventManager.getInstance().getEventId();
        List<Ad> ads = new ArrayList<>();
        // A null event id is queried as "", so only ads stored with an empty eventid match.
        for (DataRow row : AppDatabase.query(false, "ad", null, "eventid = ?", new String[]{eventId == null ? "" : eventId}, null, null, null, null)) {
            long seconds;
            try {
                // Missing or non-numeric "time" falls back to 5 seconds, so "8" gives 8000 ms and
                // "abc" gives 5000 ms.
                seconds = Long.parseLong(row.getValueOrDefault("time", "5", false));
            } catch (NumberFormatException e) {
                seconds = 5;
            }
            ads.add(new Ad(row.getHtml("id"), row.getHtml("path"), row.getHtml("image"), row.getHtml("website"),
                    seconds * 1000L, row.getValueOrDefault("logged_this_session", "0", false)));
        }
        fragment.loadAds(new AdData(ads));
    }

    // ---- screen names ----

    public static String buildScreenName(String moduleTypeId, String type, String id) {
        StringBuilder name = new StringBuilder();
        // Null module or type becomes an empty segment, for example (null, "list", null) gives
        // "/list", which trackScreen then skips.
        name.append(moduleTypeId == null ? "" : moduleTypeId).append('/').append(type == null ? "" : type);
        if (id != null && !id.isEmpty()) {
            name.append('/').append(id);
        }
        return name.toString();
    }


    /** The screen as a parameter map: module, type and (when given) id. */
    public static Map<String, String> buildParams(String moduleTypeId, String type, String id) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("module", moduleTypeId);
        params.put("type", type);
        if (id != null && !id.isEmpty()) {
            params.put("id", id);
        }
        return params;
    }

    // ---- tracking ----

    public static void trackScreen(Fragment fragment, String screenName) {
        Log.d(TAG, "screen " + screenName + (fragment != null ? " (" + fragment.getClass().getSimpleName() + ")" : "")
                + (properties.isEmpty() ? "" : " " + properties));
        // split drops trailing empty strings, so "2/" yields one part and is not tracked;
        // "2/detail/17" yields module "2", id "17" and extra "detail".
        String[] parts = screenName == null ? new String[0] : screenName.split("/");
        if (parts.length >= 2 && !parts[0].isEmpty()) {
            AnalyticsTracker.instance.trackPageViewWithExtra(parts[0], parts.length > 2 ? parts[2] : null, parts[1]);
        }
    }

    public static void trackScreen(Fragment fragment, Map<String, String> params) {
        // Absent map keys read as null and become empty segments in the rebuilt name.
        trackScreen(fragment, buildScreenName(params.get("module"), params.get("type"), params.get("id")));
    }


    /** A property sent along with every following screen (e.g. the current event id). */
    public static void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** A key part derived from the application id. */
    public static String getKeyPart() {
        return TCApplication.getInstance().getApplicationContext().getPackageName();
    }
}
