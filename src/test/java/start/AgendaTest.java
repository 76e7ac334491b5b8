package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.AppDatabase;
import backend.BackendServer;

/** The agenda, speakers and attendees from their launcher tiles, on the stand-in's event. */
@Config(qualifiers = "w400dp-h1600dp")
public class AgendaTest extends AppTest {

    private final Host host = new Host();

    private void open(String tile) throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        host.tap(tile);
        host.settle();
    }

    private void tap(String text) throws Exception {
        host.tap(text);
        host.settle();
    }

    /** The switch in the row of the topic filter that shows the topic's name. */
    private void switchTopic(String topic) throws Exception {
        View row = Host.find(host.root(), topic);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        viewOf(row, Switch.class).performClick();
        host.settle();
    }



    /** The sessions by day, searched, then by topic with one topic switched off; a session opens its detail with its speaker. */
    @Test
    public void sessionsByDayAndTopicOpenTheirDetail() throws Exception {
        open("Agenda");
        assertTrue(host.showing("Opening keynote"));
        assertTrue(host.showing("Panel: the road ahead"));
        assertTrue(host.showing("09:00 - 10:00"));
        // the day's header, kept as dd/MM/yyyy, in the event's date format
        assertTrue(host.showing("10-JUN-2019"));
        tap("Search");
        viewOf(host.root(), androidx.appcompat.widget.SearchView.class).setQuery("panel", true);
        host.settle();
        assertTrue(host.showing("Panel: the road ahead"));
        assertFalse(host.showing("Opening keynote"));
        for (int i = 0; i < 3 && !host.showing("Filter"); i++) {
            host.stack.peek().onBackPressed();
            host.settle();
        }
        tap("Filter");
        tap("Topic");
        tap("Plenary,Workshop");
        switchTopic("Plenary");
        assertFalse(host.showing("Opening keynote"));
        assertTrue(host.showing("Panel: the road ahead"));
        tap("Panel: the road ahead");
        assertTrue(host.showing("Alan Turing"));
        assertTrue(host.showing("Speakers discuss."));
    }

    /** Taps the my-agenda star in the (first) row of the session. */
    private void star(String session) throws Exception {
        View row = Host.find(host.root(), session);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.findViewById(com.melvovio.sisglobalforum20197935.R.id.image_view_star_my_agenda).performClick();
        host.settle();
    }

    private boolean touchable() {
        return (host.stack.peek().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** Kept on the device: the star puts the session into my agenda and takes it out again after the question. */
    @Test
    public void aBookmarkKeptOnTheDevice() throws Exception {
        BackendServer.edit("100", "agendasettings", "3501", "storelocally", "1");
        try {
            open("Agenda");
            star("Opening keynote");
            assertEquals(1, AppDatabase.countWhere("myagenda", "sessionid", "3001"));
            tap("My agenda");
            assertEquals(2, host.count("Opening keynote"));
            star("Opening keynote");
            tap("No");
            assertTrue(touchable());
            assertEquals(1, AppDatabase.countWhere("myagenda", "sessionid", "3001"));
            star("Opening keynote");
            tap("Yes");
            assertEquals(0, AppDatabase.countWhere("myagenda", "sessionid", "3001"));
            assertEquals(1, host.count("Opening keynote"));
        } finally {
            BackendServer.edit("100", "agendasettings", "3501", "storelocally", "0");
        }
    }

    /** Kept by the back end: the star asks for the login first, then adds and removes through the server. */
    @Test
    public void aBookmarkKeptByTheBackEnd() throws Exception {
        open("Agenda");
        star("Panel: the road ahead");
        host.type("E-mail", "grace@example.org");
        host.type("Password", "hopper42");
        tap("Log in");
        // the login screen goes on to the event's launcher
        tap("Agenda");
        assertEquals("", BackendServer.myAgendaOf("6001"));
        star("Panel: the road ahead");
        assertEquals("3002", BackendServer.myAgendaOf("6001"));
        assertEquals(2, host.count("Panel: the road ahead"));
        star("Panel: the road ahead");
        tap("No");
        assertTrue(touchable());
        assertEquals("3002", BackendServer.myAgendaOf("6001"));
        star("Panel: the road ahead");
        tap("Yes");
        assertEquals("", BackendServer.myAgendaOf("6001"));
        assertEquals(0, AppDatabase.countWhere("myagenda", "sessionid", "3002"));
        assertTrue(touchable());
    }

    /** A session the back end adds shows in the agenda after the resync (TCActivity's clock is the host's). */
    @Test
    @Config(instrumentedPackages = "com.melvovio.app")
    public void aSessionAddedInTheBackEndShowsAfterTheResync() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        put("sessions", "id", "3004", "name", "Lightning talks", "date", "12/06/2019", "startdate", "2019-06-12 00:00:00",
                "starttime", "09h00", "endtime", "09h30", "meeting", "0");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(11));
        host.leaveAndReturn();
        for (int i = 0; i < 10 && app.database.AppDatabase.countWhere("sessions", "id", "3004") == 0; i++) host.settle();
        tap("Agenda");
        assertTrue(host.showing("Lightning talks"));
    }

    /** A speaker's detail opens the agenda with only the speaker's sessions. */
    @Test
    public void aSpeakerShowsTheSpeakersSessions() throws Exception {
        open("Speakers");
        assertTrue(host.showing("Alan Turing"));
        tap("Ada Lovelace");
        assertTrue(host.showing("Keynote speaker."));
        tap("Sessions");
        assertTrue(host.showing("Opening keynote"));
        assertTrue(host.showing("Closing"));
        assertFalse(host.showing("Panel: the road ahead"));
        tap("Opening keynote");
        assertTrue(host.showing("Welcome and outlook."));
    }

    /** The session picker as check-in opens it (EventCheckInFragment's session row): the agenda, searched inline and without stars, hands the tapped session to the session check-in. */
    @Test
    public void checkInPicksASessionFromTheAgenda() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        android.content.Intent i = new android.content.Intent();
        i.putExtra("eventid", "100");
        i.putExtra("isPreviousCheckInScreen", true);
        com.melvovio.app.utils.NavigationUtils.openActivity((androidx.fragment.app.FragmentActivity) host.stack.peek(), i,
                com.melvovio.app.utils.NavigationUtils.fragmentNameSession, "Agenda");
        host.settle();
        assertFalse(host.showing("Filter"));
        View row = Host.find(host.root(), "Opening keynote");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        assertFalse(row.findViewById(com.melvovio.sisglobalforum20197935.R.id.image_view_star_my_agenda).isShown());
        tap("Search");
        viewOf(host.root(), androidx.appcompat.widget.SearchView.class).setQuery("panel", true);
        host.settle();
        assertFalse(host.showing("Opening keynote"));
        tap("Panel: the road ahead");
        androidx.fragment.app.Fragment checkIn = ((com.melvovio.app.BaseActivity) host.stack.peek()).getContentFragment();
        assertEquals(app.checkin.CheckinDetailFragment.class, checkIn.getClass());
        assertEquals("session", checkIn.getArguments().getString("parenttype"));
        assertEquals("3002", checkIn.getArguments().getString("parentid"));
    }

    /** The attendee list opens an attendee's detail. */
    @Test
    public void theAttendeeListOpensAnAttendee() throws Exception {
        open("Attendees");
        assertTrue(host.showing("Hopper"));
        assertTrue(host.showing("Jackson"));
        tap("Pauling");
        assertTrue(host.showing("Linus Pauling"));
        assertTrue(host.showing("Chemist, Caltech"));
        assertTrue(host.showing("linus@example.org"));
    }

    /** The attendee list's search finds a last name and a company, not only first names. */
    @Test
    public void theAttendeeSearchFindsLastNamesAndCompanies() throws Exception {
        open("Attendees");
        tap("Search");
        viewOf(host.root(), androidx.appcompat.widget.SearchView.class).setQuery("jackson", true);
        host.settle();
        assertTrue(host.showing("Jackson"));
        assertFalse(host.showing("Pauling"));
        viewOf(host.root(), androidx.appcompat.widget.SearchView.class).setQuery("caltech", true);
        host.settle();
        assertTrue(host.showing("Pauling"));
        assertFalse(host.showing("Jackson"));
    }
}
