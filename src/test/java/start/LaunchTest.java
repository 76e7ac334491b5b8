package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Activity;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.NetworkState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import appsettings.AppPrefs;
import backend.BackendServer;
import news.NewsTabFragment;

@RunWith(RobolectricTestRunner.class)
@Config(application = AfterChecksApp.class)
public class LaunchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }

    private static Host launch() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        host.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host.settle();
        return host;
    }

    @Test
    public void splashSyncsAndArrivesAtTheLauncherWithTheEventsModules() throws Exception {
        Host host = launch();
        Activity screen = host.stack.peek();
        assertTrue(screen.getClass().getName(), NetworkState.isLauncherClass(screen.getClass()));
        List<String> texts = new ArrayList<>();
        Host.collect(host.root(), texts);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("News", "Agenda", "Speakers", "Polls")));
    }

    @Test
    public void startUpLoadsTheAppsAndTheEventsLabels() throws Exception {
        launch();
        assertEquals("Search", AppPrefs.getRawString("general_label_search"));
        assertEquals("Notifications", AppPrefs.getRawString("launcher_action_notification_center"));
    }

    @Test
    public void aTileOpensItsModuleScreen() throws Exception {
        Host host = launch();
        host.tap("News");
        host.settle();
        BaseActivity screen = (BaseActivity) host.stack.peek();
        assertEquals(NewsTabFragment.class, screen.getContentFragment().getClass());
    }
}
