package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.database.AppDatabase;
import backend.BackendServer;

/** The check-in module from its launcher tile (93), against the back-end stand-in's registrants and check-ins. */
public class CheckinTest extends AppTest {

    private final Host host = new Host();

    /** From the launcher, the check-in tile asks for a login: grace signs in and is back on the launcher. */
    private void signIn() throws Exception {
        // each test starts from the stand-in's data file, without the check-ins of the test before
        BackendServer.stop();
        BackendServer.start(18080);
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        // the device's user has let the app use the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.launch();
        // the event's sync runs off the main thread: on a busy machine the tiles may come a little later
        for (int i = 0; i < 10 && !host.showing("Check-in"); i++) host.settle();
        tap("Check-in");
        host.logIn("grace@example.org", "hopper42");
    }

    private void tap(String text) throws Exception {
        host.tap(text);
        host.settle();
    }

    /**
     * The camera reads the code (the scanner stand-in hands its text to the scan screen); whether
     * the screen then shows the text (the back end's answer may take a while on a busy machine).
     */
    private boolean scanShows(String code, String text) throws Exception {
        ZXingScannerView scanner = host.stack.peek().findViewById(R.id.scanner);
        assertTrue(scanner.deliverScan(code));
        host.settle();
        for (int i = 0; i < 10 && !host.showing(text); i++) host.settle();
        return host.showing(text);
    }

    private String counter(int id) {
        return ((TextView) host.root().findViewById(id)).getText().toString();
    }

    /** What the stand-in counts now (checkincount, incount or checkoutcount) for the event (sessionId null) or a session. */
    private static String standIn(String count, String sessionId) throws Exception {
        URL url = new URL("http://127.0.0.1:18080/api/checkin/checkincount?eventid=100");
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("data")) {
                JsonObject row = e.getAsJsonObject();
                String session = row.has("sessionid") ? row.get("sessionid").getAsString() : null;
                if (java.util.Objects.equals(session, sessionId)) return row.get(count).getAsString();
            }
        }
        return null;
    }


    /** The finger moves the list row that shows the text across the list, to the right. */
    private void swipe(String text) throws Exception {
        View row = Host.find(host.root(), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 12f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + list.getWidth() * 0.9f, y, 0));
        host.settle();
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * The start screen offers the event and the sessions; on the event's dashboard
     * she scans a badge in (the code is read up to its record separator), an unknown code is
     * refused, and on the check-out tab the badge checks out; the stand-in and the counters agree.
     */
    @Test
    public void sheScansBadgesInAndOutAtTheEvent() throws Exception {
        signIn();
        tap("Check-in");
        assertTrue(host.showing("SIS Global Forum 2019"));
        assertTrue(host.showing("Agenda"));
        tap("SIS Global Forum 2019");
        assertTrue(host.showing("Currently in"));
        tap("Scan");
        assertTrue(scanShows("GH6001\u001E2019-06-10", "GRACE HOPPER CHECKED IN\nVIP"));
        assertEquals("1", counter(R.id.checkins_in));
        assertTrue(scanShows("XX999", "Invalid code"));
        tap("Check out");
        if (host.showing("Yes")) tap("Yes");
        assertTrue(scanShows("GH6001", "GRACE HOPPER CHECKED OUT\nVIP"));
        assertEquals("1", standIn("checkincount", null));
        assertEquals("0", standIn("incount", null));
        assertEquals("1", standIn("checkoutcount", null));
        assertEquals("0", counter(R.id.checkins_in));
        assertEquals("1", counter(R.id.checkins_out));
    }

    /**
     * The sessions' picker opens a session's dashboard; she searches a
     * registrant and checks him in by hand; the checked-in list shows him, his detail his seat, and
     * his check-in history the check-in, which she swipes away (from the stand-in too).
     */
    @Test
    public void sheChecksInASessionByHandAndDeletesItFromTheHistory() throws Exception {
        signIn();
        tap("Check-in");
        tap("Agenda");
        assertTrue(host.showing("Mon 10 June"));
        tap("Opening keynote");
        tap("Search");
        viewOf(host.root(), androidx.appcompat.widget.SearchView.class).setQuery("linus", true);
        host.settle();
        host.tapIn("Linus Pauling", "Check in Linus Pauling");
        host.settle();
        assertEquals("1", standIn("incount", "3001"));
        assertEquals("0", standIn("incount", null));
        tap("Checked in");
        assertTrue(host.showing("Linus Pauling"));
        tap("Linus Pauling");
        assertTrue(host.showing("TABLE 14"));
        tap("Check-in history");
        assertTrue(host.showing("Opening keynote"));
        swipe("Opening keynote");
        assertFalse(host.showing("Opening keynote"));
        for (int i = 0; i < 10 && !"0".equals(standIn("checkincount", "3001")); i++) host.settle();
        assertEquals("0", standIn("checkincount", "3001"));
    }

    /** On her profile the signed-in attendee checks herself in to the event, and out again. */
    @Test
    public void sheChecksHerselfInFromHerProfile() throws Exception {
        signIn();
        tap("My Profile");
        tap("Check in");
        assertTrue(host.showing("Check out"));
        assertEquals("1", standIn("incount", null));
        tap("Check out");
        assertTrue(host.showing("Check in"));
        assertEquals("0", standIn("incount", null));
    }

    /** A badge scanned while the device is offline and the stand-in down reaches the stand-in once both are back. */
    @Test
    public void aCheckInMadeOfflineReachesTheBackEndOnceItIsBack() throws Exception {
        signIn();
        tap("Check-in");
        tap("SIS Global Forum 2019");
        tap("Scan");
        BackendServer.stop();
        network(false);
        assertTrue(scanShows("LP6002", "LINUS PAULING CHECKED IN"));
        BackendServer.start(18080);
        assertEquals("0", standIn("incount", null));
        network(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 10 && !"1".equals(standIn("incount", null)); i++) host.settle();
        assertEquals("1", standIn("incount", null));
    }

    /**
     * The download mode's check-in rules, one set for the scan and the search: a restricted session
     * admits only the registrants who picked that session (one who picked another is denied).
     */
    @Test
    public void offlineARestrictedSessionAdmitsOnlyTheRegistrantsWhoPickedIt() throws Exception {
        BackendServer.stop();
        BackendServer.start(18080);
        BackendServer.edit("100", "sessions", "3002", "restrict", "1");
        java.util.Map<String, String> pick = new java.util.LinkedHashMap<>();
        pick.put("eventid", "100");
        pick.put("registrantid", "6001");
        pick.put("sessionid", "3002");
        BackendServer.put("personal", pick);
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        PrefsHelper.OfflineCheckinSync.setOfflineUsage(app, "100", true);
        host.launch();
        for (int i = 0; i < 10 && !host.showing("Check-in"); i++) host.settle();
        tap("Check-in");
        host.logIn("grace@example.org", "hopper42");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tap("Check-in");
        tap("Agenda");
        tap("Panel: the road ahead");
        tap("Scan");
        // the registrants' picks as the download brought them: Linus picked the keynote, Grace the panel
        for (String[] download : new String[][]{{"1", "6002", "3001"}, {"2", "6001", "3002"}}) {
            ContentValues row = new ContentValues();
            row.put("id", download[0]);
            row.put("eventid", "100");
            row.put("registrantid", download[1]);
            row.put("tableid", download[2]);
            row.put("isdeleted", "0");
            AppDatabase.insertRow("personal_download", row);
        }
        assertTrue(scanShows("LP6002", "Access denied"));
        assertEquals("0", counter(R.id.checkins_total));
        // her check-in counts (its popup goes again after four seconds)
        scanShows("GH6001", "GRACE HOPPER CHECKED IN");
        assertEquals("1", counter(R.id.checkins_total));
        // offline, her check-out follows the same rule: Linus is denied, no check-out is kept
        network(false);
        tap("Check out");
        if (host.showing("Yes")) tap("Yes");
        scanShows("LP6002", "Access denied");
        assertEquals(0, AppDatabase.count("checkins", "action = ? AND parentid = ? AND scancode = ?", new String[]{"checkout", "3002", "LP6002"}));
        // refused the same way when no one waits for the result
        new app.checkin2.CheckinManager(app, "session", "3002").checkOut("LP6002", null);
        assertEquals(0, AppDatabase.count("checkins", "action = ? AND parentid = ? AND scancode = ?", new String[]{"checkout", "3002", "LP6002"}));
    }
}
