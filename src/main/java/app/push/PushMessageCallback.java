/*
 * Turns PubNub subscribe events into chat updates. Only message events do any work, and they all
 * go through the static handleMessage. It parses the payload, decrypts the configured fields,
 * reads the notification text from the pn_apns section, then looks up the conversation locally.
 * Messages for unknown conversations are handed to ChatManager. Known ones may raise a local
 * notification and are always stored, summarised and broadcast. The other callbacks are empty, and
 * the stored context is the only state.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.NotificationHelper;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import app.chat.ChatManager;
import app.database.AppDatabase;

import inbox.LoginManager;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Subscribe listener holding one context. Message handling lives in the static handleMessage,
 * which needs only a context and the message result.
 */
public class PushMessageCallback extends SubscribeCallback {
    /**
     * Context passed into every handleMessage call; the ChatManager hand-off uses its application
     * context.
     */
    private Context appContext;

    public PushMessageCallback(Context context) {

        appContext = context;
    }

    /**
     * Status categories are only told apart and no branch acts, so connection changes never affect
     * message handling.
     */
    @Override
    public void status(PubNub pubnub, PNStatus status) {
        if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
            // This event happens when radio / connectivity is lost
        } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
            // Connect event
        } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
        } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
        }
    }

    /**
     * Every subscribe message is delegated to handleMessage with the context given at
     * construction.
     */
    @Override
    public void message(PubNub pubnub, final PNMessageResult message) {
        // Handle new message stored in message.message
        handleMessage(appContext, message);
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {

    }

    /**
     * The whole body sits in one try, so any parse or lookup failure is printed and the message is
     * dropped with no notification, storage or broadcast.
     */
    public static void handleMessage(Context appContext, PNMessageResult message) {
        try {

            JsonElement object = message.getMessage();

            AppConstants.Logger.logWithTag("PubNub", "Received msg : " + object);
            // The Gson element is re-parsed as an org.json object so its keys can be iterated and
            // its values replaced in place.
            JSONObject json = new JSONObject(object.toString());

            AppConstants.Logger.logWithTag("PUSH_NOTI PUBNUB", json.toString());
            // The messaging settings row for the current event decides whether decryption runs.
            DataRow row = AppDatabase.getRowWhere("messagingsettings", "eventid", EventManager.getInstance().getEventId());
            // Decryption failures are caught separately, so a failure here leaves the json as
            // received and handling goes on.
            try {
                // Decrypt the encrypted fields in place when encryption is enabled
                String isEncrypted = row.getHtmlOrDefault("encryptionenabled", "0");
                if (isEncrypted.equals("1")) {
                    String encryptionKey = "";
                    // Without a stored key nothing is decrypted, even when encryption is enabled.
                    if (row.hasValue("encryptionkey")) {
                        encryptionKey = row.getHtml("encryptionkey");

                        Iterator<String> keys = json.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (ChatManager.encryptedFields.contains(key)) {
                                // Only string values under keys listed in
                                // ChatManager.encryptedFields are decrypted; values of other types
                                // are left as they are.
                                if (json.get(key) instanceof String) {
                                    String jsonValue = encryptionKey;
                                    String value = json.getString(key);
                                    String decrypt = TCApplication.getPubNub().decrypt(value, jsonValue);
                                    // Quotes are stripped from the decrypted text before it
                                    // replaces the ciphertext under the same key.
                                    value = StringUtil.stripQuotes(decrypt);
                                    json.put(key, value);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String content = null;
            String conversationId = null;
            String senderId = null;

            String eventId = null;
            String title = null;
            boolean isNotification;

            // Title and body come only from pn_apns.aps.alert, and eventId only from aps.payload.
            // A missing or null title or body stays null. For example,
            // {"pn_apns":{"aps":{"alert":{"body":"Hi"}}}} gives content "Hi" and title null.
            JSONObject pn_apns = null;
            JSONObject aps = null;
            JSONObject alert = null;

            if (json.has("pn_apns")) {
                pn_apns = json.getJSONObject("pn_apns");

                if (pn_apns.has("aps")) {
                    aps = pn_apns.getJSONObject("aps");
                    if (aps.has("alert")) {
                        alert = aps.getJSONObject("alert");

                        if (alert.has("title") && !alert.isNull("title")) {
                            title = alert.getString("title");
                        }
                        if (alert.has("body") && !alert.isNull("body")) {
                            content = alert.getString("body");
                        }
                    }

                    if (aps.has("payload")) {
                        JSONObject pay = aps.getJSONObject("payload");

                        if (pay.has("eventid")) {
                            eventId = pay.getString("eventid");
                        }

                    }
                }
            }

            // optString returns an empty string when a key is missing, so conversationId and
            // senderId are never null from here on.
            conversationId = json.optString("messageConversationId");
            senderId = json.optString("messageSenderId");
            json.optString("messageTimestamp");
            json.optString("messageBody");
            json.optString("messagePayload");
            // isNotification is true only for the exact string "1".
            isNotification = json.optString("isNotification", "0").equals("1") ? true : false;

            DataRow conversation = AppDatabase.getRowWhere("conversation", "id", conversationId);

            AppDatabase.getRowWhere("registrant", "id", senderId);
            // A conversation with no local id is passed to ChatManager.onChannelMessage, and
            // nothing else runs here.
            if(!conversation.hasValue("id")) {
                new ChatManager().onChannelMessage(appContext.getApplicationContext(), message);
                return;
            }

            Integer.parseInt(conversation.getHtmlOrDefault("unreadcount", "0"));
            // The conversation id doubles as the notification id, so each conversation gets its
            // own id. A non-numeric id throws, and the outer catch ends handling.
            int notificationId = Integer.parseInt(conversationId);
            boolean isMessageSentByMe = false;

            // A message whose sender matches the logged-in registrant never raises a notification.
            if (senderId != null) {
                isMessageSentByMe = senderId.equals(LoginManager.getRegistrantId(appContext));
            }

            // The event id from the payload wins; the conversation's stored eventid is only the
            // fallback.
            if (eventId == null && conversation.hasValue("eventid")) {
                eventId = conversation.getHtml("eventid");
            }

            // A conversation id equal, ignoring case, to ChatManager.currentConversationId
            // suppresses the notification.
            boolean isInCurrentConversation = false;
            String conversationIdonpause = ChatManager.currentConversationId;
            if (conversationIdonpause != null) {
                if (conversationId.equalsIgnoreCase(conversationIdonpause)) {
                    isInCurrentConversation = true;
                }
            }

            // A missing muted value defaults to "0", so the conversation counts as unmuted.
            if (conversation.getHtml("muted") == null) {
                conversation.put("muted", "0");
            }

            if (conversation.getHtml("muted") == null) {
                conversation.put("muted", "0");
            }

            // A notification needs all of these: an unmuted conversation, an event that is missing
            // or enabled, a message not sent by this user, and a conversation other than the
            // current one.
            if (conversation.hasValue("id") &&
                    conversation.getHtmlOrDefault("muted", "0").equals("0")) {

                if ((eventId == null || PushUtil.isEventEnabled(eventId)) && !isMessageSentByMe && !isInCurrentConversation) {

                    // Tapping the notification opens SplashPicker with the conversation and event
                    // ids. The flags clear any existing task so it starts anew.
                    final Intent notificationIntent = new Intent(appContext, SplashPicker.class);
                    notificationIntent.putExtra("notificationClicked", true);
                    notificationIntent.putExtra("eventid", eventId);
                    notificationIntent.putExtra("isNotification", isNotification);
                    notificationIntent.putExtra("conversationId", "" + conversationId);

                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    AppConstants.Logger.logWithTag("FRD_GCM", "TCSUBSCRIBECALLBACK " + content);
                    // Second gate: the current event must also be enabled, and the payload must
                    // carry an alert body.
                    if (PushUtil.isEventEnabled(EventManager.getInstance().getEventId()) && content != null) {
                        // Session conversations get no notification
                        if (conversation.getHtmlOrDefault("is_session_conversation", "0").equalsIgnoreCase("0")) {
                            NotificationHelper.showNotification(appContext, notificationId, title, content, notificationIntent, R.drawable.icon_chat);
                        }
                    }
                }
            }
            // Storage and broadcasts run for every known conversation, whether or not a
            // notification was shown or the conversation is muted.
            if (conversation.hasValue("id")) {
                    // Stores the raw Gson payload, not the decrypted json.
                    ChatManager.insertIncomingMessage(appContext, message.getMessage());

                    // Runs after the insert. Listeners then get a message_received broadcast
                    // carrying the conversation id and the notification flag.
                    ChatManager.updateConversationSummary(appContext, conversationId);
                    final Bundle data = new Bundle();
                    data.putString("conversationid", conversationId);
                    data.putBoolean("isNotification", isNotification);

                    FeatureFlags.sendBroadcast(appContext, appContext.getPackageName() + ".TC.PUBNUB.message_received", data);
                    Bundle bundle = new Bundle();
                    // A second broadcast sends module type "101" to the launcher update action.
                    bundle.putString("MODULE_TYPE_ID", "101");
                    FeatureFlags.sendBroadcast(appContext, appContext.getPackageName() + "ACTION_UPDATE_LAUNCHER", bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Message actions, signals and object events are received but ignored.
     */
    @Override
    public void messageAction(PubNub pubnub, PNMessageActionResult messageActionResult) {

    }

    @Override
    public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

    }

    @Override
    public void user(PubNub pubnub, PNUserResult pnUserResult) {

    }

    @Override
    public void space(PubNub pubnub, PNSpaceResult pnSpaceResult) {

    }

    @Override
    public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult) {

    }
}
