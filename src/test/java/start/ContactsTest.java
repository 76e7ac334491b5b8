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
        signedInAt(host, "Contacts", "Contacts");
    }

    private ContactsHomeFragment home() {
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) host.stack.peek()).getSupportFragmentManager().getFragments())
            if (f instanceof ContactsHomeFragment) return (ContactsHomeFragment) f;
        throw new AssertionError("no contacts screen");
    }

    /**
     * Her contacts and sent requests show and can be searched; she accepts one request and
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
     * Sliding up the discover panel finds the discoverable registrants; she connects
     * to one (a sent request), cancels the request to Alan, removes Linus from her contacts,
     * hides the interests and makes herself discoverable in the networking settings.
     */
    @Test
    public void sheDiscoversConnectsAndRemovesContacts() throws Exception {
        openContacts();
        // she slides the panel up: the panel settles frame by frame
        SlidingUpPanelLayout panel = host.root().findViewById(R.id.slidingLayout);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        for (int frame = 0; frame < 100 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            panel.computeScroll();
        }
        host.settle();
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
        host.settle();
        host.tapIn("Linus", "Remove");
        host.settle();
        assertEquals("deleted", BackendServer.contactRequest("100", "6002", "6001"));
        assertFalse(host.showing("Linus"));

        // the networking settings: she hides the interests on the cards
        assertTrue(host.showing("Mathematics"));
        shadowOf(host.stack.peek()).clickMenuItem(777);
        host.settle();
        host.tap("Show my interests");
        host.tap("Discoverable");
        for (int wait = 0; wait < 20 && !"1".equals(BackendServer.value("100", "registrant", "id", "6001", "isdiscoverable")); wait++) host.settle();
        assertEquals("1", BackendServer.value("100", "registrant", "id", "6001", "isdiscoverable"));
        host.stack.peek().onBackPressed();
        host.settle();
        assertFalse(host.showing("Mathematics"));
    }

    /** An attendee's detail adds the attendee to the device's contacts through the address book's insert screen. */
    @Test
    public void anAttendeeIsAddedToTheDevicesContacts() throws Exception {
        host.launch();
        host.tap("Attendees");
        host.settle();
        host.tap("Pauling");
        host.settle();
        host.tap("Add to contacts");
        host.settle();
        android.content.Intent insert = host.outside.get(host.outside.size() - 1);
        assertEquals(android.content.Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Linus Pauling", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
        assertEquals("linus@example.org", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.EMAIL));
    }

    /** A contact's card opens her data; a note she writes reaches the back end; mail goes to the contact's address. */
    @Test
    public void aContactsDetailTakesANoteAndMailsTheContact() throws Exception {
        openContacts();
        host.tap("Ada");
        host.settle();
        assertTrue(host.showing("Ada Lovelace"));
        assertTrue(host.showing("Analyst at Analytical Engines"));
        assertTrue(host.showing("Mathematics"));
        assertTrue(host.showing("\"Looking for co-authors\""));

        host.type("editText_note", "Met at the keynote");
        host.settle();
        host.tap("Save");
        for (int wait = 0; wait < 50 && BackendServer.value("100", "note", "objectid", "6006", "message") == null; wait++) host.settle();
        assertEquals("Met at the keynote", BackendServer.value("100", "note", "objectid", "6006", "message"));

        host.root().findViewById(R.id.image_view_email).performClick();
        host.settle();
        android.content.Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("ada@example.org", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
    }

    /** The accept action of a contact-request notification accepts it through the back end. */
    @Test
    public void aRequestNotificationsActionAcceptsIt() throws Exception {
        openContacts();
        Application app = RuntimeEnvironment.getApplication();
        android.content.Intent push = new android.content.Intent();
        push.putExtra("message", "Katherine Johnson wants to connect");
        push.putExtra("payload", "{\"category\": \"notification.contact-request\", \"requestid\": \"8003\", \"eventid\": \"100\", \"registrantid\": \"6004\"}");
        com.melvovio.app.utils.PushUtil.handleNotificationIntent(app, push);
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getNotification(8003);
        assertEquals("Accept", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();
        for (int wait = 0; wait < 50 && !"accepted".equals(BackendServer.contactRequest("100", "6004", "6001")); wait++) host.settle();
        assertEquals("accepted", BackendServer.contactRequest("100", "6004", "6001"));
        assertEquals(null, shadowOf(manager).getNotification(8003));
    }
}
