package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/** The questions module from its launcher tile, against the back-end stand-in's questions. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class QuestionsTest extends AppTest {

    private final Host host = new Host();

    /** Signs in through the login screen that the notes module asks for, then opens a session's questions. */
    private void openSession(String email, String password, String session) throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        if (email != null) {
            host.tap("Notes");
            host.settle();
            host.logIn(email, password);
        }
        host.tap("Questions");
        host.settle();
        if (session != null) {
            host.tap(session);
            host.settle();
        }
    }

    /** The status shown in the row of the question in the list on screen. */
    private String statusOf(String question) {
        return statusIn(host.root(), question);
    }

    private static String statusIn(View v, String question) {
        if (!v.isShown()) return null;
        TextView text = v.findViewById(com.melvovio.sisglobalforum20197935.R.id.tv_question);
        if (v.getId() == com.melvovio.sisglobalforum20197935.R.id.card_view && text != null && text.getText().toString().trim().equals(question))
            return ((TextView) v.findViewById(com.melvovio.sisglobalforum20197935.R.id.tv_question_status)).getText().toString();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String status = statusIn(((android.view.ViewGroup) v).getChildAt(i), question);
                if (status != null) return status;
            }
        }
        return null;
    }

    /** Whether the question's row is drawn on its own card, not see-through to the list's grey under the rows. */
    private boolean onItsCard(String question) {
        View text = Host.find(host.root(), question), row = text;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(row.getWidth(), row.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        row.draw(new android.graphics.Canvas(shot));
        int[] at = new int[2], rowAt = new int[2];
        text.getLocationInWindow(at);
        row.getLocationInWindow(rowAt);
        // just left of the question, in the card's padding
        return android.graphics.Color.alpha(shot.getPixel(at[0] - rowAt[0] - 2, at[1] - rowAt[1] + 2)) == 255;
    }

    /** What the stand-in answers to question/get for the session now. */
    private static String questionsOf(String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/question/get?eventid=100&sessionid=" + session).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** J1: the hub shows the sessions and the speakers that take questions; a speaker opens the questions to her. */
    @Test
    public void theHubPicksASessionOrASpeaker() throws Exception {
        openSession(null, null, null);
        assertTrue(host.showing("Sessions"));
        assertTrue(host.showing("Ask the experts"));
        assertTrue(host.showing("Orbits and numbers"));
        assertFalse(host.showing("Opening keynote"));
        assertTrue(host.showing("Dorothy Vaughan"));
        assertFalse(host.showing("Ada Lovelace"));
        // the speakers tab's list: her row opens the questions to her
        android.widget.ListView speakers = host.root().findViewById(android.R.id.list);
        for (int i = 0; i < speakers.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            Host.collect(speakers.getChildAt(i), texts);
            if (texts.contains("Dorothy Vaughan"))
                speakers.performItemClick(speakers.getChildAt(i), i, speakers.getItemIdAtPosition(i));
        }
        host.settle();
        assertTrue(host.showing("Type your question"));
        assertFalse(host.showing("Orbits and numbers"));
        assertFalse(host.showing("Which tools do you use today?"));
    }

    /** J2, J4: an attendee sees the list, an empty question is refused, hers is sent and shows; she likes a question; auto refresh brings new ones behind a badge. */
    @Test
    public void anAttendeeAsksVotesAndSeesNewQuestions() throws Exception {
        openSession("grace@example.org", "hopper42", "Ask the experts");
        assertTrue(host.showing("Which tools do you use today?"));
        assertTrue(host.showing("How do you check a trajectory by hand?"));

        host.tap("Type your question");
        host.settle();
        host.tap("Send");
        host.settle();
        assertTrue(host.showing("Post your question anonymously"));
        assertFalse(questionsOf("3011").contains("\"question_description\":\"\""));
        host.type("tv_question", "Who checked the numbers?");
        host.tap("Send");
        host.settle();
        // hers shows at once on the page in sight (the pager's first, All), not held back behind the badge
        java.util.List<String> inSight = new java.util.ArrayList<>();
        Host.collect(host.root().findViewById(com.melvovio.sisglobalforum20197935.R.id.recycle_view_questions), inSight);
        assertTrue(inSight.toString(), inSight.contains("Who checked the numbers?"));
        assertTrue(questionsOf("3011").contains("Who checked the numbers?"));

        host.tapIn("Which tools do you use today?", "Like");
        host.settle();
        assertTrue(questionsOf("3011").contains("\"like_count\":\"1\""));
        host.tapIn("Which tools do you use today?", "Like");
        host.settle();
        assertFalse(questionsOf("3011").contains("\"like_count\":\"1\""));

        // someone else asks; the 10 s refresh holds the new question back behind the badge
        new URL("http://127.0.0.1:18080/api/question/add?eventid=100&sessionid=3011&description=Is+it+recorded%3F&askbyname=Sam&askbycompany=Acme").openStream().close();
        Thread.sleep(10500);
        host.settle();
        assertFalse(host.showing("Is it recorded?"));
        host.tap("New questions");
        host.settle();
        assertTrue(host.showing("Is it recorded?"));
    }

    /** J3: the questions show on their cards; each moderator action sends its own call, and the list shows the question's new state. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aModeratorApprovesDeniesAndSendsToTheSpeaker() throws Exception {
        openSession("mary@example.org", "jackson42", "Ask the experts");
        String toSpeaker = "How do you check a trajectory by hand?", other = "Which tools do you use today?";
        assertTrue(onItsCard(toSpeaker));
        host.tapIn(toSpeaker, "Approve");
        host.settle();
        assertEquals("Approved", statusOf(toSpeaker));
        assertTrue(questionsOf("3011").contains("\"approved\""));
        host.tapIn(toSpeaker, "Sent to speaker");
        host.settle();
        assertEquals("Sent to speaker", statusOf(toSpeaker));
        assertEquals(2, questionsOf("3011").split("senttospeaker").length - 1);
        host.tapIn(toSpeaker, "Sent to speaker");
        host.settle();
        assertEquals("Pending", statusOf(toSpeaker));
        assertEquals(1, questionsOf("3011").split("senttospeaker").length - 1);
        host.tapIn(other, "Deny");
        host.settle();
        assertEquals("Denied", statusOf(other));
        assertTrue(questionsOf("3011").contains("denied"));
        // the Moderated tab lists the questions a moderator has handled
        host.tap("Moderated");
        host.settle();
        assertEquals("Denied", statusOf(other));
    }

    /** A role written in capitals still counts: Mary's stored role "Moderator" opens the questions, and she denies one. */
    @Test
    public void aRoleInCapitalsStillCounts() throws Exception {
        openSession("mary@example.org", "jackson42", null);
        android.content.ContentValues role = new android.content.ContentValues();
        role.put("reg_roles", "Moderator");
        app.database.AppDatabase.updateRows("registrant", role, "id=?", new String[]{"6003"});
        host.tap("Ask the experts");
        host.settle();
        host.tapIn("Which tools do you use today?", "Deny");
        host.settle();
        assertEquals("Denied", statusOf("Which tools do you use today?"));
    }

    /** J5: the session's speaker answers a question in its detail; the detail then shows the answer. */
    @Test
    public void theSpeakerAnswersAQuestion() throws Exception {
        openSession("katherine@example.org", "johnson42", "Ask the experts");
        host.tap("What did the first orbit take?");
        host.settle();
        host.tap("Send");
        host.settle();
        assertFalse(questionsOf("3011").contains("With pencil"));
        host.type("edit_text_answer", "With pencil and paper.");
        host.tap("Send");
        host.settle();
        assertTrue(questionsOf("3011").contains("With pencil and paper."));
        host.tap("What did the first orbit take?");
        host.settle();
        assertTrue(host.showing("With pencil and paper."));
    }
}
