/*
 * Opens web pages from the screens that link to them and checks what each WebView was given: the
 * news tab's page and a PDF download handed to another app, the poll web screen reached from a web
 * voting tile, and the lead scanner's help texts. The tests read the WebView's shadow for its last
 * loaded URL, download listener and JavaScript interface, and they read Host.outside for intents
 * sent out of the app.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.BackendServer;
import com.melvovio.app.utils.ServerUrls;

/** The web content screen and the help screen, from the screens that link to them. */
public class WebPagesTest extends AppTest {

    private final Host host = new Host();

    /**
     * The news' Twitter tab shows its page in the web content screen, whose PDF download is
     * handed to a viewer.
     */
    @Test
    public void theNewsWebTabShowsItsPageAndHandsOnAPdf() throws Exception {
        host.launch();
        host.tap("News");
        host.settle();
        host.tap("Twitter");
        host.settle();
        WebView page = viewOf(host.root(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/pages/twitter.html"));
        // The download listener is called as the page would call it; the PDF must leave as an
        // ACTION_VIEW intent carrying the same URL, and it must be the last intent in
        // host.outside.
        shadowOf(page).getDownloadListener().onDownloadStart("http://127.0.0.1:18080/pages/programme.pdf", "", "", "application/pdf", 100);
        host.settle();
        Intent viewer = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://127.0.0.1:18080/pages/programme.pdf", viewer.getDataString());
    }

    /**
     * With the event's web voting tile (module 110), a poll's Vote now opens the poll web
     * screen on the tile's page; the page's bridge marks the poll voted and tells her so.
     */
    @Test
    public void aPollVotesOnThePollWebScreen() throws Exception {
        // The server is restarted both before the voting tile is added and again in finally, so
        // the tile is only there for this test.
        BackendServer.stop();
        BackendServer.start(18080);
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        Map<String, String> tile = new LinkedHashMap<>();
        tile.put("id", "8810");
        tile.put("eventid", "100");
        tile.put("moduletypeid", "110");
        tile.put("title", "Web voting");
        tile.put("order", "20");
        tile.put("icon", "http://127.0.0.1:18080/images/votingpolls.png");
        tile.put("mobileurl", "http://127.0.0.1:18080/pages/voting.html?eventid=100");
        BackendServer.put("launchers", tile);
        try {
            host.launch();
            // The first Vote now comes before any login and leads to the login; after logging in,
            // Polls and Vote now are tapped again to reach the poll screen.
            host.tap("Polls");
            host.settle();
            host.tap("Vote now");
            host.settle();
            host.logIn("grace@example.org", "hopper42");
            host.tap("Polls");
            host.settle();
            host.tap("Vote now");
            host.settle();
            WebView page = viewOf(host.root(), WebView.class);
            String url = shadowOf(page).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:18080/pages/voting.html/votenow/"));
            // The poll id lies between "/votenow/" (9 characters, hence + 9) and the query; for
            // .../voting.html/votenow/42?eventid=100 it is 42.
            String pollId = url.substring(url.indexOf("/votenow/") + 9, url.indexOf('?'));
            Object bridge = shadowOf(page).getJavascriptInterface("androidJsInterface");
            // The bridge is called on its own thread, as a WebView calls JavaScript interfaces off
            // the main thread; join waits for the call, and settle then runs whatever it posted to
            // the main looper.
            Thread js = new Thread(() -> {
                try {
                    java.lang.reflect.Method alreadyVoted = bridge.getClass().getMethod("alreadyVoted", String.class);
                    alreadyVoted.setAccessible(true);
                    alreadyVoted.invoke(bridge, "{\"obj\": {\"id\": \"" + pollId + "\"}}");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            js.start();
            js.join();
            host.settle();
            // The vote must show on screen and also be stored as isvotesubmitted "1" in that
            // poll's votingpolls row.
            assertTrue(host.showing("Poll open, you voted"));
            assertEquals("1", app.database.AppDatabase.getFirstMatch("votingpolls", "id = ?", new String[]{pollId}).getStringOrDefault("isvotesubmitted", ""));
        } finally {
            BackendServer.stop();
            BackendServer.start(18080);
        }
    }

    /** The lead scanner's info button explains how to scan a badge. */
    @Test
    public void theLeadScannerExplainsHowToScan() throws Exception {
        signedInAt(host, "Lead Tracking", "Lead Tracking");
        host.tap("Scan");
        host.settle();
        // The info control is found by its text, and its help must include both the dark-location
        // tip and typing the code by hand.
        host.tap("info");
        host.settle();
        assertTrue(host.showing("Dark location"));
        assertTrue(host.showing("Type the code when it does not scan."));
    }
}
