package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.database.AppDatabase;
import backend.BackendServer;

/** Meetings (module 95) on the stand-in's event, signed in as Grace Hopper (attendee 6001). */
@Config(qualifiers = "w400dp-h1600dp")
public class MeetingsTest extends AppTest {

    private final Host host = new Host();

    private void tap(String text) throws Exception {
        host.tap(text);
        host.settle();
    }

    private void signIn() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        tap("Notes");
        host.logIn("grace@example.org", "hopper42");
    }

    /** My agenda's banner lists the pending requests; one is accepted, the other declined with a comment. */
    @Test
    public void pendingRequestsAreAcceptedAndDeclined() throws Exception {
        signIn();
        tap("Agenda");
        tap("My agenda");
        tap("Pending meeting requests [2]");
        assertTrue(host.showing("Meeting: Coffee with Linus"));
        tap("Meeting: Wind tunnel tour");
        tap("Accept");
        assertEquals("confirmed", BackendServer.meetingStatusOf("3802", "6001"));
        assertEquals(1, AppDatabase.countWhere("persprog", "meetingstatus = 'confirmed' AND attendeeid = '6001' AND sessionid", "3802"));
        tap("Meeting: Coffee with Linus");
        tap("Decline");
        host.type("edComment", "Away that day");
        tap("Decline");
        assertEquals("declined", BackendServer.meetingStatusOf("3801", "6001"));
        assertEquals(1, AppDatabase.countWhere("persprog", "meetingstatus = 'declined' AND sessionid", "3801"));
    }

    /** A one-to-one request from an attendee's detail, with a second invitee picked from the attendee list; an incomplete form is refused. */
    @Test
    public void aMeetingRequestGoesToItsInvitees() throws Exception {
        signIn();
        tap("Attendees");
        tap("Pauling");
        tap("Meetings");
        tap("Send");
        assertEquals("Please fill in the title, location and invitees.", ShadowToast.getTextOfLatestToast());
        host.type("title", "Lunch");
        host.type("location", "Cafe");
        tap("Invitees");
        assertTrue(host.showing("Linus Pauling"));
        tap("Add");
        tap("Mary Jackson");
        tap("Done");
        host.stack.peek().onBackPressed();
        host.settle();
        tap("Send");
        String lunch = BackendServer.meetingNamed("Lunch");
        assertEquals("awaiting response", BackendServer.meetingStatusOf(lunch, "6002"));
        assertEquals("awaiting response", BackendServer.meetingStatusOf(lunch, "6003"));
        assertEquals("confirmed", BackendServer.meetingStatusOf(lunch, "6001"));
    }

    /** A meeting's notification passes its link on (app.agenda.AgendaFragment), the meeting is fetched and its detail opens. */
    @Test
    public void aMeetingNotificationOpensTheMeeting() throws Exception {
        signIn();
        tap("Notifications");
        tap("Linus Pauling invites you to a meeting.");
        assertTrue(host.showing("Bonds over coffee."));
    }

    /** The remote attendee search: my agenda's create button opens a request whose invitees are found through the back end's search. */
    @Test
    public void anInviteeFoundByTheRemoteSearch() throws Exception {
        java.util.Map<String, String> settings = new java.util.HashMap<>();
        settings.put("id", "3901");
        settings.put("eventid", "100");
        settings.put("offlineattendees", "0");
        BackendServer.put("attendeessettings", settings);
        try {
            signIn();
            tap("Agenda");
            tap("My agenda");
            host.root().findViewById(com.melvovio.sisglobalforum20197935.R.id.image_view_add_meetings).performClick();
            host.settle();
            tap("Invitees");
            assertTrue(host.showing("Start typing to search"));
            tap("Search");
            androidx.appcompat.widget.SearchView search = viewOf(host.root(), androidx.appcompat.widget.SearchView.class);
            search.setQuery("jack", false);
            host.settle();
            assertTrue(host.showing("Mary Jackson"));
            assertFalse(host.showing("Linus Pauling"));
            // with her picked, the next search keeps the attendees that the device holds for another event
            android.content.ContentValues other = new android.content.ContentValues();
            other.put("id", "9901");
            other.put("eventid", "200");
            AppDatabase.insertRow("attendees", other);
            tap("Mary Jackson");
            tap("Done");
            tap("Add");
            tap("Search");
            viewOf(host.root(), androidx.appcompat.widget.SearchView.class).setQuery("pau", false);
            host.settle();
            assertEquals(1, AppDatabase.countWhere("attendees", "eventid", "200"));
        } finally {
            BackendServer.edit("100", "attendeessettings", "3901", "offlineattendees", "1");
        }
    }

}
