package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.fcm.FCMFirebaseMessagingService;
import com.melvovio.app.utils.NavigationUtils;
import com.pubnub.api.vendor.Crypto;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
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
 * conversation that sends and receives (a picture too, encrypted when the event says so, and
 * history in pages), messages that arrive while elsewhere in the app, a new group and its group
 * info; the message list (module 65) and the notification forwarder.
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

    /** Each test is a start of its own: the app's PubNub client (a static of TCApplication) ends with it. */
    @After
    public void endThePubNubClient() throws Exception {
        java.lang.reflect.Field client = com.melvovio.app.TCApplication.class.getDeclaredField("pubNub");
        client.setAccessible(true);
        if (client.get(null) != null) ((com.pubnub.api.PubNub) client.get(null)).forceDestroy();
        client.set(null, null);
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

    /** A start signed in as Grace (from the Chat tile's login), on the launcher. */
    static Host graceOnTheLauncher() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        Host host = startedHost();
        host.tap(tile(host, "Chat"));
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        return host;
    }

    /** The registrants the back end keeps as the conversation's participants. */
    static Set<String> participants(String conversationId) {
        Set<String> ids = new TreeSet<>();
        for (JsonElement e : JsonParser.parseString(BackendServer.records("conversationparticipant")).getAsJsonArray())
            if (conversationId.equals(e.getAsJsonObject().get("conversationid").getAsString()))
                ids.add(e.getAsJsonObject().get("registrantid").getAsString());
        return ids;
    }

    @Test
    public void theInboxListsHerConversationsAndAMessageFromAnotherClientArrivesInTheOpenOne() throws Exception {
        Host host = graceOnTheLauncher();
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
        Host host = graceOnTheLauncher();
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
    @Test
    public void sheMakesAGroupWithTwoParticipantsRenamesItAndLeavesIt() throws Exception {
        Host host = graceOnTheLauncher();
        host.tap(tile(host, "Chat"));
        waitFor(host, "Navy friends");

        // the new chat: she picks Linus and Katherine, names the group and saves; the new group opens
        host.tap("New chat");
        host.settle();
        host.tap("Linus Pauling");
        host.tap("Katherine Johnson");
        host.tap("Next");
        host.settle();
        assertTrue(host.showing("Participants (2)"));
        host.type("Group name", "Launch crew");
        host.tap("Save");
        host.settle();
        assertTrue(host.showing("Tap for more"));
        String id = BackendServer.value("100", "conversation", "name", "Launch crew", "id");
        assertEquals(Set.of("6001", "6002", "6004"), participants(id));

        // the group info renames it
        host.tap("Tap for more");
        host.settle();
        host.type("conversation_name", "Launch crew 2");
        host.tap("Save");
        host.settle();
        assertEquals("Launch crew 2", BackendServer.value("100", "conversation", "id", id, "name"));

        // she leaves it: gone from the back end's participants and from her inbox
        shadowOf(host.stack.peek()).clickMenuItem(2);
        host.settle();
        assertEquals(Set.of("6002", "6004"), participants(id));
        assertFalse(host.showing("Launch crew 2"));
        assertTrue(host.showing("Navy friends"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void withEncryptionOnSheSendsAPictureAndTheHistoryComesInPages() throws Exception {
        // the event encrypts its chat; 130 older messages wait in a group's history (two pages)
        BackendServer.edit("100", "messagingsettings", "1", "encryptionenabled", "1");
        BackendServer.edit("100", "messagingsettings", "1", "encryptionkey", "forum-key");
        long first = System.currentTimeMillis() / 1000 - 1000;
        for (int i = 1; i <= 130; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("messageBody", new Crypto("forum-key").encrypt("\"Roll call " + i + "\""));
            m.addProperty("messageSenderId", new Crypto("forum-key").encrypt("\"6004\""));
            m.addProperty("messageTimestamp", new Crypto("forum-key").encrypt("\"" + (first + i) + "\""));
            m.addProperty("messageConversationId", new Crypto("forum-key").encrypt("\"7004\""));
            PubNubServer.publish("sisforum-navy-friends", m, "katherine-phone");
        }
        try {
            Host host = graceOnTheLauncher();
            host.tap(tile(host, "Chat"));
            waitFor(host, "Navy friends");
            for (int i = 0; i < 20 && app.database.AppDatabase.countRows("conversationmessage", "messagebody LIKE 'Roll call %'", null) < 130; i++) host.settle();
            assertEquals(130, app.database.AppDatabase.countRows("conversationmessage", "messagebody LIKE 'Roll call %'", null));
            // the conversation opens at the first unread message, the oldest of the history
            host.tap("Navy friends");
            waitFor(host, "Roll call 1");
            assertTrue(host.showing("Roll call 1"));

            // a picture from the camera, with a line of text: uploaded, then sent encrypted
            host.tap("Camera");
            host.tap("Take a picture");
            host.settle();
            host.allowAskedPermissions();
            host.takePicture();
            host.type("editText", "Our poster");
            int before = PubNubServer.history("sisforum-navy-friends").size();
            host.tap("Send");
            for (int i = 0; i < 20 && PubNubServer.history("sisforum-navy-friends").size() == before; i++) host.settle();
            List<JsonElement> sent = PubNubServer.history("sisforum-navy-friends");
            JsonObject picture = sent.get(sent.size() - 1).getAsJsonObject();
            assertNotEquals("Our poster", picture.get("messageBody").getAsString());
            assertEquals("\"Our poster\"", new Crypto("forum-key").decrypt(picture.get("messageBody").getAsString()));
            assertTrue(new Crypto("forum-key").decrypt(picture.get("messageImageUrl").getAsString()).contains("/upload/image-"));
            assertTrue(host.showing("Our poster"));
            // the picture comes back from the url the upload answered: the message shows the taken (blue) one
            host.settle();
            android.view.View row = Host.find(host.root(), "Our poster");
            while (!(row instanceof com.melvovio.app.modules.pubnub.views.ChatMessageView)) row = (android.view.View) row.getParent();
            android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(com.melvovio.sisglobalforum20197935.R.id.image)).getDrawable()).getBitmap();
            assertTrue(android.graphics.Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 150);
        } finally {
            BackendServer.edit("100", "messagingsettings", "1", "encryptionenabled", "0");
        }
    }

    @Test
    public void theMessagesTileListsHerMessagesAndTheNotificationForwarderOpensItsScreen() throws Exception {
        Host host = graceOnTheLauncher();
        // module 65: her messages of the event, newest first; a meeting request says it awaits her answer
        host.tap("Messages(1)");
        host.settle();
        assertTrue(host.showing("Shuttle to the gala dinner"));
        assertTrue(host.showing("Coffee with Linus (Awaiting response)"));
        assertTrue(host.showing("Linus Pauling"));
        host.tap("Shuttle to the gala dinner");
        host.settle();
        assertTrue(host.showing("The shuttle leaves the Congress Centre at 19:00."));
        assertEquals("1", app.database.AppDatabase.getRowWhere("messages", "id", "8201").getString("read"));

        // a reminder's notification (NorteTix) goes through the forwarder: signed in to the event, it opens the session
        Intent session = new Intent().putExtra("id", "3001").putExtra("clazz", NavigationUtils.mainClazz).putExtra("title", "Session");
        Intent reminder = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("clazz", app.notification.NotificationForwardFragment.class.getName())
                .putExtra("eventid", "100").putExtra("forwardIntent", session);
        host.open(reminder);
        host.settle();
        // the forwarder hands the event's load the reminder's screen and closes itself
        android.app.Activity load = host.stack.peek();
        assertEquals(NavigationUtils.loadEventFragmentName, load.getIntent().getStringExtra("clazz"));
        assertEquals("3001", ((Intent) load.getIntent().getParcelableExtra("forwardIntent")).getStringExtra("id"));
    }
}
