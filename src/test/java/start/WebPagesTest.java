package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

/** The web content screen and the help screen, from the screens that link to them. */
public class WebPagesTest extends AppTest {

    private final Host host = new Host();

    /**
     * Job 4: the news' Twitter tab shows its page in the web content screen, whose PDF download is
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
        shadowOf(page).getDownloadListener().onDownloadStart("http://127.0.0.1:18080/pages/programme.pdf", "", "", "application/pdf", 100);
        host.settle();
        Intent viewer = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://127.0.0.1:18080/pages/programme.pdf", viewer.getDataString());
    }

    /** Job 4: the lead scanner's info button explains how to scan a badge. */
    @Test
    public void theLeadScannerExplainsHowToScan() throws Exception {
        signedInAt(host, "Lead Tracking", "Lead Tracking");
        host.tap("Scan");
        host.settle();
        host.tap("info");
        host.settle();
        assertTrue(host.showing("Dark location"));
        assertTrue(host.showing("Type the code when it does not scan."));
    }
}
