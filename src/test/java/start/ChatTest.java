package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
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
        JsonObject m = new JsonObject();
        m.addProperty("messageBody", text);
        m.addProperty("messageSenderId", "6002");
        m.addProperty("messageTimestamp", String.valueOf(System.currentTimeMillis() / 1000));
        m.addProperty("messageConversationId", conversationId);
        JsonObject alert = new JsonObject();
        alert.addProperty("title", "Linus Pauling");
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
}
