package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.melvovio.app.fcm.FCMFirebaseMessagingService;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.melvovio.app.utils.ServerUrls;

import backend.BackendServer;
import pubnub.PubNubServer;

/**
 * Chat over PubNub (through the PubNub stand-in): the inbox from ChatManager's sync, a
 * conversation that sends and receives, and messages that arrive while elsewhere in the app.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class ChatTest extends AppTest {

    @BeforeClass
    public static void startPubNubServer() throws Exception {
        startPubNub();
    }

    @AfterClass
    public static void stopPubNubServer() {
        PubNubServer.stop();
    }

    /** A message as another client (Linus's phone) publishes it to the conversation's channel. */
    static JsonObject fromLinus(String conversationId, String text) {
        return message(conversationId, "6002", "Linus Pauling", text);
    }

    static JsonObject message(String conversationId, String senderId, String title, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("messageBody", text);
        m.addProperty("messageSenderId", senderId);
        m.addProperty("messageTimestamp", String.valueOf(System.currentTimeMillis() / 1000));
        m.addProperty("messageConversationId", conversationId);
        JsonObject alert = new JsonObject();
        alert.addProperty("title", title);
        alert.addProperty("body", text);
        JsonObject aps = new JsonObject();
        aps.add("alert", alert);
        JsonObject apns = new JsonObject();
        apns.add("aps", aps);
        m.add("pn_apns", apns);
        return m;
    }

    /** The launcher tile's text: its title and, while anything is unread, the count, "Chat(7)". */
    static String tile(Host host, String title) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        Host.collect(host.root(), texts);
        for (String t : texts) if (t.startsWith(title)) return t;
        return title;
    }

    static void waitFor(Host host, String text) throws Exception {
        for (int i = 0; i < 20 && !host.showing(text); i++) host.settle();
    }

    @Test
    public void theInboxListsHerConversationsAndAMessageFromAnotherClientArrivesInTheOpenOne() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        Host host = startedHost();
        host.tap(tile(host, "Chat"));
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        // the inbox: the public room and her private conversations from the sync, with their unread counts
        host.tap(tile(host, "Chat"));
        waitFor(host, "Navy friends");
        assertTrue(host.showing("Coffee corner"));
        assertTrue(host.showing("Navy friends"));
        assertTrue(host.showing("I'd like to ask you about it at lunch."));

        host.tap("Linus Pauling");
        host.settle();
        assertTrue(host.showing("Hello Grace, are you giving the compiler talk?"));
        // she sends: the message goes out on the conversation's channel and comes back to her screen
        host.submit("editText", "Yes, at eleven.", "Send");
        waitFor(host, "Yes, at eleven.");
        assertTrue(host.showing("Yes, at eleven."));
        assertEquals("Yes, at eleven.", PubNubServer.history("sisforum-6001-6002").get(2).getAsJsonObject().get("messageBody").getAsString());
        // Linus answers from his phone: it reaches the open conversation through the PubNub stand-in
        PubNubServer.publish("sisforum-6001-6002", fromLinus("7003", "Great, see you there."), "linus-phone");
        waitFor(host, "Great, see you there.");
        assertTrue(host.showing("Great, see you there."));
    }

    @Test
    public void messagesReachHerWhileSheIsElsewhereInTheAppAndAPushOpensItsConversation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        Host host = startedHost();
        host.tap(tile(host, "Chat"));
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        // Firebase hands the device its token: the app registers it for the event's push and its channels
        FCMFirebaseMessagingService fcm = Robolectric.buildService(FCMFirebaseMessagingService.class).create().get();
        fcm.onNewToken("fcm-token-grace");
        host.settle();
        assertTrue(PubNubServer.pushChannels("fcm-token-grace").contains("sisforum-navy-friends"));

        // on the launcher: Katherine writes in a group; the app's listener stores it and notifies
        PubNubServer.publish("sisforum-navy-friends", message("7004", "6004", "Katherine Johnson @ Navy friends", "Dinner moves to eight."), "katherine-phone");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 20 && shadowOf(notifications).size() == 0; i++) host.settle();
        assertEquals("Dinner moves to eight.", shadowOf(notifications).getNotification(7004).extras.getString("android.text"));
        // Mary starts a chat the app doesn't know yet: its first message makes the app re-sync once and keep it
        BackendServer.put("conversation", Map.of("id", "7005", "eventid", "100", "name", "Launch team", "public", "0", "pubnubchannelid", "sisforum-launch-team"));
        BackendServer.put("conversationparticipant", Map.of("eventid", "100", "conversationid", "7005", "registrantid", "6001", "status", "joined"));
        int syncs = BackendServer.calls("conversation/get");
        PubNubServer.publish("sisforum-registrant-6001", message("7005", "6003", "Mary Jackson @ Launch team", "Welcome to the launch team!"), "mary-phone");
        // ... and a message of a conversation the back end doesn't have: one re-sync, no endless loop
        PubNubServer.publish("sisforum-registrant-6001", message("7999", "6003", "Mary Jackson", "Lost message"), "mary-phone");
        for (int i = 0; i < 3; i++) host.settle();
        assertTrue(BackendServer.calls("conversation/get") - syncs <= 2);
        host.tap(tile(host, "Chat"));
        waitFor(host, "Launch team");
        assertTrue(host.showing("Welcome to the launch team!"));

        // a push message from Firebase reaches the app's notification code; its notification opens the conversation
        notifications.cancelAll();
        fcm.onMessageReceived(new RemoteMessage.Builder("fcm-token-grace")
                .addData("alert", "{\"title\":\"Linus Pauling\",\"body\":\"Lunch at noon?\",\"conversationid\":\"7003\",\"messageSenderId\":\"6002\",\"eventid\":\"100\"}")
                .build());
        host.settle();
        Notification push = shadowOf(notifications).getNotification(7003);
        assertEquals("Lunch at noon?", push.extras.getString("android.text"));
        host.open(shadowOf(push.contentIntent).getSavedIntent());
        host.settle();
        waitFor(host, "Hello Grace, are you giving the compiler talk?");
        assertTrue(host.showing("Hello Grace, are you giving the compiler talk?"));
    }
}
