/*
 * Completes the sign-in that OidcLogin started, with all the work done in the constructor. A
 * changed configuration hash rejects the sign-in at once. An already authorized state goes
 * straight to reading the ID token; otherwise the authorization response or error carried by the
 * intent is stored in the auth state and, given an authorization code, exchanged for tokens
 * through AuthorizationService. The token result updates the stored state and is posted to the UI
 * thread, where it either reports an error or reads the ID token, saves the login and moves on to
 * the splash picker.
 */
package oidc;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import app.model.AppConfig;

import auth.AuthConfig;
import auth.AuthStateManager;
import auth.SessionManager;

import com.melvovio.app.Splash;

import net.openid.appauth.AppAuthConfiguration;

import inbox.LoginManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInHelper {

    private ExecutorService executor;
    private AuthorizationService authService;
    /**
     * The AuthStateManager instance: the stored AppAuth state that each step reads and updates.
     */
    private AuthStateManager authConfig;
    private Splash activity;
    private Callback callback;


    public SignInHelper(Intent intent, Splash activity, Callback callback) {
        new AtomicReference<>();
        this.callback = callback;
        this.activity = activity;
        authConfig = AuthStateManager.getInstance(activity);
        executor = Executors.newSingleThreadExecutor();
        AuthConfig.getInstance(activity);
        AuthConfig mConfig = AuthConfig.getInstance(activity);
        // On a changed hash the constructor returns here, leaving authService null; close checks
        // for that.
        if (mConfig.hasHashChanged()) {
            callback.onSignInRejected();
            return;
        } else {
            authService = new AuthorizationService(activity,
                    new AppAuthConfiguration.Builder()
                            .setConnectionBuilder(mConfig.getClientAuthentication())
                            .build()
            );
        }
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // OidcLogin.start builds this helper only for an authorized state with an unchanged hash,
        // so that entry ends here without reading the intent.
        if (authConfig.getAuthState().isAuthorized()) {
            processIdToken();
            return;
        }
        // Both are parsed from the intent's extras and either may be null.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        if (response != null || ex != null) {
            authConfig.updateAfterAuthorization(response, ex);
        }

        // A code is needed for the exchange; a response without one and no exception falls to the
        // last branch.
        if (response != null && response.authorizationCode != null) {
            authConfig.updateAfterAuthorization(response, ex);
            performTokenRequest(response);
        } else if (ex != null) {
            reportErrorMessage("Authorization flow failed: " + ex.getMessage());
        } else {
            reportErrorMessage("No authorization state retained - reauthorization required");
        }
    }

    // Reads the username claim from the ID token payload and stores the login.
    private void processIdToken() {
        AuthState state = authConfig.getAuthState();
        String idToken = state.getIdToken();
        if (null != idToken) {
            // A JWT has dot-separated base64url parts and the payload is the second, so at least
            // two parts are needed.
            String[] tokenParams = idToken.split("\\.");
            if (tokenParams.length > 1) {
                try {
                    // The claim name comes from the settings for this app's id; without those
                    // settings no login is stored, but the splash picker is still reached.
                    AppConfig authSettings = SessionManager.findSettingsByAppIdValue(com.melvovio.app.utils.AppConstants.appId);
                    if(authSettings != null) {
                        // URL_SAFE decodes the base64url alphabet that JWT parts use.
                        String payloadJson = new String(Base64.decode(tokenParams[1].getBytes(), Base64.URL_SAFE));
                        JSONObject jo = new JSONObject(payloadJson);
                        // A payload without the claim saves no login; the access token is stored
                        // only together with a username.
                        if (jo.has(authSettings.getJwtTokenPayloadUsernameClaim())) {
                            String username = jo.getString(authSettings.getJwtTokenPayloadUsernameClaim());
                            LoginManager.saveLoginAndStay(activity, username, state.getAccessToken());
                        }
                    }
                } catch (JSONException e) {
                    // Malformed payload JSON is only printed, and the method still goes on to the
                    // splash picker.
                    e.printStackTrace();
                }
            }
        }
        // Reached on every path through this method, whether or not a login was saved.
        callback.goToSplashPicker();
    }

    private void handleError(String error) {
        reportErrorMessage(error);
    }

    private void performTokenRequest(AuthorizationResponse response) {
        // createTokenExchangeRequest builds the code exchange from the authorization response and
        // the request it came from.
        requestToken(response.createTokenExchangeRequest(), (tokenResponse, authException) -> {
            onTokenResponse(tokenResponse, authException);
        });
    }

    private void onTokenResponse(TokenResponse tokenResponse, AuthorizationException authException) {
        // The state is updated before isAuthorized is checked, so a failed exchange also records
        // its exception in the stored state.
        authConfig.updateAfterTokenResponse(tokenResponse, authException);
        if (!authConfig.getAuthState().isAuthorized()) {
            String message = "Authorization Code exchange failed";
            if (authException != null) {
                message = message + authException.errorDescription;
            }
            String finalMessage = message;
            // Both outcomes are posted to the UI thread before the Callback is invoked.
            activity.runOnUiThread(() -> handleError(finalMessage));
        } else {
            activity.runOnUiThread(() -> finishAuthentication());
        }

    }

    private void requestToken(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            // Throws when the stored client authentication method is unsupported; the exchange is
            // then abandoned and reported as an error.
            clientAuthentication = authConfig.getAuthState().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d("SignInHelper", "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            reportErrorMessage("Client authentication method is unsupported");
            return;
        }

        // Sends the exchange asynchronously; the given callback receives either the token response
        // or the exception.
        authService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    /**
     * Every failure message in this class passes through here and reaches the caller as
     * onLoginError.
     */
    private void reportErrorMessage(String s) {
        callback.onLoginError(s);
    }

    private void finishAuthentication() {
        processIdToken();
    }

    /**
     * Builds a fresh state keeping only the service configuration and any last registration
     * response, so tokens and authorization results are dropped, then stores it as the current
     * state.
     */
    public void updateAuthState() {
        AuthState oldState = authConfig.getAuthState();
        AuthState newState = new AuthState(oldState.getAuthorizationServiceConfiguration());
        if(oldState.getLastRegistrationResponse() != null) {
            newState.update(oldState.getLastRegistrationResponse());
        }
        authConfig.replaceAuthState(newState);
    }

    // Ends the helper: the service and its executor are not used after this.
    public void close() {
        // Null when the constructor rejected the sign-in for a changed hash.
        if (authService != null) {
            authService.dispose();
        }
        executor.shutdownNow();
    }

    /**
     * goToSplashPicker follows processIdToken, onSignInRejected only a changed configuration hash,
     * and onLoginError carries each failure message.
     */
    public interface Callback {
        void onLoginError(String msg);

        void goToSplashPicker();

        void onSignInRejected();
    }

}
