package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.melvovio.app.utils.ServerUrls;

import backend.BackendServer;
import pubnub.PubNubServer;

/**
 * A new group chat from the inbox (participant picker, group name), then its group info (rename)
 * and leaving it from the conversation.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class ChatGroupTest extends AppTest {

    @BeforeClass
    public static void startPubNubServer() throws Exception {
        startPubNub();
    }

    @AfterClass
    public static void stopPubNubServer() {
        PubNubServer.stop();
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
    public void sheMakesAGroupWithTwoParticipantsRenamesItAndLeavesIt() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        Host host = startedHost();
        host.tap(ChatTest.tile(host, "Chat"));
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap(ChatTest.tile(host, "Chat"));
        ChatTest.waitFor(host, "Navy friends");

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
}
