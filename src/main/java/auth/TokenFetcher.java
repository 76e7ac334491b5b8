/*
 * Uses the stored auth state's getClientAuthentication() and a service configured with
 * AuthConfig's client authentication to make an asynchronous call. The callback hands the response
 * and the exception unchanged to updateAfterTokenResponse. The application context is used, so no activity
 * is needed.
 */
package auth;

import android.content.Context;

import com.melvovio.app.TCApplication;

import net.openid.appauth.AppAuthConfiguration;

import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;

public class TokenFetcher {

    public void fetchTokens() {
        final Context context = TCApplication.getInstance().getApplicationContext();
        final AuthStateManager authStateManager = AuthStateManager.getInstance(context);

        try {
            ClientAuthentication tokenRequest = authStateManager.getAuthState().getClientAuthentication();
            AuthConfig authConfig = AuthConfig.getInstance(context);
            AuthorizationService authService = new AuthorizationService(
                    context,
                    new AppAuthConfiguration.Builder()
                            .setConnectionBuilder(authConfig.getClientAuthentication())
                            .build()
            );

            authService.performTokenRequest(
                    authStateManager.getAuthState().createTokenRefreshRequest(),
                    tokenRequest,
                    (tokenResponse, exception) -> {
                        authStateManager.updateAfterTokenResponse(tokenResponse, exception);
                        authService.dispose();
                    }
            );
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod e) {
            // This only prints the exception; updateAuthState is not called and the stored state
            // stays the same.
            e.printStackTrace();
        }
    }
}
