package start;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvovio.app.utils.ServerUrls;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import pubnub.PubNubServer;

/**
 * Base of the tests that run the app (behind its signature check, see AfterChecksApp) against the
 * back-end stand-in, which serves on the port that the app's base URLs name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AfterChecksApp.class, shadows = UpNavigation.class)
public abstract class AppTest {

    /** A host on which the app has run its start-up to its first screen. */
    static Host startedHost() throws Exception {
        Host host = new Host();
        host.launch();
        return host;
    }

    /**
     * A start on the stand-in's own data (what earlier tests sent is gone): grace signs in through
     * the login that loginTile asks for, then taps tile.
     */
    static void signedInAt(Host host, String loginTile, String tile) throws Exception {
        BackendServer.stop();
        BackendServer.start(18080);
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        host.tap(loginTile);
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap(tile);
        host.settle();
    }

    /** Puts a record of the event (eventid 100, then the column/value pairs) into the stand-in's table, as an editor of the back end would. */
    static void put(String table, String... columnsAndValues) {
        java.util.Map<String, String> record = new java.util.HashMap<>();
        record.put("eventid", "100");
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2)
            record.put(columnsAndValues[i], columnsAndValues[i + 1]);
        BackendServer.put(table, record);
    }

    /** The first view of the type in v's tree (the screen's search field, a switch...), or null. */
    static <T extends android.view.View> T viewOf(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = viewOf(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Starts the PubNub stand-in on the port of the app's pubnub_origin. */
    static void startPubNub() throws Exception {
        PubNubServer.start(18090);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start(18080);
    }

    /**
     * Each test is a start of its own (a process of its own on a device): the receivers that an
     * earlier test's screens registered for local broadcasts (the launcher's badge refresh) don't
     * hear the next test's app.
     */
    @After
    public void forgetLocalBroadcastReceivers() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }
}
