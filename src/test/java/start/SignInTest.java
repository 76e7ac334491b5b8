package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import inbox.LoginManager;

public class SignInTest extends AppTest {

    /** From the launcher, a module that needs a login opens the login screen, where the user signs in. */
    private static Application signIn(String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        Host host = new Host();
        host.launch();
        host.tap("Notes");
        host.settle();
        host.type("login_placeholder_login", "grace@example.org");
        host.type("login_placeholder_password", password);
        host.tap("login_action_login");
        host.settle();
        return app;
    }

    @Test
    public void theRegistrantSignsInWithHerPassword() throws Exception {
        Application app = signIn("hopper42");
        assertEquals("6001", LoginManager.getUserId(app));
    }

    @Test
    public void aWrongPasswordLeavesNoOneSignedIn() throws Exception {
        Application app = signIn("hopper41");
        assertNull(LoginManager.getUserId(app));
    }
}
