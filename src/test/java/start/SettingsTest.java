/*
 * Drives the settings screen, a launcher tile that needs location, the conference bag's e-mail
 * request dialog with a speaker follow, and the sponsor banner through Host, then checks both what
 * is on screen and what BackendServer holds. The tests that add a record with BackendServer.put
 * restart the server on port 18080 in a finally block, so the restart happens whether or not an
 * assertion fails. startedHost and viewOf are inherited from AppTest.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;

import com.melvovio.app.fcm.FCMFirebaseMessagingService;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.sisglobalforum20197935.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The settings screen's push switch, the required device settings, the e-mail request dialog and a speaker's follow. */
public class SettingsTest extends AppTest {

    /** With the device's push token registered, the settings' switch turns the event's notifications off and on at the back end. */
    @Test
    public void theSettingsPushSwitchTurnsTheEventsNotificationsOffAndOn() throws Exception {
        Host host = startedHost();
        // The token handed to the messaging service here is the same literal later used to look up
        // the pushregistrations row, so both must change together.
        Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onNewToken("fcm-token-settings");
        host.settle();
        host.tap("My Profile");
        host.settle();
        host.tap("Settings");
        host.settle();
        // viewOf takes the SwitchCompat from the settings view tree; it must start checked,
        // meaning notifications begin enabled.
        SwitchCompat push = viewOf(host.root(), SwitchCompat.class);
        assertEquals("Allow notifications", push.getText().toString());
        assertTrue(push.isChecked());
        // Each click flips two things together: the server row's isdisabled value (stored as the
        // string "1" or "0") and the local per-event flag PushUtil reads for event 100.
        push.performClick();
        host.settle();
        assertEquals("1", BackendServer.value("100", "pushregistrations", "token", "fcm-token-settings", "isdisabled"));
        assertFalse(PushUtil.isEventEnabled("100"));
        // The second click must undo the first on both sides and leave the switch checked again.
        push.performClick();
        host.settle();
        assertEquals("0", BackendServer.value("100", "pushregistrations", "token", "fcm-token-settings", "isdisabled"));
        assertTrue(PushUtil.isEventEnabled("100"));
        assertTrue(push.isChecked());
    }

    /** A tile that needs location services opens the device settings screen until location is on. */
    @Test
    public void aTileThatNeedsLocationAsksForItUntilItIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> tile = new HashMap<>();
        tile.put("id", "1099");
        tile.put("eventid", "100");
        tile.put("moduletypeid", "1");
        tile.put("title", "Venue Guide");
        tile.put("order", "99");
        tile.put("icon", "http://127.0.0.1:18080/images/news.png");
        // The flag that makes the launcher require location services before this tile is offered.
        tile.put("locationservicesrequired", "1");
        BackendServer.put("launchers", tile);
        try {
            // Location is switched off before the launcher starts, so the launcher offers the
            // location prompt instead of going straight on.
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            Host host = startedHost();
            host.tap("Turn on location services");
            // The prompt starts the system's location settings; Robolectric records that intent
            // rather than opening a screen, so it is read back from the top activity's shadow.
            Intent asked = shadowOf(host.stack.peek()).getNextStartedActivity();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.getAction());
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            // The launcher is left and resumed after location is switched on, so that it sees the
            // changed mode; the prompt must then be gone and the tile shown.
            host.leaveAndReturn();
            assertFalse(host.showing("Turn on location services"));
            assertTrue(host.showing("Venue Guide"));
        } finally {
            BackendServer.stop();
            BackendServer.start(18080);
        }
    }

    /**
     * The conference bag's scan asks a guest for an e-mail address: cancelling asks again, a wrong
     * address is refused, a valid one is kept and the scanner opens; a speaker is followed.
     */
    @Test
    public void theEmailRequestDialogKeepsAValidAddressAndASpeakerIsFollowed() throws Exception {
        Host host = startedHost();
        host.tap("Conference Bag");
        host.settle();
        // Scan without a stored address opens the request dialog; Cancel asks for confirmation,
        // and No returns to the dialog so the field can be typed into again.
        host.tap("Scan");
        host.tap("Cancel");
        host.tap("No");
        // A bare name without a domain is refused with a toast, and the dialog stays open for the
        // next attempt in the same field.
        host.type("E-mail", "grace");
        host.tap("OK");
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        host.type("E-mail", "grace@example.org");
        host.tap("OK");
        host.settle();
        // The accepted address must be the one LoginManager reads back, and a scanner view on the
        // top activity shows the scan screen opened.
        assertEquals("grace@example.org", inbox.LoginManager.getEmail(RuntimeEnvironment.getApplication()));
        assertTrue(host.stack.peek().findViewById(R.id.scanner) != null);

        // Two back presses leave the scanner and then the conference bag, returning to the
        // launcher where the Speakers tile is.
        host.stack.peek().onBackPressed();
        host.settle();
        host.stack.peek().onBackPressed();
        host.settle();
        host.tap("Speakers");
        host.settle();
        host.tap("Alan Turing");
        host.settle();
        host.tap("Follow");
        host.settle();
        assertTrue(host.showing("Unfollow"));
        // The full record dump is the failure message, so a missing follow shows what the server
        // holds; the id is matched as a substring of that dump.
        assertTrue(BackendServer.records("speakerfollowers"), BackendServer.records("speakerfollowers").contains("4002"));
    }

    /** The event's sponsor ad shows as a banner under the launcher's tiles; a tap opens its link. */
    @Test
    public void theEventsSponsorAdShowsUnderTheLauncherAndATapOpensItsLink() throws Exception {
        Map<String, String> ad = new HashMap<>();
        ad.put("id", "9501");
        ad.put("eventid", "100");
        ad.put("image", "http://127.0.0.1:18080/images/sponsor.png");
        ad.put("website", "http://127.0.0.1:18080/sponsor");
        ad.put("path", "ads/9501");
        ad.put("time", "5");
        // The ad gives the banner's image and its website; the banner's tag must carry the
        // website, and after the click the activity on top must have it as its url extra.
        BackendServer.put("ad", ad);
        try {
            Host host = startedHost();
            android.view.ViewGroup ads = host.stack.peek().findViewById(R.id.ads);
            android.widget.ImageView banner = viewOf(ads, android.widget.ImageView.class);
            assertEquals("http://127.0.0.1:18080/sponsor", banner.getTag());
            banner.performClick();
            host.settle();
            assertEquals("http://127.0.0.1:18080/sponsor", host.stack.peek().getIntent().getStringExtra("url"));
        } finally {
            BackendServer.stop();
            BackendServer.start(18080);
        }
    }
}
