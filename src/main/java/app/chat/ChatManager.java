/*
 * Keeps the local chat tables in step with PubNub for the current event. It syncs the conversation
 * list from the server, subscribes to each conversation's channel and registers it for GCM push,
 * pages channel history into conversationmessage, and publishes outgoing messages. A live message
 * from onChannelMessage goes through doTask, which re-syncs subscriptions and then hands the
 * message to the push handler. Each history entry goes through insertIncomingMessage, which
 * decrypts it, dedupes it and sets its read flag; updateConversationSummary then rewrites the
 * conversation row. The static counters and the historyRunning flag are shared between
 * HistoryFetchTask and its asynchronous callbacks, and progress is reported through
 * package-prefixed broadcasts.
 */
package app.chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;
import callbacks.ActionCallback;
import callbacks.UploadCallback;
import app.database.AppDatabase;
import inbox.LoginManager;
import app.push.PushMessageCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BackgroundTaskUtil.TaskCallback so onChannelMessage can hand a live message to doTask
 * under the task name Get_Channel_Task; the other hooks are empty, and getContext returns the
 * application context.
 */
public class ChatManager implements BackgroundTaskUtil.TaskCallback {

    /**
     * Number of channels HistoryFetchTask requested history for, personal channel included;
     * markChannelProcessed compares channelsProcessed against it.
     */
    protected static int channelCount;
    /**
     * Channels whose history paging has ended or failed in the current run; reset to 0 before the
     * request loop and incremented only inside markChannelProcessed under the class lock.
     */
    protected static int channelsProcessed;
    /**
     * Set in HistoryFetchTask.onPreExecute and cleared in its onPostExecute, so a second task
     * started between those points cancels itself; GetChannelsTask also reads it before starting
     * one.
     */
    protected static boolean historyRunning;
    /**
     * Id of the conversation treated as open, or null; insertIncomingMessage stores a new message
     * from someone else as read only when its conversation id equals this value.
     */
    public static String currentConversationId;

    /**
     * Passes the live message to doTask through the background helper under the id
     * Get_Channel_Task, the same id refreshChannels cancels; nothing is queued when the context is
     * null or there is no default PubNub instance.
     */
    public void onChannelMessage(Context context, PNMessageResult pnMessageResult) {
        if (context != null && TCApplication.getPubNub() != null) {
            BackgroundTaskUtil.executeTask(this, "Get_Channel_Task", pnMessageResult);
        }
    }
    /**
     * Re-syncs the event's conversations and subscriptions on the calling thread, which includes a
     * server post, and lets PushUtil handle the notification intent only when that sync returns
     * true; if no PubNub instance exists for the event id, both steps are skipped.
     */
    public void launchEventIntent(Context context, String eventId, Intent intent) {
        if (
                TCApplication.getPubNubForKey(eventId) != null && updateChannelSubscriptions(
                        context,
                        TCApplication.getPubNubForKey(eventId),
                        eventId
                )
        ) PushUtil.handleNotificationIntent(TCApplication.getInstance().getApplicationContext(), intent);
    }

    /**
     * Opens the existing one-on-one conversation with registrantId, or creates it first and opens
     * it on success; a failed creation shows the not-discoverable alert. A given fragment is
     * popped before the conversation screen opens.
     */
    public static void openOneOnOneConversation(final FragmentActivity activity, String registrantId,
                                                final ProgressDialog progressDialog, final Fragment fragment, boolean isExhibitor) {

        String conversationId = null;

        // A one-on-one conversation is one whose name is null or empty and in which registrantId
        // is a joined participant. The != clause excludes the signed-in user's own participant
        // rows, so passing one's own id finds nothing. escapeSql doubles any quotes in
        // registrantId.
        String query = "SELECT Conversation.* " +
                "FROM Conversation " +
                "INNER JOIN ConversationParticipant " +
                "ON Conversation.id = ConversationParticipant.conversationid " +
                "INNER JOIN Registrant " +
                "ON Registrant.id = ConversationParticipant.registrantid " +
                "WHERE Registrant.id != '" + LoginManager.getRegistrantId(activity.getApplicationContext()) + "' " +
                "AND (Conversation.name IS NULL OR Conversation.name = '') " +
                "AND ConversationParticipant.status = 'joined' " +
                "AND ConversationParticipant.registrantid = '" + escapeSql(registrantId) + "' " +
                "LIMIT 1";

        List<DataRow> rows = AppDatabase.rawQueryRows(query);
        // LIMIT 1 gives at most one row. The loop still checks that the row has an id and no name,
        // and a row failing that check leaves conversationId null, which leads to creation.
        for (DataRow row : rows) {
            String tempId = row.getString("id");
            if (row.hasValue("id") && !row.hasValue("name")) {
                conversationId = tempId;
            }
        }


        if (conversationId == null) {
            // Creation needs a TCActivity; for any other FragmentActivity nothing happens and no
            // dialog is shown.
            if (activity instanceof TCActivity) {
                // registrantId goes into the task's eventId parameter, and the task sends it as
                // the one-element registrants list.
                new CreateConversationTask((TCActivity) activity, registrantId, new UploadCallback() {
                    @Override
                    public void onStart() {
                        // Shown only when not already showing, so a repeated start does not call
                        // show twice.
                        if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                        // result is the new conversation id; JsonSyncParser2 stored the row inside
                        // the task, so its display name can be read here for the screen title.
                        DataRow conversation = AppDatabase.getRowWhere("conversation", "id", result);
                        Intent intent = new Intent();
                        intent.putExtra("id", result);
                        if (fragment != null) NavigationUtils.goBack(fragment);
                        NavigationUtils.openActivity(activity, intent, NavigationUtils.fragmentNameConversation, StringUtil.getDisplayName(conversation));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        DialogFactory.showAlert(activity, false,
                                AppPrefs.getLabel("empty_label_oops"),
                                AppPrefs.getLabel("general_user_not_discoverable"));

                    }
                }, isExhibitor).execute();
            }
        } else {
            // For an existing conversation the title is firstname, a space, then name from the
            // registrant row, each defaulting to empty, so a registrant with neither gives a
            // single space.
            DataRow registrant = AppDatabase.getRowWhere("registrant", "id", registrantId);
            String conversationName = registrant.getStringOrDefault("firstname", "") + " " + registrant.getStringOrDefault("name", "");
            Intent intent = new Intent();
            intent.putExtra("id", conversationId);
            if (fragment != null) NavigationUtils.goBack(fragment);
            NavigationUtils.openActivity(activity, intent, NavigationUtils.fragmentNameConversation, conversationName);
        }
    }

    /**
     * Same lookup and creation flow as openOneOnOneConversation, except the new conversation is
     * never flagged as an exhibitor one and a failure only dismisses the dialog, with no alert.
     */
    public static void navigateToOneOnOneConversation(final FragmentActivity activity, String registrantId,
                                                final ProgressDialog progressDialog, final Fragment fragment) {

        String conversationId = null;

        String query = "SELECT Conversation.* " +
                "FROM Conversation " +
                "INNER JOIN ConversationParticipant " +
                "ON Conversation.id = ConversationParticipant.conversationid " +
                "INNER JOIN Registrant " +
                "ON Registrant.id = ConversationParticipant.registrantid " +
                "WHERE Registrant.id != '" + LoginManager.getRegistrantId(activity.getApplicationContext()) + "' " +
                "AND (Conversation.name IS NULL OR Conversation.name = '') " +
                "AND ConversationParticipant.status = 'joined' " +
                "AND ConversationParticipant.registrantid = '" + escapeSql(registrantId) + "' " +
                "LIMIT 1";

        List<DataRow> rows = AppDatabase.rawQueryRows(query);
        for (DataRow row : rows) {
            String tempId = row.getString("id");
            if (row.hasValue("id") && !row.hasValue("name")) {
                conversationId = tempId;
            }
        }


        if (conversationId == null) {
            if (activity instanceof TCActivity) {
                // isExhibitor is fixed to false here, so the task never sends the exid parameter.
                new CreateConversationTask((TCActivity) activity, registrantId, new UploadCallback() {
                    @Override
                    public void onStart() {
                        if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                        DataRow conversation = AppDatabase.getRowWhere("conversation", "id", result);
                        Intent intent = new Intent();
                        intent.putExtra("id", result);
                        if (fragment != null) NavigationUtils.goBack(fragment);
                        NavigationUtils.openActivity(activity, intent, NavigationUtils.fragmentNameConversation, StringUtil.getDisplayName(conversation));
                    }
                }, false).execute();
            }
        } else {
            DataRow registrant = AppDatabase.getRowWhere("registrant", "id", registrantId);
            String conversationName = registrant.getStringOrDefault("firstname", "") + " " + registrant.getStringOrDefault("name", "");
            Intent intent = new Intent();
            intent.putExtra("id", conversationId);
            if (fragment != null) NavigationUtils.goBack(fragment);
            NavigationUtils.openActivity(activity, intent, NavigationUtils.fragmentNameConversation, conversationName);
        }
    }

    /**
     * Cancels a running Get_Channel_Task, if any, then starts a GetChannelsTask for the current
     * event with no listener; the task gets the application context so it does not keep an
     * activity.
     */
    public static void refreshChannels(Context context) {
        if (context != null && TCApplication.getPubNub() != null && context.getApplicationContext()!=null) {
            if (BackgroundTaskUtil.isTaskRunning("Get_Channel_Task")) {
                BackgroundTaskUtil.cancelTaskById("Get_Channel_Task");
            }
            new GetChannelsTask(context.getApplicationContext(), null).execute();
        }
    }
    /**
     * Same as the one-argument form but syncs the given event; a blank eventId falls back to the
     * current event inside GetChannelsTask.
     */
    public static void refreshChannels(Context context, String eventId) {
        if (context != null && TCApplication.getPubNub() != null && context.getApplicationContext()!=null) {
            if (BackgroundTaskUtil.isTaskRunning("Get_Channel_Task")) {
                BackgroundTaskUtil.cancelTaskById("Get_Channel_Task");
            }
            new GetChannelsTask(context.getApplicationContext(), null, eventId).execute();
        }
    }

    /**
     * Registers for the package name, a dot, then the given action, the same form
     * sendBundleBroadcast sends, so callers pass only a suffix such as
     * TC.PUBNUB.loading_channels_completed.
     */
    public static void registerActionReceiver(Context context, String action, BroadcastReceiver receiver) {
        if (context != null) {
            FeatureFlags.registerReceiver(context, context.getPackageName() + "." + action, receiver);
        }
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil. null returns null, and string concatenation turns that
        // into the text null inside a query.
        return value == null ? null : value.replace("'", "''");
    }

    // Counts one more channel as done; true once every channel is done
    private static boolean markChannelProcessed() {
        // Synchronized on the class because the history callbacks and the loop's error path can
        // count channels concurrently. The >= test makes every call after the last channel return
        // true as well; with channelCount 3, the third call returns true.
        synchronized (ChatManager.class) {
            channelsProcessed = channelsProcessed + 1;
            return channelsProcessed >= channelCount;
        }
    }

    /**
     * Rewrites the conversation row's summary from its newest non-deleted message: the last
     * message text, its timestamp, optionally the author name, and the unread count. The history
     * callback calls it after storing each page.
     */
    public static void updateConversationSummary(Context context, final String conversationId) {
        AppConstants.Logger.log("PubNub", "Updating last message for conversation : " + conversationId);
        // timestamp +0 makes SQLite sort numerically rather than as text, so 100 sorts above 99,
        // and the first row in descending order is the newest message.
        DataRow rowToUpdate = AppDatabase.getRow("conversationmessage",
                "isdeleted = '0' AND conversationid",
                conversationId,
                "timestamp +0 DESC");

        DataRow personRow = null;
        if (rowToUpdate != null && rowToUpdate.hasValue("senderid")) {
            personRow = AppDatabase.getRowWhere("registrant", "id", rowToUpdate.getString("senderid"));
        }
        String lastMessage;
        ContentValues contentValues = new ContentValues();
        // A conversation with no messages gets an empty last message and date instead of keeping
        // older values.
        if (rowToUpdate.hasValue("timestamp")) {
            lastMessage = rowToUpdate.getString("messagebody");
            //Check body empty or not
            if ((lastMessage == null || lastMessage.equals(""))
                    && rowToUpdate.hasValue("messagepayload")) {
                lastMessage = new ShareLinkData(context, lastMessage,
                        rowToUpdate.getString("messagepayload")).title;
            }
            //Check whether the message has an image or not
            if (rowToUpdate.hasValue("imageurl")) {
                if (lastMessage == null) {
                    lastMessage = "\uD83D\uDCF7";
                } else {
                    lastMessage = "\uD83D\uDCF7 " + lastMessage;
                }
            }
            contentValues.put("lastmessage", lastMessage);
            contentValues.put("lastmessagedate", rowToUpdate.getStringOrDefault("timestamp", ""));
        } else {
            contentValues.put("lastmessage", "");
            contentValues.put("lastmessagedate", "");
        }
        // The author name is written only when the sender row has a first name and countWhere
        // reports a positive count for the fromorganizer condition; otherwise the column keeps its
        // previous value.
        if (personRow != null && personRow.hasValue("firstname")) {
            int exhibitorCount = AppDatabase.countWhere("conversation", "id == '" + escapeSql(conversationId) + "' AND fromorganizer", "0");
            if (exhibitorCount > 0) {
                String name = StringUtil.joinWithSpace(personRow.getString("firstname"),
                        personRow.getString("name"));
                contentValues.put("lastmessageauthor", name);
            }
        }
        // Counts non-deleted messages flagged read = '0'; insertIncomingMessage writes that flag
        // for new messages from others whose conversation is not open.
        int unreadMsgCount = AppDatabase.countWhere("conversationmessage",
                "isdeleted = '0' AND read = '0' AND conversationid",
                conversationId);
        AppConstants.Logger.log("PubNub", "Unread msg count for " + conversationId + " is " + unreadMsgCount);
        contentValues.put("unreadcount", unreadMsgCount);
        AppDatabase.updateWhere("conversation", contentValues, "id = '" + escapeSql(conversationId) + "'");
    }

    /**
     * Stores one message entry in conversationmessage, inserting it or updating a stored copy.
     * Synchronized on the class so two calls cannot interleave the existence check and the insert.
     * Any parse error is printed and the entry is dropped.
     */
    public static synchronized void insertIncomingMessage(Context context, JsonElement jsonElement) {
        try {
            if (jsonElement != null && jsonElement.isJsonObject()) {
                JSONObject msg = new JSONObject(jsonElement.toString());
                AppConstants.Logger.log("PubNub", "Insert new msg " + msg);

                //option for encryption
                DataRow dataRow = AppDatabase.getRowWhere("messagingsettings", "eventid", EventManager.getInstance().getEventId());

                try {
                    // When the event has encryption on and a key, each field in encryptedFields
                    // that arrives as a string is decrypted and its surrounding quotes stripped,
                    // reversing publishMessage's quote-wrapping. A failure is printed, and the
                    // message goes on with whichever fields were already replaced.
                    if (dataRow.getStringOrDefault("encryptionenabled", "0").equals("1") && dataRow.hasValue("encryptionkey")) {
                        String k = dataRow.getString("encryptionkey");
                        Iterator<String> i = msg.keys();
                        while (i.hasNext()) {
                            String key = i.next();
                            if (encryptedFields.contains(key) && msg.get(key) instanceof String) {
                                msg.put(key, StringUtil.stripQuotes(TCApplication.getPubNub().decrypt(msg.getString(key), k)));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // getString throws if messageConversationId is missing, so the outer catch skips
                // the whole message.
                String conversationId = msg.getString("messageConversationId");
                String messageSenderName = null, imageUrl, text, payload;
                String isDeleted = "0";
                String isNotification = "0";
                String isVideoCall = "0";

                // The sender name comes from the APNs alert title that publishMessage builds. A
                // room title "First Last @ Room" becomes "First Last"; a one-on-one title has no @
                // and is kept whole after trimming.
                if (msg.has("pn_apns")) {
                    JSONObject pnApns = msg.getJSONObject("pn_apns");
                    if (pnApns.has("aps")) {
                        JSONObject aps = pnApns.getJSONObject("aps");
                        if (aps.has("alert")) {
                            JSONObject alert = aps.getJSONObject("alert");
                            if (alert.has("title")) {
                                String title = alert.optString("title");
                                if (!TextUtils.isEmpty(title)) messageSenderName = title.split("@")[0].trim();
                            }
                        }
                    }
                }

                // A missing key, or a value that is the two-character text of a pair of double
                // quotes, counts as absent; such fields stay null or keep their default of "0".
                String senderId = msg.has("messageSenderId") && !"\"\"".equals(msg.getString("messageSenderId")) ? msg.getString("messageSenderId") : null;
                text = msg.has("messageBody") && !"\"\"".equals(msg.getString("messageBody")) ? msg.getString("messageBody") : null;
                payload = msg.has("messagePayload") && !"\"\"".equals(msg.getString("messagePayload")) ? msg.getString("messagePayload") : null;

                if (msg.has("messageIsDeleted") && !"\"\"".equals(msg.getString("messageIsDeleted"))) {
                    isDeleted = msg.getString("messageIsDeleted");
                }

                if (msg.has("isNotification") && !"\"\"".equals(msg.getString("isNotification"))) {
                    isNotification = msg.getString("isNotification");
                }

                if (msg.has("isVideoCallStatusMsg") && !"\"\"".equals(msg.getString("isVideoCallStatusMsg"))) {
                    isVideoCall = msg.getString("isVideoCallStatusMsg");
                }

                // A video call status message carries a keyword as its body. UNAVAILABLE becomes
                // the missed-call label in both directions, and MEETINGJOINED becomes the incoming
                // or outgoing label depending on whether the signed-in registrant sent it. Other
                // bodies are kept as sent.
                if (isVideoCall.equals("1")) {
                    String myRegistrantId = LoginManager.getRegistrantId(context);
                    if (senderId != null) {
                        if (!senderId.equals(myRegistrantId)) {
                            if (text.equals("UNAVAILABLE"))
                                text = AppPrefs.getLabel("video_chat_label_missed_call");
                            else if (text.equals("MEETINGJOINED"))
                                text = AppPrefs.getLabel("video_chat_label_incoming");
                        } else {
                            if (text.equals("UNAVAILABLE"))
                                text = AppPrefs.getLabel("video_chat_label_missed_call");
                            else if (text.equals("MEETINGJOINED"))
                                text = AppPrefs.getLabel("video_chat_label_outgoing");
                        }
                    }
                }

                ContentValues values = new ContentValues();

                values.put("messagebody", text);
                values.put("messagepayload", payload);
                values.put("senderid", senderId);
                values.put("isdeleted", isDeleted);
                values.put("isnotification", isNotification);
                values.put("isvideocallstatusmsg", isVideoCall);
                // Receives the name cut from the push title, or null when the message had none.
                values.put("name", messageSenderName);

                // An absent image URL is stored as an empty string rather than being left out.
                if (msg.has("messageImageUrl") && !msg.get("messageImageUrl").equals("\"\"")) {
                    imageUrl = msg.getString("messageImageUrl");
                    values.put("imageurl", imageUrl);
                } else values.put("imageurl", "");

                // The message takes the event id of its conversation when that conversation is
                // stored locally.
                DataRow conversationRow = AppDatabase.getRowWhere("conversation", "id", conversationId);
                if(conversationRow.hasValue("eventid")){
                    values.put("eventid", conversationRow.getString("eventid"));
                }

                DataRow registrant = LoginManager.getRegistrant(context);

                // The timestamp may arrive as a double, an integer or a string, and publishMessage
                // sends seconds as a string; any other type, or a missing key, leaves "0".
                // BigDecimal gives equal values one text form, so 1.7E9 as a double becomes
                // "1700000000" and "12.50" becomes "12.5".
                String timestamp = "0";
                if (msg.has("messageTimestamp")) {
                    double time = 0;
                    Object obj = msg.get("messageTimestamp");
                    if (obj instanceof Double) {
                        time = (Double) obj;
                    } else {
                        if (obj instanceof String) {
                            time = Double.parseDouble((String) obj);
                        } else {
                            if (obj instanceof Integer) {
                                time = (Integer) obj;
                            }
                        }
                    }
                    //Removing the scientific notation
                    timestamp = new BigDecimal(String.valueOf(time)).stripTrailingZeros().toPlainString();
                }

                values.put("timestamp", timestamp);
                values.put("conversationid", conversationId);
                // A message is identified by timestamp, sender and conversation, so an entry
                // fetched again by an overlapping history page updates the stored row instead of
                // adding a second one. The update keeps the existing read flag because values
                // carries none.
                if (!messageExists(timestamp, senderId, conversationId)) {
                    //New message
                    if (!registrant.getStringOrDefault("id", "").equals(senderId)) {
                        //If message is received from other participant
                        if (currentConversationId != null && currentConversationId.equals(conversationId)) {
                            //If room is opened
                            values.put("read", "1");
                        } else {
                            values.put("read", "0");
                        }
                    } else {
                        //message sent by me
                        values.put("read", "1");
                    }
                    // A new row carries the read flag chosen above. For example, with
                    // currentConversationId 7, a message from someone else in conversation 7 is
                    // stored read and one in conversation 8 unread; the signed-in registrant's own
                    // messages are always stored read.
                    AppDatabase.insertRow("conversationmessage", values);
                } else {
                    //Message already stored: update it
                    AppDatabase.updateWhere("conversationmessage", values, "timestamp = '" + escapeSql(timestamp) + "' AND senderid = '" + escapeSql(senderId) + "' AND conversationid = '" + escapeSql(conversationId) + "'");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys that publishMessage encrypts and insertIncomingMessage decrypts when the event enables
     * encryption; isVideoCallStatusMsg and the push sections are not listed and travel
     * unencrypted.
     */
    public static final List<String> encryptedFields = Arrays.asList("messageBody", "messageImageUrl", "messagePayload", "messageSenderId", "messageTimestamp", "messageConversationId", "messageIsDeleted", "isNotification");

    /**
     * Sends a broadcast with empty extras whose action is the package name, a dot, then the given
     * suffix, matching registerActionReceiver.
     */
    private static void sendBundleBroadcast(Context context, String action) {
        if (context != null) FeatureFlags.sendBroadcast(context, context.getPackageName() + "." + action, new Bundle());
    }

    /**
     * Matches the exact stored timestamp text, so callers must pass the normalized form that
     * insertIncomingMessage produces.
     */
    public static boolean messageExists(String timeStamp, String senderId, String conversationId) {
        String query = "SELECT * FROM conversationmessage WHERE timestamp = '" + escapeSql(timeStamp) + "' AND senderid = '" + escapeSql(senderId) + "' AND conversationid = '" + escapeSql(conversationId) + "'";
        List<DataRow> matches = AppDatabase.rawQueryRows(query);
        return matches.size() > 0;
    }

    @Override
    public Object doTask(String task, Object param) {
        String eventId = "", conversationId = "";
        switch (task) {
            case "Get_Channel_Task":
                if (param != null) {
                    PNMessageResult pnMessageResult = (PNMessageResult) param;
                    JsonElement messageJson = pnMessageResult.getMessage();
                    if (messageJson != null) {
                        try {
                            JSONObject pnPayload = new JSONObject(messageJson.toString());
                            conversationId = pnPayload.optString("messageConversationId");
                            if (pnPayload.has("pn_apns")) {
                                JSONObject pnApns = pnPayload.getJSONObject("pn_apns");
                                if (pnApns.has("aps")) {
                                    JSONObject aps = pnApns.getJSONObject("aps");
                                    if (aps.has("payload")) {
                                        JSONObject alert = aps.getJSONObject("payload");
                                        if (alert.has("eventid") && !alert.isNull("eventid"))
                                            eventId = alert.getString("eventid");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (StringUtil.isBlankOrNull(eventId))
                    eventId = EventManager.getInstance().getEventId();

                // The sync switches EventManager to the message's event as a side effect. The push
                // handler runs only when the sync succeeds and the conversation row exists locally
                // afterwards.
                if (updateChannelSubscriptions(
                        getContext(),
                        TCApplication.getPubNubForKey(eventId),
                        eventId
                ) && AppDatabase.getRowWhere("conversation", "id", conversationId).hasValue("id")) {
                    //notify user (once the re-sync knows the conversation: else handleMessage would ask again, without end)
                    PushMessageCallback.handleMessage(getContext(), (PNMessageResult) param);
                }
        }
        return null;
    }

    @Override
    public void onTaskPreExecute(String task) {
    }

    @Override
    public void onTaskComplete(String task, Object param) {
    }

    @Override
    public void onTaskCancelled(String task, Object param) {
    }

    @Override
    public Context getContext() {
        // doTask uses this context, which outlives any screen that was open when the message
        // arrived.
        return TCApplication.getInstance().getApplicationContext();
    }

    /**
     * Fetches the event's conversations with conversation/get and brings PubNub in line with them.
     * It stores each conversation, drops push and subscription for channels no longer listed or
     * replaced, then subscribes and registers push for every stored channel of the event plus the
     * registrant's personal channel. Returns false for a blank event id or a JSONException; a
     * non-200 status still returns true.
     */
    private static boolean updateChannelSubscriptions(Context context, PubNub pubNub, String eventId) {
        if (StringUtil.isBlankOrNull(eventId)) {
            AppConstants.Logger.log("Pubnub", "Get Channel Failed : Event Id not found");
            return false;
        }
        // The current event is switched first, and the registrant is then looked up for that
        // EventManager; the switch persists after this returns.
        EventManager.getInstance().setEventId(context, eventId);
        DataRow registrant = LoginManager.getRegistrantFor(context, EventManager.getInstance());
        String registrantId = registrant.getString("id");

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("registrantid", registrantId));
        String response = ServerApi.postLegacy("conversation/get", params, context, true);

        String activeChannel = null, conversationId = null;
        // The active conversation comes from the event's messagingsettings row; its stored channel
        // id is read before the sync so that a changed channel can be detected below.
        conversationId = AppDatabase.getRowWhere("messagingsettings", "eventid", eventId).getString("conversationid");
        if (conversationId != null) {
            activeChannel = AppDatabase.getRowWhere("conversation", "id", conversationId).getString("pubnubchannelid");
        }
        try {

            // Read before the response is parsed, so these rows reflect the channels stored before
            // this sync, which the removal step compares against.
            List<DataRow> existingChannels = AppDatabase.queryWhere("conversation", "eventid", eventId);
            List<String> updatedChannelIds = new ArrayList<>();
            JSONObject responseObj = new JSONObject(response);
            String refreshToken = PushUtil.getStoredRegistrationId(context);
            // With any other status updatedChannelIds stays empty, so every stored channel of the
            // event goes on the removal list; the subscribe step then reads those same rows back
            // and subscribes them again.
            if (responseObj.has("status") && responseObj.getString("status").equals("200")) {
                JSONArray conversations = responseObj.getJSONArray("data");

                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject conversation = conversations.getJSONObject(i);
                    // check if active channel has changed
                    if (activeChannel != null && conversationId != null &&
                            conversationId.equals(conversation.getString("id")) && !activeChannel.equals(conversation.getString("pubnubchannelid"))) {

                        //change active channel

                        List<String> chnls = new ArrayList<>();
                        chnls.add(activeChannel);
                        // When the server reports a new channel for the active conversation, the
                        // old channel loses push and subscription and the conversation's stored
                        // messages are deleted; the new channel is subscribed together with the
                        // rest below.
                        pubNub.removePushNotificationsFromChannels()
                                .deviceId(refreshToken)
                                .channels(chnls)
                                .pushType(PNPushType.GCM)
                                .async(new PNCallback<PNPushRemoveChannelResult>() {
                                    @Override
                                    public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                                    }
                                });
                        pubNub.unsubscribe().channels(chnls).execute();
                        AppDatabase.deleteByColumn("conversationmessage", "conversationid", conversationId);
                    }
                    // Ids the server still lists, used below to find stored conversations it no
                    // longer returns.
                    updatedChannelIds.add(conversation.getString("id"));
                    if (activeChannel != null && conversationId != null &&
                            conversationId.equals(conversation.getString("id")) && !activeChannel.equals(conversation.getString("pubnubchannelid"))) {
                        //clear old messages
                        AppDatabase.deleteByColumn("conversationmessage", "conversationid", conversationId);
                    }
                    //save the conversations to DB
                    JsonSyncParser2.parseConversation(conversation, LoginManager.getRegistrantIdFor(context, EventManager.getInstance()));
                }
            }
            List<String> allChannelsToRemove = new ArrayList<>();
            for (DataRow existingChannel : existingChannels) {
                // Rows without an id or a channel are skipped; a stored conversation missing from
                // the server list has its channel put on the removal list.
                if (!existingChannel.hasValue("id") || !existingChannel.hasValue("pubnubchannelid"))
                    continue;//skip row without id
                // if channel is subscribed currently and not present in updated list
                if (!updatedChannelIds.contains(existingChannel.getString("id")))
                    allChannelsToRemove.add(existingChannel.getString("pubnubchannelid"));//unsubscribe channel
            }

            // The callbacks ignore the result, so a failed push removal is neither retried nor
            // reported.
            pubNub.removePushNotificationsFromChannels()
                    .deviceId(refreshToken)
                    .channels(allChannelsToRemove)
                    .pushType(PNPushType.GCM)
                    .async(new PNCallback<PNPushRemoveChannelResult>() {
                        @Override
                        public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                        }
                    });
            pubNub.unsubscribe().channels(allChannelsToRemove).execute();

            //update list of channels
            List<DataRow> updatedList = AppDatabase.queryWhere("conversation", "eventid", eventId);
            // The subscribe list is rebuilt from the database after parsing, so it holds every
            // conversation row of the event as now stored, new ones included; the personal channel
            // is appended when the registrant has one.
            List<String> updatedChannelIdsFinal = new ArrayList<>();
            for (DataRow channel : updatedList) {
                updatedChannelIdsFinal.add(channel.getString("pubnubchannelid"));
            }
            if (registrant.hasValue("pubnubchannelid")) {
                updatedChannelIdsFinal.add(registrant.getString("pubnubchannelid"));
            }

            SubscribeBuilder builder = pubNub.subscribe();
            builder.channels(updatedChannelIdsFinal);
            builder.execute();
            //registration code for push notifications
            if (PushUtil.isEventEnabled(EventManager.getInstance().getEventId())) {
                // Push follows the event's setting: an enabled event registers every channel for
                // GCM with the stored device token, and a disabled one removes the same channels.
                pubNub.addPushNotificationsOnChannels()
                        .channels(updatedChannelIdsFinal)
                        .pushType(PNPushType.GCM)
                        .deviceId(refreshToken)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                            }
                        });
            } else {
                //push is disabled for this event: unregister the channels
                pubNub.removePushNotificationsFromChannels()
                        .deviceId(refreshToken)
                        .channels(updatedChannelIdsFinal)
                        .pushType(PNPushType.GCM)
                        .async(new PNCallback<PNPushRemoveChannelResult>() {
                            @Override
                            public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                            }
                        });
            }
            // true here means the response parsed, not that the server answered 200.
            return true;
        } catch (JSONException e) {
            AppConstants.Logger.log("Pubnub", "Error while getting channels : " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs updateChannelSubscriptions in the background with the default PubNub instance and
     * reports through broadcasts and an optional ActionCallback; on success it starts a history
     * fetch unless one is already running.
     */
    public static class GetChannelsTask extends AsyncTask<Void, String, Boolean> {
        Context context;
        ActionCallback listener;
        /**
         * Event to sync; null or blank means the current event at run time.
         */
        private String eventId;

        public GetChannelsTask(Context context, ActionCallback listener) {
            this.context = context;
            this.listener = listener;
        }

        public GetChannelsTask(Context context, ActionCallback listener, String eventId) {
            this.context = context;
            this.listener = listener;
            this.eventId = eventId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A null context or a missing PubNub instance gives false, which onPostExecute reports
            // as an error.
            if (context == null) {
                return false;
            }
            if (TCApplication.getPubNub() != null) {
                if (StringUtil.isBlankOrNull(eventId))
                    return updateChannelSubscriptions(
                            context, TCApplication.getPubNub(),
                            EventManager.getInstance().getEventId());
                else
                    return updateChannelSubscriptions(
                            context, TCApplication.getPubNub(), eventId);

            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context != null) {
                sendBundleBroadcast(context, "TC.PUBNUB.loading_channels_started");
                AppConstants.Logger.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");
                if (listener != null) {
                    listener.onStarted();
                }
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On success the completed broadcast is sent here, and HistoryFetchTask sends it again
            // when its channels finish, so receivers can get it more than once per refresh.
            if (aBoolean) {
                if (context != null) {
                    if (context != null) {
                        sendBundleBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                        AppConstants.Logger.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");

                        // historyRunning is read here on the main thread and set in
                        // HistoryFetchTask.onPreExecute, which also cancels a duplicate.
                        if (!historyRunning) new HistoryFetchTask(context).execute();
                    }
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            } else {
                if (context != null) {
                    if (context != null) {
                        sendBundleBroadcast(context, "TC.PUBNUB.loading_channels_error");
                        AppConstants.Logger.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");
                    }
                    if (listener != null) {
                        // The listener gets a fixed message whatever caused the failure.
                        listener.onFailed("Something went wrong");
                    }
                }
            }
        }
    }

    /**
     * Fetches the message history of every conversation channel and of the personal channel.
     */
    public static class HistoryFetchTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Used for database lookups and broadcasts, including from history callbacks that can run
         * after the task has finished.
         */
        Context context;

        public HistoryFetchTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the check and the set cannot race with
            // another task's onPreExecute. A duplicate cancels itself, so onCancelled follows
            // instead of onPostExecute and the flag stays with the running task.
            if (historyRunning) {
                cancel(true);
            } else {
                historyRunning = true;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The flag clears when doInBackground returns, which happens once the requests are
            // issued; their asynchronous responses and further pages can still be arriving.
            historyRunning = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returning early with nothing fetched means this task sends no completed broadcast.
            if (context == null) return true;
            if (TCApplication.getPubNub() == null) {
                return true;
            }

            // All conversation rows are used, not only the current event's, so channels of every
            // stored event are refreshed.
            List<DataRow> channelRows = AppDatabase.queryAll("conversation");//getting list of channels for all events

            // fetch personal channel here...
            DataRow personalChannel = new DataRow();
            DataRow registrant = LoginManager.getRegistrant(context);

            // The personal channel is a pseudo-row with no id; its name is the marker checked when
            // calling fetchHistory, and its start point is the last timestamp saved by
            // storeLastMessageTime.
            personalChannel.values.put("name", "personal channel");
            personalChannel.values.put("lastmessagedate", registrant.getString("pubnubchannellastmessagedate"));
            personalChannel.values.put("pubnubchannelid", registrant.getString("pubnubchannelid"));

            channelRows.add(personalChannel);

            AppConstants.Logger.log("FRD_REF", "history counter = 0");
            // Set before any request is issued, so markChannelProcessed compares against the full
            // count; for example, 4 conversations give channelCount 5.
            channelCount = channelRows.size();
            channelsProcessed = 0;
            //every channel needs its own history call
            for (final DataRow channelRow : channelRows) {
                AppConstants.Logger.log("PubNub", "Fetching history for msg : " + channelRow.getString("name") + " : " + channelRow.getString("lastmessagedate") + " : " + channelRow.getString("pubnubchannelid"));
                try {
                    //seconds to PubNub time token
                    long start = channelRow.getString("lastmessagedate") == null ? 0 : new Double(Double.valueOf(channelRow.getString("lastmessagedate")) * 10000000).longValue();

                    // lastmessagedate holds the newest message's timestamp in seconds, as written
                    // by updateConversationSummary. Multiplying by 10,000,000 gives PubNub's 100
                    // ns timetoken units, so 12.5 becomes 125000000; a missing date starts from 0.
                    // fetchHistory adds 1 so the stored last message is not fetched again.
                    fetchHistory(channelRow.getString("id"), channelRow.getString("pubnubchannelid"), start, "personal channel".equals(channelRow.getString("name")));

                } catch (Exception e) {
                    // A synchronous failure, such as an unparsable lastmessagedate, still counts
                    // the channel as processed and refreshes its summary, so the completed
                    // broadcast can still fire.
                    AppConstants.Logger.log("FRD_PUB_LIFE", "Async loop iteration: " + channelsProcessed + " / " + channelCount + " THREW ERROR : " + e.getMessage());
                    e.printStackTrace();
                    updateConversationSummary(context, channelRow.getString("id"));
                    if (markChannelProcessed()) {
                        sendBundleBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                        AppConstants.Logger.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                    }
                }
            }

            return true;
        }
        /**
         * Saves the personal channel's last message timestamp on the registrant row so the next
         * run starts its history after it. Entries that are not JSON objects are ignored, and
         * failures are only logged.
         */
        private void storeLastMessageTime(JsonElement entry) {
            AppConstants.Logger.log("PubNub", "Updating last message time : " + entry.toString());
            if (entry.isJsonObject()) {
                try {
                    JSONObject jsonObject = new JSONObject(entry.toString());
                    double timeStamp = jsonObject.getDouble("messageTimestamp");
                    DataRow registrant = LoginManager.getRegistrant(context);
                    String whereClause = "id =?";
                    String[] whereArgs = new String[]{registrant.getString("id")};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("pubnubchannellastmessagedate", timeStamp);
                    AppDatabase.updateRows("registrant", contentValues, whereClause, whereArgs);
                } catch (Exception e) {
                    AppConstants.Logger.log("PubNub", "Error while storing registrant last message time stamp : " + e.getMessage());
                }
            }
        }

        /**
         * Requests one page of history after startToken, oldest first, stores it in one
         * transaction and refreshes the conversation summary. When a stored page ends at a
         * positive timetoken, it calls itself from that token for the next page; the channel is
         * counted as processed only when paging stops.
         */
        private void fetchHistory(final String conversationId, String channel, long startToken, final boolean isRegistrantChannel) {
            AppConstants.Logger.log("Pubnub", "Fetching history for : " + channel + " : " + startToken + " : " + isRegistrantChannel);
            TCApplication.getPubNub().history()
                    .channel(channel) // where to fetch history from
                    .start(startToken + 1)// we have already fetched the msg of token = startToken
                    .reverse(true)
                    .async(new PNCallback<PNHistoryResult>() {
                        @Override public void onResponse(PNHistoryResult result, PNStatus status) {
                            // handle response.
                            if (result != null) {
                                AppConstants.Logger.log("Pubnub", "History Result : " + result.getStartTimetoken() + " : " + result.getEndTimetoken());
                                boolean updated = false;
                                try {
                                    AppConstants.Logger.log("FRD_PUB_LIFE", "Async loop iteration: " + channelsProcessed + " / " + channelCount);
                                    List<PNHistoryItemResult> messages = result.getMessages();
                                    int size = messages == null ? 0 : messages.size();
                                    // An empty page means the channel has nothing newer, and
                                    // morePages is then false.
                                    if (size > 0) {
                                        AppConstants.Logger.log("PubNub", "History message count : " + messages.size());
                                        // The inserts and the summary update share one
                                        // transaction, so a failure part-way rolls back the whole
                                        // page; the exception is printed, updated stays false, and
                                        // paging ends for this channel.
                                        AppDatabase.beginTransaction();
                                        try {
                                            for (PNHistoryItemResult historyItemResult : messages) {
                                                insertIncomingMessage(context, historyItemResult.getEntry());
                                            }
                                            // In a reverse-ordered page the last entry is the
                                            // newest, so its timestamp becomes the personal
                                            // channel's next start.
                                            if (isRegistrantChannel) {
                                                //set last msg read
                                                JsonElement adapter = messages.get(size - 1).getEntry();
                                                AppConstants.Logger.log("PubNub", "History last message time : " + adapter.toString());
                                                storeLastMessageTime(adapter);
                                            }
                                            // For the personal channel conversationId is null,
                                            // because its pseudo-row has no id.
                                            updateConversationSummary(context, conversationId);
                                            AppDatabase.setTransactionSuccessful();
                                        } finally {
                                            AppDatabase.endTransaction();
                                        }
                                        updated = true;

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Paging continues only after a page was stored; an empty or
                                // failed page ends it even when the end timetoken is positive.
                                boolean morePages = updated && 0L < result.getEndTimetoken();
                                if (!morePages && markChannelProcessed()) {
                                    sendBundleBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                                    AppConstants.Logger.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history");
                                }
                                // This action is the package name directly followed by
                                // ACTION_UPDATE_LAUNCHER, without the dot that sendBundleBroadcast
                                // adds, so receivers must register that exact string.
                                if (updated) {
                                    Bundle args = new Bundle();
                                    args.putString("MODULE_TYPE_ID", "101");
                                    FeatureFlags.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", args);
                                }
                                // The next page starts from this page's end timetoken;
                                // fetchHistory adds 1, so the last message of this page is not
                                // requested again.
                                if (morePages)
                                    fetchHistory(conversationId, channel, result.getEndTimetoken(), isRegistrantChannel);
                            }
                            // Sent after every response, even a null result, so listeners hear
                            // once per page.
                            FeatureFlags.sendBroadcast(
                                    context,
                                    context.getPackageName() + ".TC.PUBNUB.message_received",
                                    new Bundle()
                            );
                        }
                    });
        }

    }
    /**
     * Creates a conversation for the current event through conversation/add, stores it, subscribes
     * to its channel and reports the new id to the UploadCallback once the background work is
     * done.
     */
    public static class CreateConversationTask extends AsyncTask<Void, String, String> {
        TCActivity activity;
        /**
         * Holds the value passed as eventId, which the one-on-one helpers fill with a registrant
         * id; it is sent as the registrants list.
         */
        String eventId;

        UploadCallback listener;

        /**
         * Set only when the server answers 200 with an id; onPostExecute reports success exactly
         * when it is non-null.
         */
        String createdConversationId = null;
        boolean isExhibitor = false;
        public CreateConversationTask(TCActivity context, String eventId, UploadCallback listener, boolean isExhibitor) {
            this.activity = context;
            this.eventId = eventId;
            this.listener = listener;
            this.isExhibitor = isExhibitor;
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (activity != null) {
                DataRow registrant1 = LoginManager.getRegistrant(activity);

                // Wraps the id as a one-element list, so 42 becomes [42].
                String registrants = "[" + eventId + "]";
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                if(isExhibitor) params.add(new BasicNameValuePair("exid", "1"));
                // The client proposes a random channel id, but the channel subscribed below is the
                // pubnubchannelid the server returns.
                params.add(new BasicNameValuePair("pubnubchannelid", UUID.randomUUID().toString()));
                params.add(new BasicNameValuePair("registrants", registrants));

                String jsonResponse = ServerApi.postAuthenticated("conversation/add",
                        params, activity);
                try {
                    JSONObject obj = new JSONObject(jsonResponse);
                    if (obj.has("status") && obj.getString("status").equals("200")) {
                        // parse conversation here
                        JSONObject conversation = obj.getJSONObject("data");
                        JsonSyncParser2.parseConversation(conversation, LoginManager.getRegistrantId(activity));
                        String pnChannelId = null, id = null;
                        if(conversation.has("id")){
                            id = conversation.getInt("id") +"";
                            createdConversationId = id;
                        }
                        if(conversation.has("pubnubchannelid")){
                            pnChannelId = conversation.getString("pubnubchannelid");
                        }
                        subscribeToChannel(activity, pnChannelId);
                    }

                } catch (JSONException je) {
                    // onPostExecute ignores the returned string; only createdConversationId
                    // decides which callback runs.
                    return "Something went wrong";
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (listener != null) {
                if (createdConversationId != null) {
                    listener.onSuccess(createdConversationId);
                } else {
                    listener.onError("Something went wrong, this should not happen");
                }
            }
        }
    }

    /**
     * Subscribes the default PubNub instance to one channel and, when push is enabled for the
     * current event, registers that channel for GCM with the stored device token; a null channel
     * or a missing instance does nothing.
     */
    public static void subscribeToChannel(Context context, String channelId) {
        if (channelId == null || TCApplication.getPubNub() == null) {//make sure we have a pubnub instance
            return;
        }
        List<String> updatedChannelIdsFinal = new ArrayList<>();
        updatedChannelIdsFinal.add(channelId);
        SubscribeBuilder builder = TCApplication.getPubNub().subscribe();
        builder.channels(updatedChannelIdsFinal);
        builder.execute();
        String refreshToken = PushUtil.getStoredRegistrationId(context);
        //registration code for push notifications
        if (PushUtil.isEventEnabled(EventManager.getInstance().getEventId())) {
            TCApplication.getPubNub().addPushNotificationsOnChannels()
                    .channels(updatedChannelIdsFinal)
                    .pushType(PNPushType.GCM)
                    .deviceId(refreshToken)
                    .async(new PNCallback<PNPushAddChannelResult>() {
                        @Override
                        public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                        }
                    });
        }
    }

    /**
     * The four senders differ only in which publishMessage slot gets their text. Video call status
     * and text messages use the body, the image message sends its timeStamp argument as the body
     * along with the URL, and the payload message sends only the payload.
     */
    public static void sendVideoCallStatus(TCActivity context, String msg, String conversationId) {
        publishMessage(context, msg, null, null, conversationId, true);
    }

    public static void sendTextMessage(TCActivity context, String conversationId, String msg) {
        publishMessage(context, msg, null, null, conversationId, false);
    }

    public static void sendImageMessage(TCActivity context, String conversationId, String imageUrl, String timeStamp) {
        publishMessage(context, timeStamp, imageUrl, null, conversationId, false);
    }

    public static void sendPayloadMessage(TCActivity context, String conversationId, String payloadMessage) {
        publishMessage(context, null, null, payloadMessage, conversationId, false);
    }

    /* Publish Message */
    private static void publishMessage(final Context context, final String body, final String imageUrl, String payload, final String conversationId, final boolean isVideoCallStatusMsg) {
        // Builds the message with sender, conversation and a timestamp in seconds, encrypts the
        // listed fields when the event requires it, adds APNs and GCM push sections, and publishes
        // to the conversation's channel. A JSON error returns without publishing; a publish error
        // is only logged.
        DataRow conversation = AppDatabase.getRowWhere("conversation", "id", conversationId);
        DataRow registrant = LoginManager.getRegistrant(context);
        final String registrantId = registrant.getString("id");
        // Whole seconds since the epoch as text; insertIncomingMessage normalizes it back to the
        // same text, so its duplicate check matches.
        Long currentTime = System.currentTimeMillis() / 1000;
        String timeStamp = currentTime.toString();
        String displayText, registrantName;

        // The push title is the sender's name, plus " @ " and the room name for a named
        // conversation that has no one-on-one registrant; insertIncomingMessage cuts the title at
        // the @ to recover the name.
        if (conversation.hasValue("one_on_one_registrant_id")) {
            // this is a one on one message, so plain registrant name
            registrantName = registrant.getStringOrDefault("firstname", "") + " " + registrant.getStringOrDefault("name", "");
        } else if (conversation.hasValue("name")) {
            // there is a room
            registrantName = registrant.getStringOrDefault("firstname", "") + " " + registrant.getStringOrDefault("name", "") + " @ " + conversation.getStringOrDefault("name", "");
        } else {
            registrantName = registrant.getStringOrDefault("firstname", "") + " " + registrant.getStringOrDefault("name", "");
        }
        // Only the push text gets the fixed prefix for image messages; the body field is sent
        // unchanged.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            displayText = "\uD83D\uDCF7" + body;
        } else {
            displayText = body;
        }
        JSONObject messageObject = new JSONObject();
        try {
            // org.json removes a key whose value is put as null, so a missing image URL or payload
            // leaves that key out of the message.
            messageObject.put("messageBody", body);
            messageObject.put("messageImageUrl", imageUrl);
            messageObject.put("messagePayload", payload);
            messageObject.put("messageSenderId", registrantId);
            messageObject.put("messageTimestamp", timeStamp);
            messageObject.put("messageConversationId", conversationId);

            // Sent as the number 1, so the encryption loop below, which encrypts only strings,
            // leaves it readable.
            if (isVideoCallStatusMsg)
                messageObject.put("isVideoCallStatusMsg", 1);

            // Encryption settings of the event
            boolean encryptionEnabled = false;
            String encryptionKey = null;
            DataRow dataRow = AppDatabase.getRowWhere("messagingsettings", "eventid", EventManager.getInstance().getEventId());
            if (dataRow.getStringOrDefault("encryptionenabled", "0").equals("1") && dataRow.hasValue("encryptionkey")) {
                encryptionEnabled = true;
                encryptionKey = dataRow.getString("encryptionkey");
            }
            // Actual encryption
            if (encryptionEnabled && encryptionKey != null) {
                Iterator<String> iterator = messageObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (encryptedFields.contains(key) && messageObject.get(key) instanceof String) {
                        // Each value is wrapped in double quotes before encryption;
                        // insertIncomingMessage strips them after decrypting.
                        messageObject.put(key, TCApplication.getPubNub().encrypt("\"" + messageObject.getString(key) + "\"", encryptionKey));
                    }
                }
            }

            // The push sections are added after encryption, so they stay readable for the push
            // services; doTask reads aps.payload.eventid and insertIncomingMessage reads
            // aps.alert.title from them.
            JSONObject apnsObject = new JSONObject();
            JSONObject apsObject = new JSONObject();
            JSONObject alertObject = new JSONObject();

            alertObject.put("title", registrantName);
            alertObject.put("body", displayText);
            alertObject.put("eventid", EventManager.getInstance().getEventId());
            apsObject.put("alert", alertObject);
            apsObject.put("sound", "default");

            JSONObject payloadObject = new JSONObject();
            payloadObject.put("conversationid",
                    conversationId);
            payloadObject.put(
                    "eventid", EventManager.getInstance().getEventId());
            apsObject.put("payload", payloadObject);
            apnsObject.put("aps", apsObject);

            messageObject.put("pn_apns", apnsObject);

            // The GCM section repeats title, body and ids under data.alert and carries the payload
            // argument as given.
            JSONObject gcmObject = new JSONObject();
            JSONObject datObject = new JSONObject();
            alertObject = new JSONObject();
            alertObject.put("title", registrantName);
            alertObject.put("body", displayText);
            alertObject.put("conversationid", conversationId);
            alertObject.put("messageSenderId", registrantId);
            alertObject.put("eventid", EventManager.getInstance().getEventId());

            gcmObject.put("alert", alertObject);
            gcmObject.put("payload", payload);
            datObject.put("data", gcmObject);

            messageObject.put("pn_gcm", datObject);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        JsonElement jsonCastBody = new JsonParser().parse(messageObject.toString());

        if (TCApplication.getPubNub() != null) {
            // The channel comes from the stored conversation row; the publish result only feeds an
            // error log or, on success, an analytics event.
            TCApplication.getPubNub().publish().channel(conversation.getString("pubnubchannelid"))
                    .message(jsonCastBody).async(new PNCallback<PNPublishResult>() {
                @Override public void onResponse(PNPublishResult result, PNStatus status) {
                    if (status != null) {
                        if (status.isError()) {
                            AppConstants.Logger.log("Pubnub", "Error while sending message : " + body + " : " + status.getErrorData().toString());
                        } else {
                            AnalyticsTracker.instance.trackActionWithExtra("publishmessage","conversation",conversationId,registrantId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns a shared link payload of the form path:launcherId:L/detailId:D into display data
     * (title, subtitle, image and icon) chosen by the launcher's module type.
     */
    public static class ShareLinkData {
        public String title;
        public String subtitle;
        public String imageUrl;
        public int iconResId;
        public boolean dataMissing = false;
        public String moduleTypeId;

        public ShareLinkData(Context context, String title, String completePath) {
            // Both markers are removed and the rest split on slashes, so
            // path:launcherId:12/detailId:34 yields launcherId 12 and detailId 34; any other
            // number of parts leaves every field at its default.
            completePath = completePath.replace("path:launcherId:", "");
            completePath = completePath.replace("detailId:", "");
            String path[] = completePath.split("/");
            if (path.length == 2) {
                String launcherId = path[0], detailId = path[1];

                DataRow launcher = AppDatabase.getRowWhere("launchers", "id", launcherId);
                // A missing moduletypeid defaults to "70", which selects the branch below that
                // shows the no-permission label.
                moduleTypeId = launcher.getStringOrDefault("moduletypeid", "70");
                if (moduleTypeId == null)
                    return;
                boolean moduleAvailable = true;
                DataRow relevantRow = null;
                if (moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.BRAVANO))) {
                    relevantRow = AppDatabase.getRowWhere(LauncherModules.BRAVANO, "id", detailId);

                    this.title = relevantRow.getString("name");
                    this.subtitle = relevantRow.getString("booth");
                    this.imageUrl = relevantRow.getString("imageurl");
                    this.iconResId = R.drawable.icon_share_exhibitor;
                } else if (moduleTypeId.equals(LauncherModules.putSessionsTypeId(LauncherModules.moduleTypeIds).get("sessions"))) {
                    // Sessions get a subtitle of the formatted date, start time, a dash, end time
                    // and the event's zone abbreviation, joined with spaces, unless the stored
                    // date is 00/00/0000. The time pattern prints hours, the letter h, then
                    // minutes.
                    relevantRow = AppDatabase.getRowWhere("sessions", "id", detailId);
                    this.title = relevantRow.getString("name");
                    this.subtitle = "";
                    if (!"00/00/0000".equalsIgnoreCase(relevantRow.getString("date"))) {
                        this.subtitle = StringUtil.joinWithSpace(
                                DateFormatter.formatStoredDateTime(context,
                                        relevantRow.getString("date"),
                                        "dd/MM/yyyy"), DateFormatter.formatParsedEventDate(context, relevantRow.getStringOrDefault("starttime", ""), "HH'h'mm"),
                                "-", DateFormatter.formatParsedEventDate(context, relevantRow.getStringOrDefault("endtime", ""), "HH'h'mm"), DateUtils3.getZoneAbbreviation(EventManager.getInstance().getEventId()));
                    }
                    this.imageUrl = relevantRow.getString("imageurl");
                    this.iconResId = R.drawable.icon_share_session;
                } else if (moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.SPEAKERS))) {
                    relevantRow = AppDatabase.getRowWhere(LauncherModules.SPEAKERS, "id", detailId);

                    this.title = StringUtil.joinWithSpace(relevantRow.getString("firstname"), relevantRow.getString("name"));
                    this.subtitle = relevantRow.getString("company");
                    this.imageUrl = relevantRow.getString("imageurl");
                    this.iconResId = R.drawable.icon_share_speaker;
                } else if (moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.SPONSORS))) {
                    relevantRow = AppDatabase.getRowWhere(LauncherModules.SPONSORS, "id", detailId);
                    this.title = relevantRow.getString("name");
                    this.imageUrl = relevantRow.getString("imageurl");
                    this.iconResId = R.drawable.icon_share_sponsor;

                } else if (moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.ATTENDEES))) {
                    relevantRow = AppDatabase.getRowWhere(LauncherModules.ATTENDEES, "id", detailId);
                    this.title = relevantRow.getString("firstname") + " " + relevantRow.getString("name");
                    this.subtitle = relevantRow.getString("company");
                    this.imageUrl = relevantRow.getString("imageurl");
                    this.iconResId = R.drawable.icon_share_contact;
                } else if (moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.PLACES))) {
                    relevantRow = AppDatabase.getRowWhere(LauncherModules.PLACES, "id", detailId);
                    this.title = relevantRow.getString("title");
                    this.imageUrl = relevantRow.getString("imageurl");
                    this.iconResId = R.drawable.icon_share_places;

                } else if (moduleTypeId.equals("102")) {
                    moduleAvailable = true;
                    this.iconResId = R.drawable.icon_acces_denied;
                    // Here title is the constructor parameter, which shadows the field, so the
                    // subtitle becomes the caller's text and this.title is left unset.
                    subtitle = title;
                } else if (moduleTypeId.equals("70")) {
                    moduleAvailable = false;
                    this.title = AppPrefs.getLabel("inbox_error_no_permission");
                    this.iconResId = R.drawable.icon_acces_denied;
                    // title again means the parameter, so the subtitle is the caller's text rather
                    // than the label just assigned.
                    subtitle = title;
                }
                if (moduleAvailable && !StringUtil.isBlankOrNull(this.title)) {
                    StringUtil.initials(this.title);
                }
                // dataMissing flags a known module type whose detail row has an empty values map;
                // types 102 and 70 and any other unmatched type have no row and never set it.
                if (!moduleTypeId.equals("102") && relevantRow != null) {
                    if (relevantRow.values != null && relevantRow.values.size() == 0) {
                        dataMissing = true;
                    }
                }
            }
        }
    }
}
