/*
 * Drives the app through a Host against BackendServer. Each test sets event values on the server,
 * relaunches, and taps tiles and rows by their text. It then asserts on the activity on top of
 * host.stack, its content fragment, the text shown or database rows. Deep links and notification
 * clicks arrive as intents given to host.open.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Splash;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.LauncherListLeft;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;
import com.melvovio.app.utils.ServerUrls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.agenda.MessageDetailFragment;
import app.agenda.NotificationCenterFragment;
import app.database.AppDatabase;
import app.follow.SpeakerListFragment;
import backend.BackendServer;

/** The launchers the event's launcherview selects, the module router, the notification centre and links into the app. */
public class LauncherTest extends AppTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh Host.
     */
    private final Host host = new Host();

    /** The ImageView in the tile that shows the text. */
    private static ImageView tileIcon(View v, String text) {
        // Searches depth first. A group matches when its direct children hold an ImageView and a
        // TextView whose text equals the given text exactly. For example, a row of [ImageView,
        // TextView "Speakers"] returns that ImageView.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            ImageView icon = null;
            boolean hasText = false;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // When a group has several ImageView children, the last one is kept.
                if (c instanceof ImageView) icon = (ImageView) c;
                if (c instanceof android.widget.TextView && text.equals(((android.widget.TextView) c).getText().toString())) hasText = true;
            }
            // The group is tested before its children, so the outermost matching group wins.
            if (hasText && icon != null) return icon;
            for (int i = 0; i < g.getChildCount(); i++) {
                ImageView found = tileIcon(g.getChildAt(i), text);
                // Children are searched in order and the first match ends the search; a leaf view,
                // or a subtree with no match, yields null.
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void eachLauncherViewOpensItsLauncherWithTheTilesAndTheirIcons() throws Exception {
        // Each row pairs a launcherview value with the exact activity class it must open.
        Object[][] views = {{"tile", TileLauncher.class}, {"list", LauncherList.class}, {"slidein", LauncherDrawer.class},
                {"grid", Launcher.class}, {"web", WebLauncher.class}};
        BackendServer.setEventValue("100", "homescreenurl", "http://127.0.0.1:18080/images/home.png");
        for (Object[] view : views) {
            BackendServer.setEventValue("100", "launcherview", (String) view[0]);
            // The launch follows each setEventValue, so every round checks the screen opened under
            // its own value.
            host.launch();
            assertEquals(view[1], host.stack.peek().getClass());
            if (view[1] == WebLauncher.class) continue;
            ImageView icon = tileIcon(host.root(), "Speakers");
            assertNotNull(view[0] + ": no Speakers tile", icon);
            // A null drawable means the tile was found but has no image set.
            assertNotNull(view[0] + ": no icon", icon.getDrawable());
        }
        // on a tablet the list launcher lists the tiles beside the first tile's module
        RuntimeEnvironment.setQualifiers("+sw600dp");
        BackendServer.setEventValue("100", "launcherview", "list");
        host.launch();
        assertEquals(LauncherListLeft.class, host.stack.peek().getClass());
        assertTrue(((ListView) host.root().findViewById(android.R.id.list)).getCount() > 5);
        // The first tile's module sits in the contentbox1 container of the same activity, found
        // through its support fragment manager.
        assertNotNull("the first tile's module beside the list", ((androidx.fragment.app.FragmentActivity) host.stack.peek())
                .getSupportFragmentManager().findFragmentById(com.melvovio.sisglobalforum20197935.R.id.contentbox1));
        // Puts launcherview back to tile, so the server value left after this test is not list.
        BackendServer.setEventValue("100", "launcherview", "tile");
    }

    @Test
    public void theSpeakersTileOpensTheSpeakerList() throws Exception {
        host.launch();
        host.tap("Speakers");
        host.settle();
        assertEquals(SpeakerListFragment.class, ((BaseActivity) host.stack.peek()).getContentFragment().getClass());
        assertEquals(4, ((ListView) host.root().findViewById(android.R.id.list)).getCount());
    }

    /** Module types 19, 21 and 64: the Sponsors tile and a sponsor, the event's page, and a message to an attendee from the tile as from the attendee's detail. */
    @Test
    public void theSponsorsEventAndSendMessageTilesOpenTheirScreens() throws Exception {
        host.launch();
        host.tap("Sponsors");
        host.settle();
        assertTrue(host.showing("Acme Labs"));
        host.tap("Initech");
        host.settle();
        assertTrue(host.showing("Gold sponsor: coffee and the conference Wi-Fi."));
        assertTrue(host.showing("Images"));
        host.launch();
        host.tap("About the Forum");
        host.settle();
        assertTrue(host.showing("Three days of talks, panels and meetings on the future of research infrastructure."));
        // signedInAt is passed the Notes tile and the Send a Message tile; the attendee list it
        // leaves on screen is checked next.
        signedInAt(host, "Notes", "Send a Message");
        assertTrue(host.showing("Mary Jackson"));
        host.tap("Linus Pauling");
        host.settle();
        assertEquals(app.chat.ConversationFragment.class, ((BaseActivity) host.stack.peek()).getContentFragment().getClass());
        assertTrue(host.showing("Linus Pauling"));
        // The same conversation screen is then reached a second way, from the attendee's detail
        // and its Send message button.
        host.launch();
        host.tap("Attendees");
        host.settle();
        host.tap("Pauling");
        host.settle();
        host.tap("Send message");
        host.settle();
        assertEquals(app.chat.ConversationFragment.class, ((BaseActivity) host.stack.peek()).getContentFragment().getClass());
    }

    @Test
    public void theNotificationCentreListsTheEventsNotificationsAndKeepsWhatWasRead() throws Exception {
        host.launch();
        host.tap("Notifications");
        host.settle();
        assertEquals(NotificationCenterFragment.class, ((BaseActivity) host.stack.peek()).getContentFragment().getClass());
        assertTrue(host.showing("The opening keynote starts at 9:00 in the main hall."));
        host.tap("Welcome to the SIS Global Forum 2019!");
        host.settle();
        assertEquals(MessageDetailFragment.class, ((BaseActivity) host.stack.peek()).getContentFragment().getClass());
        // the one opened is kept read, the other stays unread
        assertEquals(0, AppDatabase.countWhere("conversationmessage", "read = '0' AND id", "7102"));
        assertTrue(AppDatabase.countWhere("conversationmessage", "read = '0' AND id", "7101") > 0);
    }

    @Test
    public void aLoopdeventsLinkOpensTheModuleItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setClass sends the link straight to Splash, so no intent resolution is involved; only
        // the loopdevents URI says which module to open.
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherId:1003")).setClass(app, Splash.class));
        // Settles at most five times while Splash stays on top, so a splash that never moves on
        // cannot hang the test; the assertion below then fails.
        for (int i = 0; i < 5 && host.stack.peek() instanceof Splash; i++) host.settle();
        assertEquals(SpeakerListFragment.class, ((BaseActivity) host.stack.peek()).getContentFragment().getClass());
    }

    @Test
    public void aNotificationClickOpensTheEventAndItsNotificationCentre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The client key is set from the environment code before launch and sign-in, as in the
        // other signed-in tests.
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        host.launch();
        host.tap("Notes");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        // CLEAR_TASK together with NEW_TASK clears the task first, so the click starts
        // SplashPicker on an empty task, as a notification tap would.
        Intent click = new Intent(app, SplashPicker.class).putExtra("notificationClicked", true).putExtra("eventid", "100")
                .putExtra("isNotification", true).putExtra("conversationId", "7001")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        host.open(click);
        host.settle();
        assertEquals(NotificationCenterFragment.class, ((BaseActivity) host.stack.peek()).getContentFragment().getClass());
        assertTrue(host.showing("Welcome to the SIS Global Forum 2019!"));
    }
}
