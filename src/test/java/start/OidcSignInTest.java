package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.melvovio.app.utils.ServerUrls;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import backend.BackendServer;
import backend.IdentityProvider;
import inbox.LoginManager;

public class OidcSignInTest extends AppTest {

    @After
    public void noIdentityProvider() {
        BackendServer.setIdentityProvider(null);
        IdentityProvider.stop();
    }

    /** The app's settings name the identity provider: the start sends the user there, and the browser brings her back. */
    @Test
    public void theUserSignsInAtTheIdentityProviderAndTheAppKeepsHerLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        BackendServer.setIdentityProvider(IdentityProvider.start(0));
        trustIdentityProvider();
        installBrowser(app);
        Host host = new Host();
        host.launch();

        // the browser: opens the authorization request, the user signs in, the redirect comes back
        Intent browser = host.outside.remove(0);
        HttpsURLConnection signIn = (HttpsURLConnection) new URL(browser.getData().toString()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        signIn.setDoOutput(true);
        try (OutputStream out = signIn.getOutputStream()) {
            out.write("login=grace%40example.org&password=hopper42".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, signIn.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        host.open(back.setComponent(back.resolveActivity(app.getPackageManager())));
        host.settle();

        assertEquals("grace@example.org", LoginManager.getLogin(app));
        assertEquals("6001", LoginManager.getUserId(app));
    }

    private static void trustIdentityProvider() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("idp", IdentityProvider.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** A browser app on the device, which AppAuth picks to show the sign-in page. */
    private static void installBrowser(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        info.signatures = new Signature[]{new Signature("00")};
        pm.installPackage(info);
        ComponentName activity = new ComponentName(info.packageName, "org.example.browser.Browse");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, filter);
    }
}
