package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Her travel details (from her profile) and her personal programme (NorteTix tile), as the back-end stand-in has them. */
public class TravelProgrammeTest extends AppTest {

    private final Host host = new Host();

    private void signIn() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        host.tap("Notes");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
    }

    /** Her flight, hotel and information, not another registrant's hotel. */
    @Test
    public void herProfileShowsHerTravelDetails() throws Exception {
        signIn();
        host.tap("My Profile");
        host.settle();
        host.tap("Travel details");
        host.settle();
        assertTrue(host.showing("Washington to Brussels"));
        assertTrue(host.showing("SN516"));
        assertTrue(host.showing("Hotel Metropole"));
        assertTrue(host.showing("A shuttle leaves the hotel at 8:00 each morning."));
        assertFalse(host.showing("Hotel Amigo"));
    }

    /** The sessions the back end holds in her personal programme, also those it gets later. */
    @Test
    public void herProgrammeShowsHerSessions() throws Exception {
        signIn();
        host.tap("My Programme");
        host.settle();
        assertTrue(host.showing("Panel: the road ahead"));
        assertTrue(host.showing("Ask the experts"));
        assertFalse(host.showing("Closing"));
        // the organisers add a session to her programme: the screen shows it once it comes back
        BackendServer.put("programme", java.util.Map.of("eventid", "100", "userid", "6001", "sessionid", "3003"));
        host.leaveAndReturn();
        assertTrue(host.showing("Closing"));
    }
}
