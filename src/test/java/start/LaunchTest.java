/*
 * Starts the app with AppTest's startedHost() and checks where it ends up. The top activity must
 * be a launcher class, and its view tree must show the four module tiles. The label strings must
 * be readable through AppPrefs. Tapping the News tile must put a BaseActivity showing
 * NewsTabFragment on top.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.NetworkState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import appsettings.AppPrefs;
import news.NewsTabFragment;

public class LaunchTest extends AppTest {

    @Test
    public void splashSyncsAndArrivesAtTheLauncherWithTheEventsModules() throws Exception {
        Host host = startedHost();
        Activity screen = host.stack.peek();
        // The class name is the failure message, so a report names the wrong screen.
        assertTrue(screen.getClass().getName(), NetworkState.isLauncherClass(screen.getClass()));
        List<String> texts = new ArrayList<>();
        Host.collect(host.root(), texts);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("News", "Agenda", "Speakers", "Polls")));
    }

    @Test
    public void startUpLoadsTheAppsAndTheEventsLabels() throws Exception {
        startedHost();
        assertEquals("Search", AppPrefs.getRawString("general_label_search"));
        assertEquals("Notifications", AppPrefs.getRawString("launcher_action_notification_center"));
    }

    @Test
    public void aTileOpensItsModuleScreen() throws Exception {
        Host host = startedHost();
        host.tap("News");
        // Settling between the tap and the peek makes the check read the screen the tap opened.
        host.settle();
        BaseActivity screen = (BaseActivity) host.stack.peek();
        assertEquals(NewsTabFragment.class, screen.getContentFragment().getClass());
    }
}
