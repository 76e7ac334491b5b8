package start;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.melvovio.app.utils.ServerUrls;

import backend.BackendServer;

/**
 * The start (build/start.sh): does the host's part for the app. Starts the back-end and PubNub stand-ins,
 * launches the manifest's launcher activity under Robolectric (the host: it runs the activities and
 * services the app starts, and moves the clock on; behind the signature check, see
 * AfterChecksApp), lets the app run its start-up, then
 * writes the screen (visible texts and a PNG of the window) to target/screens/. Each entry of the
 * system property start.taps (separated by '|') taps the view showing that text, or, written
 * field=value, types value into the field whose hint or id is field, or, written loopdevents://...,
 * opens that link as another app would hand it to the app, or, written scan:TEXT, hands TEXT to the
 * scanner view on screen as its camera would (the device's user has let the app use the camera), or,
 * written touch:X,Y, touches the screen at that point (a tap on the floor plan's image), or,
 * written pick:picture, picks a picture in the gallery that the screen asked for, or, written
 * photo:, takes a picture with the camera app the app started and hands it back;
 * each screen reached is
 * written the same way. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AfterChecksApp.class, shadows = UpNavigation.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.out = new File(System.getProperty("start.out", "target/screens"));
        host.out.mkdirs();
        BackendServer.start(18080);
        AppTest.startPubNub();
        try {
            Application app = RuntimeEnvironment.getApplication();
            BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
            org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
            host.launch();
            host.write(0, "start");
            String taps = System.getProperty("start.taps", "");
            int n = 1, handedOut = 0;
            for (String step : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                int eq = step.indexOf('=');
                if (step.startsWith("loopdevents://")) host.open(link(app, step));
                else if (step.startsWith("scan:")) scan(host, step.substring(5));
                else if (step.startsWith("touch:")) host.touch(Float.parseFloat(step.substring(6).split(",")[0]), Float.parseFloat(step.substring(6).split(",")[1]));
                else if (step.equals("pick:picture")) host.pickPicture();
                else if (step.equals("photo:")) host.takePicture();
                else if (eq > 0) host.type(step.substring(0, eq), step.substring(eq + 1));
                else host.tap(step);
                host.settle();
                host.allowAskedPermissions();
                host.write(n++, step);
                for (; handedOut < host.outside.size(); handedOut++) {
                    Intent out = host.outside.get(handedOut), inner = out.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("handed to another app: " + out + (inner == null ? "" : " " + inner + " " + inner.getExtras()));
                }
            }
        } finally {
            BackendServer.stop();
            pubnub.PubNubServer.stop();
        }
    }

    /** A code shown to the camera: the scanner stand-in on screen hands it to the app as a scan would. */
    private static void scan(Host host, String code) {
        com.melvovio.app.views.zxing.ZXingScannerView scanner = host.root().findViewById(com.melvovio.sisglobalforum20197935.R.id.scanner);
        if (scanner == null || !scanner.deliverScan(code)) throw new AssertionError("no scanner on screen");
    }

    /** A link opened from another app: the activity whose intent filter takes it. */
    private static Intent link(Application app, String uri) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        return link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }
}
