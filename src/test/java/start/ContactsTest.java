package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.melvovio.app.contactdetail.ContactsHomeFragment;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.sisglobalforum20197935.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;

/** Contacts (networking, tile 100), against the stand-in's contacts and contact requests of Grace. */
@Config(qualifiers = "w480dp-h1400dp")
public class ContactsTest extends AppTest {

    private final Host host = new Host();

    /** She signs in and taps the Contacts tile; each test starts from the stand-in's data file. */
    private void openContacts() throws Exception {
        BackendServer.stop();
        BackendServer.start(18080);
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        host.tap("Contacts");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap("Contacts");
        host.settle();
    }

    private ContactsHomeFragment home() {
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) host.stack.peek()).getSupportFragmentManager().getFragments())
            if (f instanceof ContactsHomeFragment) return (ContactsHomeFragment) f;
        throw new AssertionError("no contacts screen");
    }

    /**
     * Job 1: her contacts and sent requests show and can be searched; she accepts one request and
     * denies the other, and the accepted one joins her contacts; the export writes them to a CSV.
     */
    @Test
    public void sheSearchesHerContactsAnswersRequestsAndExports() throws Exception {
        openContacts();
        assertTrue(host.showing("Ada"));
        assertTrue(host.showing("Linus"));
        assertTrue(host.showing("Alan"));
        assertTrue(host.showing("Sent requests (1)"));

        host.type("searchField", "lovelace");
        host.settle();
        assertTrue(host.showing("Ada"));
        assertFalse(host.showing("Linus"));
        host.type("searchField", "");
        host.settle();

        host.tap("2");
        host.settle();
        assertTrue(host.showing("Katherine Johnson"));
        host.tapIn("Katherine Johnson", "Accept");
        host.tapIn("Mary Jackson", "Deny");
        host.settle();
        assertEquals("accepted", BackendServer.contactRequest("100", "6004", "6001"));
        assertEquals("denied", BackendServer.contactRequest("100", "6003", "6001"));
        host.stack.peek().onBackPressed();
        host.settle();
        assertTrue(host.showing("Katherine"));
        assertTrue(host.showing("My contacts (3)"));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.stack.peek()).clickMenuItem(778);
        host.settle();
        host.tap("Send by e-mail");
        host.settle();
        String csv = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ContactsExport.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Ada Lovelace") && csv.contains("ada@example.org") && csv.contains("Katherine Johnson"));
    }

    /**
     * Jobs 2 and 3: sliding up the discover panel finds the discoverable registrants; she connects
     * to one (a sent request), cancels the request to Alan and removes Linus from her contacts.
     */
    @Test
    public void sheDiscoversConnectsAndRemovesContacts() throws Exception {
        openContacts();
        ((SlidingUpPanelLayout) host.root().findViewById(R.id.slidingLayout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        host.settle();
        System.out.println("DBG state " + ((SlidingUpPanelLayout) host.root().findViewById(R.id.slidingLayout)).getPanelState() + " " + host.stack.peek());
        java.util.List<String> texts = new java.util.ArrayList<>();
        Host.collect(host.root(), texts);
        System.out.println("DBG texts " + texts);
        System.out.println("DBG frags " + ((androidx.fragment.app.FragmentActivity) host.stack.peek()).getSupportFragmentManager().getFragments());
        assertTrue(host.showing("Edsger"));
        assertTrue(host.showing("Barbara"));
        host.tapIn("Edsger", "Connect");
        host.settle();
        assertEquals("pending", BackendServer.contactRequest("100", "6001", "6007"));
        host.stack.peek().onBackPressed();
        host.settle();

        host.tapIn("Alan", "Request sent");
        host.settle();
        assertEquals("cancelled", BackendServer.contactRequest("100", "6001", "6005"));
        host.tap("Edit");
        host.tapIn("Linus", "Remove");
        host.settle();
        assertEquals("deleted", BackendServer.contactRequest("100", "6002", "6001"));
        assertFalse(host.showing("Linus"));
    }
}
