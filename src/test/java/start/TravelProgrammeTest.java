package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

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

    /** The reminders the app has set for sessions. */
    private long reminders() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> "com.melvovio.app.action.notify".equals(shadowOf(a.operation).getSavedIntent().getAction())).count();
    }

    /** A session of her programme that lies ahead has its reminder until she logs out. */
    @Test
    public void herLogoutEndsHerSessionsReminder() throws Exception {
        BackendServer.edit("100", "sessions", "3003", "startdate", "2099-06-11 16:00:00");
        BackendServer.put("programme", java.util.Map.of("eventid", "100", "userid", "6001", "sessionid", "3003"));
        BackendServer.put("personalsettings", java.util.Map.of("id", "9501", "eventid", "100", "allowlocalnotifications", "1"));
        signIn();
        host.tap("My Programme");
        host.settle();
        assertEquals(1, reminders());
        host.stack.peek().onBackPressed();
        host.settle();
        host.tap("My Profile");
        host.settle();
        host.tap("Log out");
        host.settle();
        host.tap("Yes");
        host.settle();
        assertEquals(0, reminders());
    }
}
