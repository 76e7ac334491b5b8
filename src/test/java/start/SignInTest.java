/*
 * Signs a registrant in through the Notes tile's login and checks what LoginManager then holds:
 * the user id after a right or a wrong password, the attendee and lead-form ids from a login
 * response, logout from the profile, logout after inactivity, and a fingerprint sign-in
 * afterwards. signIn sets the client key, launches, logs in and returns the application for the
 * LoginManager reads.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import backend.BackendServer;
import inbox.LoginManager;

public class SignInTest extends AppTest {

    /** From the launcher, a module that needs a login opens the login screen, where the user signs in. */
    private final Host host = new Host();

    private Application signIn(String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        host.launch();
        host.tap("Notes");
        host.settle();
        host.logIn("grace@example.org", password);
        return app;
    }

    @Test
    public void theRegistrantSignsInWithHerPassword() throws Exception {
        Application app = signIn("hopper42");
        assertEquals("6001", LoginManager.getUserId(app));
    }

    /** The login of a secured module (LoginDialog) keeps her attendee id apart from her lead form's id. */
    @Test
    public void aModulesLoginKeepsHerAttendeeId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.launch();
        // The login response is passed in directly; the attendee id 6001 and the lead-form id 9001
        // must come back separately, and this response must be accepted.
        assertTrue(LoginManager.handleLoginResponse(app, "{\"message\": \"OK\", \"settings\": {\"userid\": \"6001\", \"attendeeid\": \"6001\", \"leadformid\": \"9001\"}}"));
        assertEquals("6001", LoginManager.getAttendeeId(app));
        assertEquals("9001", LoginManager.getLeadFormId(app));
    }

    @Test
    public void aWrongPasswordLeavesNoOneSignedIn() throws Exception {
        // The password differs by one character, and a refused login must leave no user id at all.
        Application app = signIn("hopper41");
        assertNull(LoginManager.getUserId(app));
    }

    @Test
    public void herProfileShowsHerAndLogsHerOut() throws Exception {
        Application app = signIn("hopper42");
        host.tap("My Profile");
        host.settle();
        assertTrue(host.showing("Grace Hopper"));
        host.tap("Log out");
        host.settle();
        // Confirming the logout dialog must clear both the logged-in flag and the stored user id.
        host.tap("Yes");
        host.settle();
        assertFalse(LoginManager.isLoggedIn(app));
        assertNull(LoginManager.getUserId(app));
    }

    /** The event's login settings log her out after 15 minutes without a touch. */
    @Test
    public void inactivityLogsHerOut() throws Exception {
        Application app = signIn("hopper42");
        // Fourteen minutes is still inside the 15-minute limit, so the id stays; two more minutes,
        // sixteen in all, pass the limit and the id is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals("6001", LoginManager.getUserId(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(LoginManager.getUserId(app));
    }

    /** The device's fingerprint sensor: after the inactivity logout her finger signs her in again. */
    @Test
    public void herFingerprintSignsHerInAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sensor is set up before sign-in, with hardware present, one enrolled print and a
        // secure keyguard, so the Use fingerprint option is there to tap.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        signIn("hopper42");
        host.tap("Use fingerprint");
        host.settle();
        // Sixteen minutes passes the inactivity limit, so the later sign-in has to come from the
        // fingerprint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        host.settle();
        assertNull(LoginManager.getUserId(app));
        host.tap("Notes");
        host.settle();
        // Only the e-mail is typed; a successful fingerprint authentication, with no password,
        // must bring back the same user id.
        host.type("E-mail", "grace@example.org");
        sensor.authenticationSucceeds();
        host.settle();
        assertEquals("6001", LoginManager.getUserId(app));
    }
}
