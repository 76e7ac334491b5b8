package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.melvovio.app.utils.ServerUrls;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.BackendServer;

/** The polls module from its launcher tile, against the back-end stand-in's polls and votes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollsTest extends AppTest {

    private final Host host = new Host();

    private void openPolls() throws Exception {
        // each test starts from the stand-in's data file, without the votes of the test before
        BackendServer.stop();
        BackendServer.start(18080);
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        // the event's sync runs off the main thread: on a busy machine the tiles may come a little later
        for (int i = 0; i < 10 && !host.showing("Polls"); i++) host.settle();
        host.tap("Polls");
        host.settle();
    }

    /** The pixels of the pie chart on screen in the option's colour, once the host's frames have grown its slices. */
    private int pixelsOf(String color) {
        View chart = host.root().findViewById(R.id.pie_chart_view);
        assertEquals(View.VISIBLE, chart.getVisibility());
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        Bitmap bitmap = host.frames();
        int n = 0;
        for (int x = at[0]; x < at[0] + chart.getWidth(); x++)
            for (int y = at[1]; y < at[1] + chart.getHeight(); y++) if (bitmap.getPixel(x, y) == Color.parseColor(color)) n++;
        return n;
    }

    /** The loader's polls reach the list, with their state and the number of voters. */
    @Test
    public void theListShowsTheEventsPolls() throws Exception {
        openPolls();
        assertTrue(host.showing("Which session did you like most?"));
        assertTrue(host.showing("How did you hear of the forum?"));
        assertTrue(host.showing("1 people took the poll"));
        assertTrue(host.showing("Vote now"));
    }

    /**
     * She signs in, votes question by question (a vote with no answer picked is
     * refused), confirms, and sees the results with the pie chart; the results refresh by themselves.
     */
    @Test
    public void sheVotesQuestionByQuestionAndSeesTheResults() throws Exception {
        openPolls();
        host.tap("Vote now");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap("Polls");
        host.settle();
        host.tap("Vote now");
        host.settle();
        assertTrue(host.showing("Which talk of the first day?"));
        host.tap("Vote");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(host.showing("Please pick an answer first."));
        assertTrue(host.showing("1 of 2"));

        host.tap("Opening keynote");
        host.tap("Vote");
        host.settle();
        assertTrue(host.showing("Which talk of the second day?"));
        host.tap("Ask the experts");
        host.tap("Vote");
        host.settle();
        host.tap("Thank you for voting!");
        host.tap("OK");
        host.settle();

        assertTrue(host.showing("Which talk of the first day?"));
        assertTrue(host.showing("2 Total votes"));
        assertTrue(host.showing("Panel: the road ahead"));
        assertTrue(pixelsOf("#1E88E5") > 0);
        assertEquals(0, pixelsOf("#E53935"));

        Map<String, String> vote = new LinkedHashMap<>();
        vote.put("eventid", "100");
        vote.put("votingpollid", "7001");
        vote.put("votingpollquestionid", "7101");
        vote.put("votingpollquestionanswerid", "7202");
        vote.put("voter", "6004");
        BackendServer.put("votingpollanswers", vote);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.settle();
        assertTrue(host.showing("3 Total votes"));
        int keynote = pixelsOf("#1E88E5"), panel = pixelsOf("#E53935");
        assertTrue(panel > 0 && keynote > 3 * panel / 2);
    }
}
