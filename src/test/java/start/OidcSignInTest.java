/*
 * Runs an OpenID Connect sign-in end to end. An IdentityProvider is started and registered with
 * BackendServer, and its certificate becomes the JVM's HTTPS trust. A browser package is
 * installed, so launching sends the authorization request out as an intent. The test plays the
 * browser: it posts the credentials and hands the redirect back to the app. It then forces a token
 * refresh and polls until the stored access token changes.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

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

import auth.AuthStateManager;
import backend.BackendServer;
import backend.IdentityProvider;
import inbox.LoginManager;
import net.openid.appauth.AuthState;
import session.SessionManager;

public class OidcSignInTest extends AppTest {

    /**
     * Runs after every test, failed ones too, so no provider stays registered or running into the
     * next test.
     */
    @After
    public void noIdentityProvider() {
        BackendServer.setIdentityProvider(null);
        IdentityProvider.stop();
    }

    private final Host host = new Host();

    /**
     * The app's settings name the identity provider: the start sends the user there, and the
     * browser brings her back. Once the access token is due, the app's session check (every
     * minute) refreshes the tokens.
     */
    @Test
    public void theUserSignsInAtTheIdentityProviderAndHerSessionIsRefreshed() throws Exception {
        Application app = signIn();
        assertEquals("grace@example.org", LoginManager.getLogin(app));
        assertEquals("6001", LoginManager.getUserId(app));

        AuthState signedIn = AuthStateManager.getInstance(app).getAuthState();
        String access = signedIn.getAccessToken(), refresh = signedIn.getRefreshToken();
        // Marks the tokens as due now, so the session check refreshes them without waiting for
        // expiry.
        signedIn.setNeedsTokenRefresh(true);
        new SessionManager().checkSession();
        // the token request runs in the background and answers on the main thread
        for (int wait = 0; wait < 100 && access.equals(AuthStateManager.getInstance(app).getAuthState().getAccessToken()); wait++) {
            Thread.sleep(100);
            // Idling the main looper runs the response that the background request posted there;
            // the loop gives up after 100 rounds of 100 ms, about ten seconds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        AuthState refreshed = AuthStateManager.getInstance(app).getAuthState();
        assertNotEquals(access, refreshed.getAccessToken());
        assertNotEquals(refresh, refreshed.getRefreshToken());
    }

    private Application signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(app));
        BackendServer.setIdentityProvider(IdentityProvider.start(0));
        trustIdentityProvider();
        installBrowser(app);
        host.launch();

        // the browser: opens the authorization request, the user signs in, the redirect comes back
        Intent browser = host.outside.remove(0);
        HttpsURLConnection signIn = (HttpsURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        signIn.setInstanceFollowRedirects(false);
        // Writing a body turns the request into a POST of the form-encoded login, in which %40
        // encodes the @.
        signIn.setDoOutput(true);
        try (OutputStream out = signIn.getOutputStream()) {
            out.write("login=grace%40example.org&password=hopper42".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, signIn.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity picks the app activity that handles the redirect URI, and setComponent
        // makes the intent explicit for host.open.
        host.open(back.setComponent(back.resolveActivity(app.getPackageManager())));
        host.settle();
        return app;
    }

    private static void trustIdentityProvider() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, so the provider's certificate is the only
        // trusted entry.
        trusted.load(null, null);
        trusted.setCertificateEntry("idp", IdentityProvider.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // This replaces the default factory for every later HttpsURLConnection in the JVM,
        // including the test's own sign-in post.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** A browser app on the device, which AppAuth picks to show the sign-in page. */
    private static void installBrowser(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        // AppAuth's browser selection reads a package's signatures, so this package carries one.
        info.signatures = new Signature[]{new Signature("00")};
        pm.installPackage(info);
        ComponentName activity = new ComponentName(info.packageName, "org.example.browser.Browse");
        pm.addActivityIfNotPresent(activity);
        // A VIEW filter with the BROWSABLE category on http and https is what makes the activity
        // count as a browser.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, filter);
    }
}
