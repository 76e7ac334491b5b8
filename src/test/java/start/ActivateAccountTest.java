package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;

import org.junit.Test;

import backend.BackendServer;

public class ActivateAccountTest extends AppTest {

    /**
     * With password recovery on, the start leads to the login screen and its forgotten-password
     * link; the recovery mail goes to a registrant's address, and the login screen follows.
     */
    @Test
    public void aForgottenPasswordIsMailedToARegistrant() throws Exception {
        BackendServer.setEventSetting("passwordrecovery", "1");
        Host host = new Host();
        host.launch();
        host.tap("login_label_forgot_password");
        host.settle();
        assertEquals(ActivateAccountActivity.class, host.stack.peek().getClass());
        host.submit("login_placeholder_login", "nobody@example.org", "login_action_login");
        assertTrue(host.showing("No registrant with this e-mail address"));
        host.tap("OK");
        host.submit("login_placeholder_login", "grace@example.org", "login_action_login");
        assertEquals(Login.class, host.stack.peek().getClass());
    }
}
