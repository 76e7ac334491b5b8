package start;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import pubnub.PubNubServer;

/**
 * Base of the tests that run the app (behind its signature check, see AfterChecksApp) against the
 * back-end stand-in, which serves on the port that the app's base URLs name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AfterChecksApp.class)
public abstract class AppTest {

    /** A host on which the app has run its start-up to its first screen. */
    static Host startedHost() throws Exception {
        Host host = new Host();
        host.launch();
        return host;
    }

    /** Starts the PubNub stand-in on the port of the app's pubnub_origin. */
    static void startPubNub() throws Exception {
        PubNubServer.start(18090);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }
}
