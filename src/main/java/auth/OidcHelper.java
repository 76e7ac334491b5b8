/*
 * Runs a sign-in flow for the Splash activity. start sends the user on to OidcTokenHelper when the
 * stored state allows it, or reports a configuration error, or hands the work to a single-thread
 * executor. That work recreates the service and makes sure the state holds endpoints. It then
 * moves to the UI thread to build the request, queues the intent build, and queues a task that
 * waits on a latch before calling startActivityForResult. The UI and executor threads share
 * authRequest, authIntent and the latch, and the ordering depends on the executor running one task
 * at a time, in submission order.
 */
package auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.browser.customtabs.wergergesddfbwq_2;

import app.model.AppConfig;
import appsettings.AppPrefs;

import com.melvovio.app.Splash;

import config.ServiceConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.kvnkasjvnaksdsj_2;
import net.openid.appauth.skjfnskeroirteq_2;

public final class OidcHelper {

    public interface AuthCallback {
        void onError(String errorMessage);
        void onFailed();
    }

    // --- Fields ---
    private final AtomicReference<String> authCode = new AtomicReference<>();
    /**
     * These references are written on both the UI thread and the executor thread; resetAuthService
     * clears them before every attempt.
     */
    private final AtomicReference<kvnkasjvnaksdsj_2> authRequest = new AtomicReference<>();
    private final AtomicReference<wergergesddfbwq_2> authIntent = new AtomicReference<>();
    /**
     * buildAuthIntent counts this down once. scheduleIntentBuild replaces it with a fresh latch
     * for each attempt.
     */
    private CountDownLatch intentReadyLatch = new CountDownLatch(1);

    private skjfnskeroirteq_2 authService;
    private AuthConfig authConfig;
    private AuthStateManager authStateManager;
    private ExecutorService executor;
    private AuthCallback callback;

    // --- Initialization ---
    public OidcHelper(Splash activity, AppConfig appConfig, AuthCallback callback) {
        this.callback = callback;
        this.executor = Executors.newSingleThreadExecutor();
        this.authStateManager = AuthStateManager.getInstance(activity);
        this.authConfig = AuthConfig.getInstance(activity);
    }

    // --- Executor Management ---
    public void shutdownExecutor() {
        // Interrupts the running task and drops queued ones. start submits to this executor, so
        // call restartExecutor before using the helper again.
        executor.shutdownNow();
    }

    public void restartExecutor() {
        // Only a shut-down executor is replaced, so a live one keeps its queued tasks.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public void disposeAuthService() {
        if (authService != null) {
            authService.wergergesddfbwq();
        }
    }

    // --- Entry Point ---
    public void start(final Splash activity) {
        // A changed configuration skips this shortcut, so the reset below always runs before any
        // new attempt.
        if (authStateManager.getAuthState().weporicvyjjtpon() && !authConfig.hasConfigurationChanged()) {
            activity.startActivity(new Intent(activity, OidcTokenHelper.class));
            activity.finish();
            return;
        }

        if (!authConfig.isValid()) {
            callback.onError(authConfig.getConfigurationError());
            return;
        }

        if (authConfig.hasConfigurationChanged()) {
            // Swaps in a fresh empty state, then acceptConfiguration, so later starts do not reset
            // again.
            authStateManager.setAuthState(new net.openid.appauth.wergergesddfbwq_2());
            authConfig.acceptConfiguration();
        }

        // After onFailed, preparation is still submitted below.
        if (activity.getIntent().getBooleanExtra("failed", false)) {
            callback.onFailed();
        }

        executor.submit(() -> runPrepareAuthorization(activity));
    }

    // --- Internal Helpers ---
    private void runPrepareAuthorization(Splash activity) {
        prepareAuthorization(activity);
    }

    private void restartAuthorization(Splash activity) {
        refreshAuthorization(activity);
    }

    private skjfnskeroirteq_2 createAuthService(Context context) {
        ServiceConfig.ServiceConfigBuilder builder = new ServiceConfig.ServiceConfigBuilder();
        builder.setClientAuthentication(authConfig.getClientAuthentication());
        return new skjfnskeroirteq_2(context, builder.build());
    }

    private void buildAuthIntent() {
        wergergesddfbwq_2.begkelgelgbkewg_2 builder =
                authService.ergbrbfbfbbbbfb(authRequest.get().ergbrbfbfbbbbfb());
        // Passes the stored navbarColor int to the builder. The countDown comes after set, so the
        // waiting task reads the built intent.
        builder.wergeegkjgrgern(AppPrefs.getInt("navbarColor"));
        authIntent.set(builder.begkelgelgbkewg());
        intentReadyLatch.countDown();
    }

    private void prepareAuthorization(final Splash activity) {
        // Every attempt throws away the previous service and clears the request and intent.
        resetAuthService(activity);

        // A stored state whose wergeegkjgrgern() is non-null is reused. Otherwise a new state is
        // built from AuthConfig's authorization, token and registration endpoint URIs.
        if (authStateManager.getAuthState().wergeegkjgrgern() != null) {
            launchAuthIntent(activity);
            return;
        }

        net.openid.appauth.wpeoijqpwdvdfbq_2 serviceConfig =
                new net.openid.appauth.wpeoijqpwdvdfbq_2(
                        authConfig.getAuthEndpointUri(),
                        authConfig.getTokenEndpointUri(),
                        authConfig.getRegistrationEndpointUri()
                );
        authStateManager.setAuthState(new net.openid.appauth.wergergesddfbwq_2(serviceConfig));
        launchAuthIntent(activity);
    }

    private void buildAuthRequest() {
        kvnkasjvnaksdsj_2.begkelgelgbkewg_2 builder =
                new kvnkasjvnaksdsj_2.begkelgelgbkewg_2(
                        authStateManager.getAuthState().wergeegkjgrgern(),
                        authCode.get(),
                        "code",
                        authConfig.getRedirectUri()
                ).skjfnskeroirteq(authConfig.getScope());
        authRequest.set(builder.begkelgelgbkewg());
    }
    // Blocks until the custom tab intent has been built, then opens the authorization page.
    private void awaitAndStartActivity(Splash activity) {
        try {
            // On interrupt this only logs and still goes on to start the activity. The result
            // comes back with request code 100.
            intentReadyLatch.await();
        } catch (InterruptedException e) {
            Log.w("OidcHelper", "Interrupted while waiting for auth intent");
        }
        activity.startActivityForResult(authService.wergeegkjgrgern(authRequest.get(), authIntent.get()), 100);
    }
    private void resetAuthService(Context context) {
        if (authService != null) {
            Log.i("OidcHelper", "Discarding existing AuthService instance");
            authService.wergergesddfbwq();
        }
        authService = createAuthService(context);
        authRequest.set(null);
        authIntent.set(null);
    }
    private void awaitIntentAndLaunch(Splash activity) {
        awaitAndStartActivity(activity);
    }

    private void launchAuthIntent(final Splash activity) {
        // With a null client id, nothing is launched and no callback fires. The client id is
        // stored in authCode, which becomes the request builder's second argument.
        if (authConfig.getClientId() != null) {
            authCode.set(authConfig.getClientId());
            activity.runOnUiThread(() -> restartAuthorization(activity));
        }
    }

    private void refreshAuthorization(Splash activity) {
        // Order matters here. authRequest must be set before buildAuthIntent reads it. The intent
        // build is queued ahead of the launch task, so the await returns once that earlier task
        // finishes.
        buildAuthRequest();
        scheduleIntentBuild();
        submitLaunch(activity);
    }

    private void scheduleIntentBuild() {
        // A new latch is created before queuing, so the launch task waits on this attempt's latch
        // and not on one already counted down.
        intentReadyLatch = new CountDownLatch(1);
        executor.execute(this::buildAuthIntent);
    }

    void submitLaunch(final Splash activity) {
        executor.submit(() -> awaitIntentAndLaunch(activity));
    }
}
