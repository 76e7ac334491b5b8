/*
 * Uses the stored auth state's sviapqwqwpteorp() request and a service configured with
 * AuthConfig's client authentication to make an asynchronous call. The callback hands the response
 * and the exception unchanged to updateAuthState. The application context is used, so no activity
 * is needed.
 */
package auth;

import android.content.Context;

import com.melvovio.app.TCApplication;

import config.ServiceConfig;

import net.openid.appauth.dasdvswewpowieq_2;
import net.openid.appauth.skjfnskeroirteq_2;

public class TokenFetcher {

    public void fetchTokens() {
        final Context context = TCApplication.getInstance().getApplicationContext();
        final AuthStateManager authStateManager = AuthStateManager.getInstance(context);

        try {
            dasdvswewpowieq_2 tokenRequest = authStateManager.getAuthState().sviapqwqwpteorp();
            AuthConfig authConfig = AuthConfig.getInstance(context);
            skjfnskeroirteq_2 authService = new skjfnskeroirteq_2(
                    context,
                    new ServiceConfig.ServiceConfigBuilder()
                            .setClientAuthentication(authConfig.getClientAuthentication())
                            .build()
            );

            authService.sviapqwqwpteorp(
                    authStateManager.getAuthState().begkelgelgbkewg(),
                    tokenRequest,
                    (tokenResponse, exception) ->
                            authStateManager.updateAuthState(tokenResponse, exception)
            );
        } catch (dasdvswewpowieq_2.begkelgelgbkewg_2 e) {
            // This only prints the exception; updateAuthState is not called and the stored state
            // stays the same.
            e.printStackTrace();
        }
    }
}
