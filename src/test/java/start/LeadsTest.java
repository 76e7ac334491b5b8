package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Lead tracking from its launcher tile, against the back-end stand-in's leads. */
public class LeadsTest extends AppTest {

    private final Host host = new Host();

    /** She signs in and opens her leads, which the app fetched from the back end. */
    private void openLeads() throws Exception {
        signedInAt(host, "Lead Tracking", "Lead Tracking");
    }

    private void scan(String code) throws Exception {
        ZXingScannerView scanner = host.root().findViewById(R.id.scanner);
        assertTrue(scanner.deliverScan(code));
        host.settle();
    }

    /** Back to the screen below, which comes to the foreground again. */
    private void back() throws Exception {
        host.stack.peek().onBackPressed();
        host.settle();
    }

    /**
     * The list; a scanned badge opens her lead form, whose notes go to the back end; a code
     * scanned twice; a typed code (its form skipped); the back end keeps the new leads.
     */
    @Test
    public void scannedAndTypedCodesBecomeLeads() throws Exception {
        openLeads();
        assertTrue(host.showing("Katherine Johnson"));
        assertTrue(host.showing("Ada Lovelace"));
        host.tap("Scan");
        host.settle();
        scan("LP6002");
        assertTrue(host.showing("Lead notes"));
        host.type("edittext", "Wants the slides");
        host.tap("Save notes");
        host.settle();
        // the form goes up on a thread of its own
        for (int i = 0; i < 100 && !BackendServer.leadNotesOf("LP6002").contains("Wants the slides"); i++) Thread.sleep(100);
        assertTrue(BackendServer.leadNotesOf("LP6002").contains("Wants the slides"));
        scan("LP6002");
        assertTrue(host.showing("Already scanned"));
        host.tap("Type a code");
        host.settle();
        host.submit("Code", "MJ6003", "OK");
        host.tap("Skip");
        host.settle();
        assertTrue(BackendServer.leadCodesOf("6001").contains("LP6002\nMJ6003\n"));
        back();
        assertTrue(host.showing("Linus Pauling"));
        assertTrue(host.showing("Mary Jackson"));
    }

    /** A badge scanned while the one before is still being saved becomes a lead too. */
    @Test
    public void aCodeScannedWhileTheLastIsSavedBecomesALead() throws Exception {
        openLeads();
        host.tap("Scan");
        host.settle();
        ZXingScannerView scanner = host.root().findViewById(R.id.scanner);
        assertTrue(scanner.deliverScan("LP6002"));
        scanner.resume();
        assertTrue(scanner.deliverScan("MJ6003"));
        host.settle();
        for (int i = 0; i < 100 && !BackendServer.leadCodesOf("6001").contains("MJ6003"); i++) Thread.sleep(100);
        assertTrue(BackendServer.leadCodesOf("6001").contains("LP6002\nMJ6003\n"));
    }

    /** A code that begins like a vCard but holds none is kept, listed and opened as it reads. */
    @Test
    public void anUnreadableVCardIsKeptAsALead() throws Exception {
        openLeads();
        host.tap("Scan");
        host.settle();
        scan("BEGIN:VCARD;");
        host.tap("Skip");
        host.settle();
        back();
        host.tap("BEGIN:VCARD;");
        host.settle();
        assertTrue(BackendServer.leadCodesOf("6001").contains("BEGIN:VCARD;"));
    }

    /** An exhibitor admin's "All leads" tab shows every scanner's leads, also by scanner; her leads go out by mail. */
    @Test
    public void anExhibitorAdminSeesAllLeadsAndMailsThem() throws Exception {
        BackendServer.stop();
        BackendServer.start(18080);
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        host.tap("Lead Tracking");
        host.settle();
        host.logIn("katherine@example.org", "johnson42");
        host.tap("Lead Tracking");
        host.settle();
        host.tap("All leads");
        host.settle();
        assertTrue(host.showing("Caltech\nscanned by Katherine Johnson"));
        assertTrue(host.showing("NASA\nscanned by Grace Hopper"));
        assertEquals(0, host.count("Grace Hopper"));
        shadowOf(host.stack.peek()).clickMenuItem(648);
        host.settle();
        assertEquals(1, host.count("Grace Hopper"));
        host.tap("Mail");
        host.settle();
        host.submit("E-mail", "katherine@example.org", "OK");
        assertTrue(host.showing("Your leads have been mailed."));
        assertEquals(1, BackendServer.calls("lead/mail"));
    }

    /** A lead's detail, from its vCard and from its registrant. */
    @Test
    public void aLeadShowsItsVCardOrItsRegistrant() throws Exception {
        openLeads();
        host.tap("Ada Lovelace");
        host.settle();
        assertTrue(host.showing("Mathematician, Analytical Engines"));
        assertTrue(host.showing("ada@example.org"));
        back();
        host.tap("Katherine Johnson");
        host.settle();
        assertTrue(host.showing("katherine@example.org"));
    }

    /** A lead scanned offline stays on the device through a sync that cannot upload it, and goes up once online. */
    @Test
    public void aLeadThatFailedToUploadIsKept() throws Exception {
        openLeads();
        host.tap("Scan");
        host.settle();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        scan("MJ6003");
        host.tap("Skip");
        host.settle();
        back();
        host.tap("Mail");
        host.settle();
        host.tap("Sync now");
        host.settle();
        assertTrue(host.showing("Mary Jackson"));
        assertFalse(BackendServer.leadCodesOf("6001").contains("MJ6003"));
        shadowOf(cm).setActiveNetworkInfo(online);
        host.tap("Mail");
        host.settle();
        host.tap("Sync now");
        host.settle();
        assertTrue(host.showing("Mary Jackson"));
        assertTrue(BackendServer.leadCodesOf("6001").contains("MJ6003"));
    }
}
