/*
 * Signs in and opens the Leaderboard tile, then checks the ranking's names and points, the Info
 * screen, and a user's detail reached from the ranking.
 */
package start;

import static org.junit.Assert.assertTrue;

import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The leaderboard from its launcher tile, ranked by the back-end stand-in's points. */
public class LeaderboardTest extends AppTest {

    private final Host host = new Host();

    /** The ranking (podium and list), the info screen and a user's detail. */
    @Test
    public void theRankingLeadsToItsInfoAndToAUser() throws Exception {
        // The client key is set before launch, so the sign-in that follows runs with it.
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        host.tap("Notes");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap("Leaderboard");
        host.settle();
        assertTrue(host.showing("Katherine Johnson"));
        assertTrue(host.showing("410pt"));
        assertTrue(host.showing("Mary Jackson"));
        assertTrue(host.showing("Grace Hopper"));
        assertTrue(host.showing("4"));
        host.tap("Info");
        host.settle();
        assertTrue(host.showing("Earn points by taking part in the forum."));
        // Goes back from Info to the ranking and settles before the next tap.
        host.stack.peek().onBackPressed();
        host.settle();
        // The entry labelled KJ opens the detail whose name and Report user action are checked.
        host.tap("KJ");
        host.settle();
        assertTrue(host.showing("Katherine Johnson"));
        assertTrue(host.showing("Report user"));
    }
}
