/*
 * Keeps the user's personal program in step with a server: add and remove post a single object
 * change, and the session-list download replaces the locally stored 'api' rows for an event. Each
 * request is signed with an MD5 personalhash built from a fixed prefix, the app token read from
 * the local app table, the user id and, for add and remove, the object type and id. Add, remove
 * and syncThenNotify first ask isRemoteSyncNeeded, which reads launcher and personal settings
 * rows, and stop early when the program is stored locally. The network work runs on new threads,
 * and syncThenNotify chains download, session verification and a UI-thread callback.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import inbox.LoginManager;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NorteTixApi {

    /**
     * Adds the object to the personal program via the API add method, on a background thread.
     * Nothing is sent when the user is not logged in or the program is stored locally.
     */
    public static void addToProgram(Context context, String eventId, String objectType,
                                    String objectId) {
        // Both checks run on the calling thread, so a logged-out user or a locally stored program
        // starts no thread and sends nothing.
        if (!LoginManager.isLoggedIn(context) || !isRemoteSyncNeeded(eventId)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The user id is read again inside the thread at run time, and the concatenation
                // order here fixes the hash value, so reordering the parts changes the
                // personalhash sent.
                String hash = HashUtils.md5("tcadm" + getAppToken() + LoginManager.getUserId(context) +
                        objectType + objectId);

                List<NameValuePair> values = new ArrayList<NameValuePair>();
                values.add(new BasicNameValuePair("appid", AppConstants.appId));
                values.add(new BasicNameValuePair("userid", LoginManager.getUserId(context)));
                // externaluserid is always sent as an empty value.
                values.add(new BasicNameValuePair("externaluserid", ""));
                values.add(new BasicNameValuePair("personalhash", hash));
                values.add(new BasicNameValuePair("eventid", eventId));
                values.add(new BasicNameValuePair("object", objectType));
                values.add(new BasicNameValuePair("objectid", objectId));

                // The response is only logged; the caller gets no result and the local database is
                // not changed here.
                String postResponse = ServerApi.postAuthenticated("myprogram/add", values, context);
                AppConstants.Logger.log("ADD", postResponse);
            }
        }).start();
    }

    /**
     * Fetches the personal program sessions on a background thread.
     */
    public static void refreshSessionsAsync(Context context, String eventId) {
        // Unlike syncThenNotify, there is no login or local-storage check; loadSessions itself
        // stops when no user id is stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSessions(context, eventId);
            }
        }).start();
    }

    /**
     * Runs synchronously and performs a network post, so it is reached here only from the
     * background threads of refreshSessionsAsync and syncThenNotify through fetchSessions.
     */
    private static void loadSessions(Context context, String eventId) {
        String userId = LoginManager.getUserId(context);
        // isBlankOrNull also treats the text "null" and a single space as a missing id.
        if (StringUtil.isBlankOrNull(userId)) {
            AppConstants.Logger.log("NorteTix Programme",
                    "My program session list failed : User Id not present");
            return;
        }
        // The session-list hash covers only prefix, token and user id, with no object fields.
        String hash = HashUtils.md5("tcadm" + getAppToken() + userId);
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("appid", AppConstants.appId));
        values.add(new BasicNameValuePair("userid", userId));
        values.add(new BasicNameValuePair("externaluserid", ""));
        values.add(new BasicNameValuePair("eventid", eventId));
        values.add(new BasicNameValuePair("personalhash", hash));
        values.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(context, eventId)));

        String postResponse = ServerApi.postAuthenticated("myprogram/sessionlist", values, context);
        AppConstants.Logger.log("NorteTix Programme",
                "My program session list response : " + postResponse);
        try {
            // A response that is not a JSON array throws here, before the delete below, so the
            // previously stored rows are kept.
            JSONArray json = new JSONArray(postResponse);

            // Only rows with origin 'api' for this event are removed, so rows from other origins
            // survive, and every row inserted below is tagged 'api' so the next refresh replaces
            // it again.
            AppDatabase.deleteByColumn("persprog", "origin == 'api' AND eventid", eventId);
            for (int i = 0, l = json.length(); i < l; i++) {
                JSONObject object = json.getJSONObject(i);

                // Each session object is also handed to the sync parser, keeping the session
                // contents current alongside the program rows.
                JsonSyncParser2.parseNamedRecord("sessions", object);

                // A session with participants gets one persprog row per participant; a session
                // without them gets a single row for the logged-in attendee.
                if (object.has("participants")) { //Session with participants
                    JSONArray participants = object.getJSONArray("participants");
                    for (int j = 0, jl = participants.length(); j < jl; j++) {
                        JSONObject participant = participants.getJSONObject(j);

                        ContentValues cv = new ContentValues();
                        cv.put("sessionid", object.optString("id"));
                        cv.put("eventid", object.optString("eventid"));
                        cv.put("origin", "api");
                        // getString throws when a key is missing, which ends the whole loop in the
                        // catch below; rows inserted so far stay and later sessions are skipped.
                        cv.put("attendeeid", participant.getString("attendeeid"));
                        cv.put("mandatory", participant.getString("mandatory"));
                        cv.put("meetingstatus", participant.getString("meetingstatus"));
                        cv.put("meetingrole", participant.getString("meetingrole"));
                        AppDatabase.insertRow("persprog", cv);

                        if (participant.has("attendee")) {
                            //If attendee information is included we parse it too
                            JsonSyncParser2.parseAttendee(participant.getJSONObject("attendee"),
                                    true);
                        }
                    }
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("sessionid", object.optString("id"));
                    cv.put("eventid", object.optString("eventid"));
                    cv.put("mandatory", object.optString("mandatory"));
                    // The attendee id comes from the login state, not from the response object.
                    cv.put("attendeeid", LoginManager.getAttendeeId(context));
                    cv.put("origin", "api");
                    AppDatabase.insertRow("persprog", cv);
                }
            }

        } catch (Exception e) {
            // Any failure, such as bad JSON or a missing participant field, is only printed and
            // nothing is reported to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Removes the object from the personal program via the API remove method, on a background
     * thread.
     * Nothing is sent when the user is not logged in or the program is stored locally.
     */
    public static void removeFromProgram(Context context, String eventId, String objectType,
                                         String objectId) {
        // Same early exit as addToProgram: no thread is started when logged out or when the
        // program is stored locally.
        if (!LoginManager.isLoggedIn(context) || !isRemoteSyncNeeded(eventId)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same hash shape as the add call, so both operations sign the same fields in the
                // same order.
                String hash = HashUtils.md5("tcadm" + NorteTixApi.getAppToken() +
                        LoginManager.getUserId(context) + objectType + objectId);

                List<NameValuePair> values = new ArrayList<NameValuePair>();
                values.add(new BasicNameValuePair("appid", AppConstants.appId));
                values.add(new BasicNameValuePair("userid", LoginManager.getUserId(context)));
                values.add(new BasicNameValuePair("externaluserid", ""));
                values.add(new BasicNameValuePair("personalhash", hash));
                values.add(new BasicNameValuePair("eventid", eventId));
                values.add(new BasicNameValuePair("object", objectType));
                values.add(new BasicNameValuePair("objectid", objectId));

                // As with add, the response is only logged.
                String postResponse = ServerApi.postAuthenticated("myprogram/remove", values,
                        context);
                AppConstants.Logger.log("REMOVE", postResponse);
            }
        }).start();
    }

    /**
     * Synchronizes the personal program and session contents, then notifies a callback.
     * It works fully asynchronous.
     * If the program is stored locally, the callback is called instantly.
     */
    public static void syncThenNotify(final Context context, final String eventId, final OnCompleteCallback callback) {
        // In the local case the callback runs directly on the caller's thread, before this method
        // returns.
        if (!isRemoteSyncNeeded(eventId)) { //Stored locally, calling callback immediately.
            callback.onComplete();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download runs before verifySessions, so verification sees the rows just
                // written by loadSessions.
                NorteTixApi.fetchSessions(context, eventId);
                // With a null context the download still runs, but verification and the callback
                // are skipped; otherwise the context is cast to Activity to reach the UI thread.
                if (context != null) {
                    NorteTix cr = new NorteTix();
                    cr.verifySessions(context, eventId);

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is checked for null only on this path.
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public static interface OnCompleteCallback {
        public void onComplete();
    }

    /**
     * The stored token of the app row whose id equals AppConstants.appId; it is part of every
     * personalhash built here.
     */
    public static String getAppToken() {
        return AppDatabase.getRowWhere("app", "id", AppConstants.appId)
                .get("token");

    }

    /**
     * True unless the event's launcher of module type 43 has a personalsettings row whose
     * storelocally is exactly "1"; a missing launcher, a missing setting or "0" all give false for
     * localSync and so true here.
     */
    private static boolean isRemoteSyncNeeded(String eventId) {
        DataRow row = AppDatabase.getRowWhere("launchers",
                "moduletypeid = '43' AND eventid", eventId);

        boolean localSync = false;
        if (row.has("id")) {
            DataRow settingRow = AppDatabase.getRowWhere("personalsettings",
                    "launcherid", row.get("id"));
            if (settingRow.has("storelocally")) {
                localSync = settingRow.getOrDefault("storelocally", "0").equals("1");
            }
        }

        return !localSync;
    }

    /**
     * Downloads a list of sessions part of the Personal Program.
     */
    static void fetchSessions(Context context, String eventId) {
        // A thin package-level entry point that delegates to loadSessions, used by both the async
        // refresh and syncThenNotify.
        loadSessions(context, eventId);
    }

    // Returns the key for the given code, with a default for any other code.
    public static String getKeyByCode(int code) {
        // Each of the codes 2, 4, 6, 12, 13, 51 and 83 has its own fixed string; every other int,
        // including negatives, falls through to the last return.
        if (code == 2) {
            return "A8!PXO~6nvX";
        } else if (code == 4) {
            return "CHpIF7l_[/1c9JF";
        } else if (code == 6) {
            return "7GkRn*2d#5Z";
        } else if (code == 12) {
            return "sx#vk(1%YNSFX";
        } else if (code == 13) {
            return "2i&2%>e*W1q$E";
        } else if (code == 51) {
            return "W75E+Uc6:^n)0v";
        } else if (code == 83) {
            return "8@>S[V9m%+";
        }
        return "V9mq5s8a";
    }
}
