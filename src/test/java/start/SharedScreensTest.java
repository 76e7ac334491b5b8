/*
 * Checks what every screen relies on: the application's start-up work, the event's colours on the
 * action bar and tiles, that labels show texts rather than keys, that a language switch reloads
 * labels, and that a resync picks up back-end changes once the clock moves on. Most tests start
 * from startedHost and read views through Host. The resync test instruments the app's package, so
 * moving the main looper's clock also moves the time the app reads.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import appsettings.AppPrefs;
import backend.BackendServer;

/** The start and the screens every part stands on: start-up steps, appearance, labels, language, resync. */
public class SharedScreensTest extends AppTest {

    @Test
    public void theApplicationRunsItsStartUpStepsBehindTheChecks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A non-empty stored barcode value, together with a registered NetworkChangeReceiver,
        // shows that start-up ran.
        assertFalse(PrefsHelper.getPlainValue(app, "QXBw", app.getString(R.string.barcode), "").isEmpty());
        boolean networkReceiver = false;
        // Any one registered receiver of that class is enough; the |= keeps the flag true once it
        // has been set.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            networkReceiver |= w.getBroadcastReceiver() instanceof NetworkChangeReceiver;
        assertTrue(networkReceiver);
    }

    @Test
    public void theEventsAppearanceColoursTheBarAndTheLauncherTiles() throws Exception {
        Host host = startedHost();
        Activity launcher = host.stack.peek();
        // the event's navbarColor wins over the app's
        View bar = launcher.findViewById(launcher.getResources().getIdentifier("action_bar_container", "id", launcher.getPackageName()));
        // The bar's colour is read from its private mBackground field by reflection; if that field
        // were renamed, getDeclaredField would throw.
        Field background = bar.getClass().getDeclaredField("mBackground");
        background.setAccessible(true);
        assertEquals(0xFF1A4F8B, ((ColorDrawable) background.get(bar)).getColor());
        TextView tile = (TextView) Host.find(host.root(), "News");
        // The tile colour has alpha 0x90, so it is partly transparent, unlike the opaque bar
        // colour 0xFF1A4F8B.
        assertEquals(0x900B2E55, ((ColorDrawable) tile.getBackground()).getColor());
        assertEquals(Color.WHITE, tile.getCurrentTextColor());
        // the app's launcher background image
        assertTrue(((BaseActivity) launcher).getContentFragment().getView().getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void theLauncherLoginProfileAndSettingsShowLabelsNotKeys() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        Host host = startedHost();
        List<String> texts = new ArrayList<>();
        // The texts accumulate across launcher, login, profile and settings, so the final checks
        // cover every screen visited.
        Host.collect(host.root(), texts);
        host.tap("Notes");
        host.settle();
        Host.collect(host.root(), texts);
        host.logIn("grace@example.org", "hopper42");
        host.tap("My Profile");
        host.settle();
        Host.collect(host.root(), texts);
        host.tap("Settings");
        host.settle();
        Host.collect(host.root(), texts);
        assertTrue(texts.toString(), texts.contains("Log out") && texts.contains("Language"));
        // A text that looks like a resource key fails: letters, then one or more underscore
        // groups, so profile_action_logout matches as profile, _action, _logout. Lowercasing first
        // catches keys written in capitals too.
        for (String t : texts) assertFalse(t, t.toLowerCase().matches("[a-z]+(_[a-z0-9]+)+"));
    }

    @Test
    public void switchingTheLanguageLoadsTheOtherLanguagesLabels() throws Exception {
        Host host = startedHost();
        host.tap("My Profile");
        host.settle();
        host.tap("Settings");
        host.settle();
        host.tap("Language");
        host.settle();
        host.tap("Deutsch");
        host.settle();
        // Back returns to the screen with the My Profile tile; reopening the profile and its
        // settings must now show German labels.
        host.stack.peek().onBackPressed();
        host.settle();
        host.tap("My Profile");
        host.settle();
        host.tap("Einstellungen");
        host.settle();
        assertTrue(host.showing("Sprache"));
        // The stored raw label for the logout key is checked as well, so the switch must change
        // the stored labels and not only the visible views.
        assertEquals("Abmelden", AppPrefs.getRawString("profile_action_logout"));
    }

    /** TCActivity's resync reads System.currentTimeMillis: instrumented, the app's clock is the host's. */
    @Test
    @Config(instrumentedPackages = "com.melvovio.app")
    public void theResyncBringsTheStandInsChangesAfterTheClockMovesOn() throws Exception {
        Host host = startedHost();
        Map<String, String> tile = new HashMap<>();
        tile.put("eventid", "100");
        tile.put("id", "1099");
        tile.put("moduletypeid", "1");
        tile.put("title", "Latest news");
        tile.put("icon", "http://127.0.0.1:18080/images/news.png");
        // The tile is added after start-up, so the first return must not show it yet.
        BackendServer.put("launchers", tile);
        host.leaveAndReturn();
        assertFalse(host.showing("Latest news"));
        // After the main looper's clock is moved on 11 minutes, the next return brings the tile;
        // the loop allows up to ten settles for it to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        host.leaveAndReturn();
        for (int i = 0; i < 10 && !host.showing("Latest news"); i++) host.settle();
        assertTrue(host.showing("Latest news"));
    }
}
