package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.scavenger.ScavengerHuntManager;
import backend.BackendServer;

/** The scavenger hunt from its launcher tile: the hunt's items, scanned with the scanner. */
public class ScavengerHuntTest extends AppTest {

    private final Host host = new Host();

    private void scan(String code) throws Exception {
        host.tap("Scan");
        host.settle();
        ZXingScannerView scanner = host.root().findViewById(R.id.scanner);
        assertTrue(scanner.deliverScan(code));
        host.settle();
    }

    /** The items, an unknown code, found items (one found offline goes up once the network is back, each found item once), the end. */
    @Test
    public void sheFindsTheHuntsItems() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        host.launch();
        host.tap("Notes");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap("Scavenger Hunt");
        host.settle();
        assertTrue(host.showing("Find the forum's hidden codes."));
        assertTrue(host.showing("Registration desk"));
        assertTrue(host.showing("Poster wall"));
        scan("HUNT-NOWHERE");
        assertEquals("No item with this code", ShadowToast.getTextOfLatestToast());
        scan("HUNT-DESK");
        scan("HUNT-DESK");
        assertEquals("Already found", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        scan("HUNT-COFFEE");
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        // the desk, posted when it was found, reaches the back end once
        for (int wait = 0; wait < 50 && BackendServer.calls("scavengerhunt/add") < 3; wait++) host.settle();
        assertEquals(1, BackendServer.records("huntscans").split("\"catalogid\":\"7101\"", -1).length - 1);
        // the hunt, opened again, hears from the back end that the found item arrived
        host.stack.peek().onBackPressed();
        host.settle();
        host.tap("Scavenger Hunt");
        host.settle();
        assertEquals(0, new ScavengerHuntManager().countPendingScans("100"));
        scan("HUNT-POSTER");
        assertTrue(host.showing("You found them all!"));
    }
}
