/*
 * Stores the push registration token in private shared preferences, registers it with the server
 * once per stored event, and records each event's result in the pushtoken table keyed by eventid.
 * On a new token, onNewToken first saves the token and then registers it for each events row; the
 * pushtoken rows written by registerWithServer, setEventEnabled and saveEventPreference are what
 * isEventEnabled and registerEventIfNeeded later read. handleNotificationIntent routes an incoming
 * push intent into one of four branches, tried in order: chat alerts, contact-exchange types,
 * contact-request payloads with accept and deny actions, and plain messages. The chat branch also
 * depends on local conversation and events rows and on ChatManager.currentConversationId.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.chat.ChatManager;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.networking.helper.ActionReceiver;
import com.melvovio.app.utils.AppConstants.Logger;
import com.melvovio.sisglobalforum20197935.R;
import app.database.AppDatabase;
import inbox.LoginManager;
import app.messages.AppInitializer;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUtil {
    /**
     * Static value returned unchanged by getPrimaryCode; nothing in this class reassigns it.
     */
    private static String primaryCode = "KWxnNnIQ7";

    public static String getPrimaryCode() {
        return primaryCode;
    }

    /**
     * Static value returned unchanged by getSecondaryCode; nothing in this class reassigns it.
     */
    private static String secondaryCode = "IVxe";

    public static String getSecondaryCode() {
        return secondaryCode;
    }

    // Handles the token on a background thread.
    public void handleTokenAsync(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blank or null tokens are dropped here, so this path never stores an empty id;
                // the application context is used, not a caller's context.
                if (!StringUtil.isBlankOrNull(token))
                    handleToken(TCApplication.getInstance().getApplicationContext(), token);
            }
        }).start();
    }

    private void handleToken(final Context context, final String token) {
        Logger.log("Push Util", "Token received");
        onNewToken(context, token);
    }

    /**
     * Preferences file is named by PushUtil.class.toString(), which gives "class " plus the fully
     * qualified name, so renaming or moving the class would point at a different file and lose the
     * stored id. Returns "" when no token was ever saved, and null only when no context is
     * available.
     */
    public static String getRegistrationId(Context context) {
        if (context == null) {
            // fall back to the application context
            context = TCApplication.getInstance();
        }
        // Still null when the application instance is not yet available.
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(
                PushUtil.class.toString(), Context.MODE_PRIVATE);
        if (prefs == null) return null;
        return prefs.getString("regid", "");
    }

    /**
     * commit() writes synchronously, which is acceptable because handleTokenAsync reaches this on
     * a worker thread; it uses the same file and "regid" key as getRegistrationId.
     */
    private static void saveRegistrationId(Context context, String token) {
        if (context == null) {
            // fall back to the application context
            context = TCApplication.getInstance();
        }
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(
                PushUtil.class.toString(), Context.MODE_PRIVATE);
        if (prefs == null) return;
        prefs.edit().putString("regid", token).commit();
    }

    /**
     * Rows missing either id or appid are skipped; each remaining row triggers its own synchronous
     * request, so events register one after another on the calling thread.
     */
    private void registerForEvents(Context context, String token) {
        for (DataRow row : AppDatabase.queryAll("events")) {
            if (row.hasKey("id") && row.hasKey("appid")) {
                registerWithServer(context, row.getString("appid"),
                        row.getString("id"), token);
            }
        }
    }

    /**
     * A blank regId returns before any request is sent. registerEventIfNeeded passes "" when no
     * token has been saved yet, so nothing is registered until onNewToken supplies one.
     */
    private static void registerWithServer(final Context context,
                                           final String eventAppId, final String eventId, final String regId) {

        if (StringUtil.isBlankOrNull(regId)) {
            Logger.log("Push Util", "RegId is empty");
            return;
        }

        // The lang parameter is looked up with EventManager's current event id, not with the
        // eventId being registered.
        new RequestBuilder(context, "push/register")
                .addParam("appid", eventAppId)
                .addParam("eventid", eventId)
                .addParam("token", regId)
                .addParam("deviceid", AppSettingsUtils.getDeviceId(context))
                .addParam("environment", "melvovio_demo")
                .addParam("os", "android")
                .addParam("lang", AppSettingsUtils.getLanguage(context, EventManager.getInstance().getEventId()))
                .disableErrorDialog()
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    public void onError2(String error2) {
                        super.onError2(error2);
                    }

                    @Override
                    protected void onReceivedJsonObject(JSONObject json) throws JSONException {
                        super.onReceivedJsonObject(json);
                        // Builds the pushtoken row from the reply. For example,
                        // {"id":"7","isdisabled":"1"} gives enabled "0", while a reply without
                        // isdisabled gives "1". A reply without id throws JSONException before
                        // anything is saved.
                        ContentValues values = new ContentValues();
                        values.put("eventid", eventId);
                        values.put("id", json.getString("id"));
                        values.put("token", regId);
                        values.put("enabled", json.has("isdisabled") && json.getString("isdisabled") != null && json.getString("isdisabled").equals("1") ? "0" : "1");
                        // Upserts by eventid, then starts a channel fetch for that event.
                        saveEventPreference(eventId, values);
                        new ChatManager.GetChannelsTask(context, null, eventId).execute();
                    }
                })
                .executeSync();
    }

    /**
     * True only when the payload extra parses as JSON and its category equals
     * notification.contact-request, ignoring case; a parse error is printed and gives false.
     */
    private static boolean isContactRequestPayload(Intent payload) {
        if (payload.hasExtra("payload")) {

            String pushPayload = payload.getStringExtra("payload");

            try {
                JSONObject payloadObject = new JSONObject(pushPayload);

                String category = payloadObject.has("category") && !payloadObject.isNull("category") ? payloadObject.getString("category")
                        : "";

                if (category.equalsIgnoreCase("notification.contact-request")) return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Matches the type extra against three exact, case-sensitive values.
     */
    private static boolean isContactRequestType(Intent payload) {
        return payload.hasExtra("type")
                && (payload.getStringExtra("type").equals("contactExchange")
                || payload.getStringExtra("type").equals("relationshipRequest") || payload
                .getStringExtra("type").equals("relationshipRequestAccepted"));
    }

    /**
     * Any null argument skips the call. A server registration happens only when no pushtoken row
     * exists for the event, so an existing row of any kind prevents re-registration.
     */
    public static void registerEventIfNeeded(Context context,
                                             String appId,
                                             String eventId) {
        if (context == null ||
                appId == null ||
                eventId == null) return;
        int count = AppDatabase.countWhere(
                "pushtoken",
                "eventid",
                eventId);
        if (count == 0) {
            registerWithServer(
                    context,
                    appId,
                    eventId,
                    getRegistrationId(context));
        }
    }

    /**
     * Passes an extra enabled = '1' clause ahead of eventid in the column argument, so only
     * enabled rows for this event are counted.
     */
    public static boolean isEventEnabled(String eventId) {
        return AppDatabase.countWhere(
                "pushtoken",
                "enabled = '1' AND eventid",
                eventId) > 0;
    }

    /**
     * Writes only enabled and eventid. If no row existed yet, the inserted row has no id or token,
     * and registerEventIfNeeded will then skip this event because a row now exists.
     */
    public static void setEventEnabled(String eventId, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? "1" : "0");
        values.put("eventid", eventId);

        saveEventPreference(eventId, values);
    }

    /**
     * Saves before registering, so getRegistrationId already returns the new token while the
     * per-event requests run. Called directly, this runs those requests on the caller's thread.
     */
    public void onNewToken(Context context, String token) {
        saveRegistrationId(context, token);
        registerForEvents(context, token);
    }

    /**
     * Reads the same file and "regid" key as getRegistrationId, with the same null and "" results.
     */
    public static String getStoredRegistrationId(Context context) {
        if (context == null) {
            // fall back to the application context
            context = TCApplication.getInstance();
        }
        if (context == null)
            return null;
        SharedPreferences prefs = context.getSharedPreferences(
                PushUtil.class.toString(), Context.MODE_PRIVATE);
        if (prefs == null)
            return null;
        return prefs.getString("regid", "");
    }

    /**
     * Update when any row for the event exists, otherwise insert, so each eventid keeps a single
     * row through this method.
     */
    public static void saveEventPreference(String eventId, ContentValues values) {

        final String table = "pushtoken";

        if (AppDatabase.countWhere(table, "eventid", eventId) > 0) {
            AppDatabase.updateRows(table, values, "eventid = ?", new String[]{eventId});
        } else {
            AppDatabase.insertRow(table, values);
        }

    }

    /**
     * Only the first matching branch runs: an alert extra always takes the chat path, even if the
     * intent also carries a contact-request type or a message.
     */
    public static void handleNotificationIntent(final Context context, Intent payload) {

        String eventId = null;
        String eventName = null;

        String messageSenderId = null;
        String notificationMessage = null;

        // -1 marks "no conversation found"; later checks and the conversation lookup rely on this
        // value.
        int conversationId = -1;

        boolean shouldDisplayNotification = true;
        boolean isNotification = false;
        boolean isSenderMySelf = false;

        if (payload.hasExtra("alert")) {

            String alertPayload = payload.getStringExtra("alert");
            try {
                // Starts empty so the has() checks below work when the payload extra is missing or
                // cannot be parsed.
                JSONObject payloadObject = new JSONObject();

                JSONObject alertObject = new JSONObject(alertPayload);

                if (alertObject.has("title") && !alertObject.isNull("title")) {
                    eventName = alertObject.getString("title");
                }

                if (alertObject.has("body") && !alertObject.isNull("body")) {
                    notificationMessage = alertObject.getString("body");
                }

                if (payload.hasExtra("payload")) {

                    String pushPayload = payload.getStringExtra("payload");
                    try {
                        payloadObject = new JSONObject(pushPayload);
                    } catch (Exception p) {
                        // an unparsable payload leaves the empty object in place
                    }

                    // The raw payload text is tested for the substring "path", which decides
                    // whether the conversation id is read here or in the second pass below; in
                    // this case a blank body is replaced with three spaces.
                    if (pushPayload != null && pushPayload.contains("path")) {

                        if (StringUtil.isBlankOrNull(notificationMessage)) notificationMessage = "   ";

                        // The alert's conversationid takes priority over the payload's. A match
                        // with the open conversation, ignoring case, suppresses the notification.
                        // A non-numeric id throws here; the outer catch then leaves sender and
                        // event id unset.
                        if (alertObject.has("conversationid") && !alertObject.isNull("conversationid")) {
                            conversationId = Integer.parseInt(alertObject.getString("conversationid"));
                            if (ChatManager.currentConversationId != null
                                    && ChatManager.currentConversationId.equalsIgnoreCase(alertObject.getString("conversationid"))) {
                                shouldDisplayNotification = false;
                            }
                        } else if (payloadObject.has("conversationid") && !payloadObject.isNull("conversationid")) {
                            conversationId = Integer.parseInt(payloadObject.getString("conversationid"));
                            if (ChatManager.currentConversationId != null
                                    && ChatManager.currentConversationId.equalsIgnoreCase(payloadObject.getString("conversationid"))) {
                                shouldDisplayNotification = false;
                            }
                        }
                    }

                } else if (alertObject.has("conversationid") && !alertObject.isNull("conversationid")) {
                    conversationId = Integer.parseInt(alertObject.getString("conversationid"));
                    if (ChatManager.currentConversationId != null
                            && ChatManager.currentConversationId.equalsIgnoreCase(alertObject.getString("conversationid"))) {
                        shouldDisplayNotification = false;
                    }
                }

                if (alertObject.has("messageSenderId") && !alertObject.isNull("messageSenderId")) {
                    messageSenderId = alertObject.getString("messageSenderId");
                }


                // Alert eventid first, then the payload's.
                if (alertObject.has("eventid") && !alertObject.isNull("eventid")) {
                    eventId = alertObject.getString("eventid");
                } else if (payloadObject.has("eventid") && !payloadObject.isNull("eventid")) {
                    eventId = payloadObject.getString("eventid");
                }

                // Compared with the logged-in registrant id so that users are not notified of
                // their own messages.
                if (messageSenderId != null) {
                    isSenderMySelf = messageSenderId.equals(LoginManager.getRegistrantId(context));
                } else {
                    isSenderMySelf = false;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // Second pass for payloads without "path". A conversationid or eventid found here
            // overrides the earlier value, and isNotification is only read here; a parse failure
            // resets isNotification to false.
            if (payload.hasExtra("payload")) {
                String pushPayload = payload.getStringExtra("payload");
                if (pushPayload != null && !pushPayload.contains("path")) {

                    try {
                        JSONObject payloadObject = new JSONObject(pushPayload);

                        if (payloadObject.has("conversationid")) {
                            conversationId = Integer.parseInt(payloadObject.getString("conversationid"));
                        }

                        if (payloadObject.has("eventid") && !payloadObject.isNull("eventid")) {
                            eventId = payloadObject.getString("eventid");
                        }

                        if (payloadObject.has("messagePayload") && !payloadObject.isNull("messagePayload")) {
                            payloadObject.getString("messagePayload");
                        }

                        if (payloadObject.has("isNotification")) {
                            isNotification = (1 == payloadObject.getInt("isNotification")) ? true : false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        isNotification = false;
                    }
                }
            }

            // Looks up the conversation by id, which is "-1" when none was found.
            DataRow row = AppDatabase.getRowWhere("conversation", "id", Integer.toString(conversationId));

            // Falls back to the conversation's stored event when the push carried none.
            if (eventId == null
                    && row != null
                    && row.hasKey("id")
                    && row.hasKey("eventid")) {
                eventId = row.getString("eventid");
            }

            if (eventId == null) {
                Logger.log("PushUtil", "Error Event Id not set");
                return;
            }

            // Tries to create the per-event client once; the next check aborts if it is still
            // missing.
            if (TCApplication.getPubNubForKey(eventId) == null) {
                TCApplication.ensurePubNub(eventId);
            }

            if (TCApplication.getPubNubForKey(eventId) == null) {
                Logger.log("PushUtil", "Error PubNub not set");
                return;
            }

            // With no subscribed channels, the client is re-initialised and channels are
            // refreshed. Under the feature flag, currentAppId is first set from the event's app
            // row, and the push is dropped if that row has no id.
            if (TCApplication.getPubNubForKey(eventId).getSubscribedChannels() == null
                    || TCApplication.getPubNubForKey(eventId).getSubscribedChannels().size() <= 0) {
                if (FeatureFlags.isEnabled()) {
                    DataRow eventrow = AppDatabase.getRowWhere("events", "id", eventId);
                    DataRow approw = AppDatabase.getRowWhere("app", "id", eventrow.getString("appid"));
                    if (!approw.hasKey("id")) {
                        Logger.log("Push", "App Id not found so skip push");
                        return;
                    }
                    AppConstants.currentAppId = approw.getString("id");
                }
                TCApplication.initPubNub(eventId);
                ChatManager.refreshChannels(context.getApplicationContext(), eventId);
            }

            // A conversation id that is not stored locally hands the whole intent to
            // ChatManager.launchEventIntent and stops, so no notification is shown from here.
            if (conversationId != -1 && !row.hasKey("id") && !StringUtil.isBlankOrNull(eventId)) {
                Logger.log("Push", "Conversation with Id : " + conversationId + " not found so loading channels");
                if (FeatureFlags.isEnabled()) {
                    DataRow eventrow = AppDatabase.getRowWhere("events", "id", eventId);
                    DataRow approw = AppDatabase.getRowWhere("app", "id", eventrow.getString("appid"));
                    AppConstants.currentAppId = approw.getString("id");
                }
                ChatManager mChatManager = new ChatManager();
                mChatManager.launchEventIntent(context.getApplicationContext(), eventId, payload);
                return;
            }

            // Every condition must hold. For example, conversation 42 stored, its event enabled,
            // muted absent so "0", another sender and body "Hi" gives true; muted "1" or an open
            // conversation 42 gives false.
            boolean shouldLaunchLogin = (conversationId != -1 && row.hasKey("id") && !StringUtil.isBlankOrNull(eventId) &&
                    PushUtil.isEventEnabled(row.getString("eventid")) &&
                    row.getStringOrDefault("muted", "0").equals("0") &&
                    AppDatabase.countWhere("conversation", "id", "" + conversationId) > 0 &&
                    shouldDisplayNotification
                    && !isSenderMySelf &&
                    !StringUtil.isBlankOrNull(notificationMessage));


            if (shouldLaunchLogin) {

                Intent intent = new Intent(context, SplashPicker.class);

                intent.putExtra("notificationClicked", true);

                intent.putExtra("isNotification", isNotification);

                intent.putExtra("eventid", eventId);

                intent.putExtra("eventName", eventName);

                intent.putExtra("conversationId", conversationId + "");

                // Clearing the task makes a tap restart the app at SplashPicker with the extras
                // above.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (notificationMessage != null) {

                    // A missing title falls back to the event's stored name, then to the app name.
                    if (StringUtil.isBlankOrNull(eventName)) {
                        eventName = AppDatabase
                                .getRowWhere(
                                        "events",
                                        "id",
                                        row.getString("eventid")).getStringOrDefault("name", context.getString(R.string.app_name));
                    }

                    // Session conversations, where is_session_conversation is not "0", get no
                    // notification; the conversation id is used as the notification id.
                    if (PushUtil.isEventEnabled(row.getString("eventid"))
                            && row.getStringOrDefault("is_session_conversation",
                            "0").equalsIgnoreCase("0")) {

                        NotificationHelper.showNotification(context, conversationId, eventName, notificationMessage,
                                intent, R.drawable.icon_chat);
                    }
                }
            }
        } else if (isContactRequestType(payload)) {
            // Shown only while no activity is visible. (int)(Math.random() * 1E07) gives an id
            // from 0 to 9,999,999, so repeated pushes usually get separate entries.
            if (!TCApplication.isActivityVisible()) {
                Intent intent = new Intent(context, SplashPicker.class);
                String title = context.getString(R.string.app_name);
                String summary = payload.getStringExtra("summary");
                NotificationHelper.scheduleAlarm(context, intent, "" + (int) (Math.random() * 1E07), title,
                        summary, R.drawable.notification_ics, 0L);
            }
        } else if (isContactRequestPayload(payload)) {
            // The alert text comes from the aps JSON's alert field, otherwise "". A message extra
            // is preferred over it.
            String alert;
            if (payload.hasExtra("aps")) {
                String apsPayload = payload.getStringExtra("aps");
                try {
                    JSONObject apsObject = new JSONObject(apsPayload);
                    if (apsObject.has("alert") && !apsObject.isNull("alert")) {
                        alert = apsObject.getString("alert");
                    } else {
                        alert = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    alert = "";
                }
            } else {
                alert = "";
            }
            String message = payload.hasExtra("message") ? payload.getStringExtra("message") : alert;

            String requestId = "";
            String requestEventId = "";
            String registrantId = "";
            if (payload.hasExtra("payload")) {
                String pushPayload = payload.getStringExtra("payload");
                try {
                    JSONObject payloadObject = new JSONObject(pushPayload);
                    // Missing keys leave "" values; a present eventid also becomes EventManager's
                    // current event.
                    requestId = payloadObject.has("requestid") ? payloadObject.getString("requestid") : "";
                    if (payloadObject.has("eventid")) {
                        requestEventId = payloadObject.getString("eventid");
                        EventManager.getInstance().setEventId(context, requestEventId);
                    }
                    if (payloadObject.has("registrantid")) {
                        registrantId = payloadObject.getString("registrantid");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Accept and deny intents carry the same registrant, event and request ids, with
            // requestid also sent as notificationid, so the receiver can act on the request and
            // its notification.
            Intent intent = new Intent(context, SplashPicker.class);
            Intent acceptIntent = new Intent(context, ActionReceiver.class);
            acceptIntent.setAction("acceptContactRequest");
            acceptIntent.putExtra("registrantid", registrantId);
            acceptIntent.putExtra("eventid", requestEventId);
            acceptIntent.putExtra("title", "Accept");
            acceptIntent.putExtra("requestid", requestId);
            acceptIntent.putExtra("notificationid", requestId);
            Intent denyIntent = new Intent(context, ActionReceiver.class);
            denyIntent.setAction("denyContactRequest");
            denyIntent.putExtra("registrantid", registrantId);
            denyIntent.putExtra("eventid", requestEventId);
            denyIntent.putExtra("title", "Deny");
            denyIntent.putExtra("requestid", requestId);
            denyIntent.putExtra("notificationid", requestId);
            String title = context.getString(R.string.app_name);
            // Under the feature flag, currentAppId is set from the request event's app row.
            if (FeatureFlags.isEnabled()) {
                AppConstants.currentAppId = AppDatabase.getRowWhere("app", "id",
                        AppDatabase.getRowWhere("events", "id", requestEventId).getString("appid"))
                        .getString("id");
            }
            // No notification without a request id. The id must be numeric, because it is parsed
            // into the notification id.
            if (!StringUtil.isBlankOrNull(requestId)) {
                NotificationHelper.showNotificationWithActions(context, Integer.parseInt(requestId), title, message,
                        new Intent[]{acceptIntent, denyIntent}, intent, R.drawable.notification_ics);
            }
        } else if (payload.hasExtra("message")) {
            // Plain message branch: a linktomodule action adds the path and raw payload to the
            // launch intent. A payload without action throws inside the try, so the intent goes
            // out without link extras.
            AppDatabase.getInstance(context);
            String message = payload.getStringExtra("message");
            String messageId = payload.hasExtra("messageId") ? payload.getStringExtra("messageId") : "";
            Intent intent = new Intent(context, SplashPicker.class);
            intent.putExtra("notification", message);
            intent.putExtra("messageid", messageId);
            if (payload.hasExtra("payload")) {
                String pushPayload = payload.getStringExtra("payload");
                try {
                    JSONObject payloadObject = new JSONObject(pushPayload);
                    if (payloadObject.getString("action").equals("linktomodule")) {
                        intent.putExtra("linktomodule", payloadObject.getString("path"));
                        intent.putExtra("payload", pushPayload);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppDatabase.getInstance(context);
            // Uses a random id, as in the contact-exchange branch; AppInitializer then runs on its
            // own thread so this method returns without waiting.
            NotificationHelper.scheduleAlarm(context, intent, "" + (int) (Math.random() * 1E07),
                    context.getString(R.string.app_name), message, R.drawable.notification_ics, 0L);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppInitializer.initialize(context);
                }
            }).start();
        }
    }

    /**
     * Unescapes "\/" to "/", splits on "/" and strips the "path:launcherId:" prefix from the first
     * part. For example, "path:launcherId:12/module" gives ["path:launcherId:12","module"] and
     * returns "12". Without a non-empty part after a slash, such as "path:launcherId:12/", split
     * drops the trailing empty string, the length is 1, and "" is returned.
     */
    public static String extractLauncherId(String payloadPath) {

        if (!StringUtil.isBlankOrNull(payloadPath) && payloadPath.contains("launcherId")) {
            String[] pairs = payloadPath.replace("\\/", "/").split("\\/");
            if (pairs.length > 1) {
                return pairs[0].replace("path:launcherId:", "");
            }
        }
        return "";

    }
}
