/*
 * Drives the access-code entry through a Host that keeps a stack of opened activities. A typed
 * code, a scanned QR code and an accesscode deep link must each lead to the event's card on the
 * timeline, which opens a launcher screen for event 100. It also covers an unknown link code being
 * refused, and the lost-code mail form for an unknown and a registered address.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.melvovio.app.Splash;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import appsettings.AppPrefs;


public class AccessCodeTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and activity stack.
     */
    private final Host host = new Host();

    /**
     * Returns the top of the stack after settling, which is the screen the caller then clicks on.
     */
    private Activity openEntry() throws Exception {
        host.open(new Intent(RuntimeEnvironment.getApplication(), LoopdAccessCodeActivity.class));
        host.settle();
        return host.stack.peek();
    }

    /** The event timeline shows the code's event as a card, which opens the event's launcher. */
    private void openEventCard() throws Exception {
        host.tap("SIS Global Forum 2019");
        host.settle();
        assertEquals("100", EventManager.getInstance().getEventId());
        Activity screen = host.stack.peek();
        assertTrue(screen.getClass().getName(), NetworkState.isLauncherClass(screen.getClass()));
    }

    @Test
    public void anAccessCodeOpensItsEvent() throws Exception {
        Activity entry = openEntry();
        ((EditText) entry.findViewById(R.id.access_code_input)).setText("SIS2019");
        entry.findViewById(R.id.access_code_ok).performClick();
        host.settle();
        openEventCard();
    }

    @Test
    public void aScannedAccessCodeOpensItsEvent() throws Exception {
        openEntry().findViewById(R.id.access_code_qr).performClick();
        host.settle();
        ZXingScannerView scanner = host.stack.peek().findViewById(R.id.scanner);
        // The scanner must accept the scanned text, as asserted, before settling moves on to the
        // event.
        assertTrue(scanner.deliverScan("SIS2019"));
        host.settle();
        openEventCard();
    }

    /** A link's code comes lower-cased (DeepLinkRouter): it opens its event; an unknown one is refused and Go is back. */
    @Test
    public void anAccessCodeLinkOpensItsEventOrIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://accesscode:SIS2019")).setClass(app, Splash.class));
        host.settle();
        openEventCard();
        // A second link is opened on the same Host while the first event is showing. The unknown
        // code must bring up the invalid-code text read from AppPrefs, with Go still offered.
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://accesscode:NOPE")).setClass(app, Splash.class));
        host.settle();
        assertTrue(host.showing(AppPrefs.getRawString("homescreen_error_invalid_code")));
        assertTrue(host.showing("Go"));
    }

    /** A lost code goes out by mail to a registered address; an unknown address is told so. */
    @Test
    public void aLostAccessCodeIsSentToARegisteredAddress() throws Exception {
        openEntry().findViewById(R.id.access_code_lost).performClick();
        host.settle();
        // An unregistered address must produce the not-found message, which is dismissed before
        // the registered address is submitted.
        host.submit("access_code_lost_email_input", "nobody@example.org", "lostcode_action_sendmail");
        assertTrue(host.showing("lostcode_label_not_found"));
        host.tap("general_alert_button_ok");
        host.submit("access_code_lost_email_input", "grace@example.org", "lostcode_action_sendmail");
        assertTrue(host.showing("lostcode_label_email_sent"));
    }
}
