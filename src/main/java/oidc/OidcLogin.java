/*
 * Runs a sign-in flow for the Splash activity. start sends the user on to SignInHelper when the
 * stored state allows it, or reports a configuration error, or hands the work to a single-thread
 * executor. That work recreates the service and makes sure the state holds endpoints. It then
 * moves to the UI thread to build the request, queues the intent build, and queues a task that
 * waits on a latch before calling startActivityForResult. The UI and executor threads share
 * authRequest, authIntent and the latch, and the ordering depends on the executor running one task
 * at a time, in submission order.
 */
package oidc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import app.model.AppConfig;
import appsettings.AppPrefs;

import auth.AuthConfig;
import auth.AuthStateManager;

import com.melvovio.app.Splash;

import net.openid.appauth.AppAuthConfiguration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;

public final class OidcLogin {

    public interface Callback {
        void onLoginError(String errorMessage);
        void onLoginCancelled();
    }

    // --- Fields ---
    private final AtomicReference<String> authCode = new AtomicReference<>();
    /**
     * These references are written on both the UI thread and the executor thread; resetAuthService
     * clears them before every attempt.
     */
    private final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> authIntent = new AtomicReference<>();
    /**
     * buildAuthIntent counts this down once. scheduleIntentBuild replaces it with a fresh latch
     * for each attempt.
     */
    private CountDownLatch intentReadyLatch = new CountDownLatch(1);

    private AuthorizationService authService;
    private AuthConfig authConfig;
    private AuthStateManager authStateManager;
    private ExecutorService executor;
    private Callback callback;

    // --- Initialization ---
    public OidcLogin(Splash activity, AppConfig appConfig, Callback callback) {
        this.callback = callback;
        this.executor = Executors.newSingleThreadExecutor();
        this.authStateManager = AuthStateManager.getInstance(activity);
        this.authConfig = AuthConfig.getInstance(activity);
    }

    // --- Executor Management ---
    public void pause() {
        // Interrupts the running task and drops queued ones. start submits to this executor, so
        // call resume before using the helper again.
        executor.shutdownNow();
    }

    public void resume() {
        // Only a shut-down executor is replaced, so a live one keeps its queued tasks.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public void release() {
        if (authService != null) {
            authService.dispose();
        }
    }

    // --- Entry Point ---
    public void start(final Splash activity) {
        // A changed configuration skips this shortcut, so the reset below always runs before any
        // new attempt.
        if (authStateManager.getAuthState().isAuthorized() && !authConfig.hasHashChanged()) {
            new SignInHelper(activity.getIntent(), activity, activity);
            activity.finish();
            return;
        }

        if (!authConfig.isValid()) {
            callback.onLoginError(authConfig.getConfigError());
            return;
        }

        if (authConfig.hasHashChanged()) {
            // Swaps in a fresh empty state, then saveLastHash, so later starts do not reset
            // again.
            authStateManager.replaceAuthState(new net.openid.appauth.AuthState());
            authConfig.saveLastHash();
        }

        // After onLoginCancelled, preparation is still submitted below.
        if (activity.getIntent().getBooleanExtra("failed", false)) {
            callback.onLoginCancelled();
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

    private AuthorizationService createAuthService(Context context) {
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setConnectionBuilder(authConfig.getClientAuthentication());
        return new AuthorizationService(context, builder.build());
    }

    private void buildAuthIntent() {
        CustomTabsIntent.Builder builder =
                authService.createCustomTabsIntentBuilder(authRequest.get().toUri());
        // Passes the stored navbarColor int to the builder. The countDown comes after set, so the
        // waiting task reads the built intent.
        builder.setToolbarColor(AppPrefs.getInt("navbarColor"));
        authIntent.set(builder.build());
        intentReadyLatch.countDown();
    }

    private void prepareAuthorization(final Splash activity) {
        // Every attempt throws away the previous service and clears the request and intent.
        resetAuthService(activity);

        // A stored state whose getAuthorizationServiceConfiguration() is non-null is reused. Otherwise a new state is
        // built from AuthConfig's authorization and token endpoint URIs.
        if (authStateManager.getAuthState().getAuthorizationServiceConfiguration() != null) {
            launchAuthIntent(activity);
            return;
        }

        net.openid.appauth.AuthorizationServiceConfiguration serviceConfig =
                new net.openid.appauth.AuthorizationServiceConfiguration(
                        authConfig.getAuthorizationUri(),
                        authConfig.getDiscoveryUri()
                );
        authStateManager.replaceAuthState(new net.openid.appauth.AuthState(serviceConfig));
        launchAuthIntent(activity);
    }

    private void buildAuthRequest() {
        AuthorizationRequest.Builder builder =
                new AuthorizationRequest.Builder(
                        authStateManager.getAuthState().getAuthorizationServiceConfiguration(),
                        authCode.get(),
                        "code",
                        authConfig.getRedirectUri()
                ).setScope(authConfig.getScope());
        authRequest.set(builder.build());
    }
    // Blocks until the custom tab intent has been built, then opens the authorization page.
    private void awaitAndStartActivity(Splash activity) {
        try {
            // On interrupt this only logs and still goes on to start the activity. The result
            // comes back with request code 100.
            intentReadyLatch.await();
        } catch (InterruptedException e) {
            Log.w("OidcLogin", "Interrupted while waiting for auth intent");
        }
        activity.startActivityForResult(authService.getAuthorizationRequestIntent(authRequest.get(), authIntent.get()), 100);
    }
    private void resetAuthService(Context context) {
        if (authService != null) {
            Log.i("OidcLogin", "Discarding existing AuthService instance");
            authService.dispose();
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
