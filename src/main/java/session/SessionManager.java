package session;

import android.content.Context;

import com.melvovio.app.TCApplication;

import net.openid.appauth.AuthState;

import auth.AuthStateManager;
import auth.TokenFetcher;

/**
 * The signed-in OIDC session of the running app. TCApplication starts it after sign-in and calls
 * checkSession every minute while the app is in the foreground: an access token that is about to
 * expire is refreshed with the stored refresh token.
 */
public class SessionManager {

    public void checkSession() {
        Context context = TCApplication.getInstance().getApplicationContext();
        AuthState state = AuthStateManager.getInstance(context).getAuthState();
        if (state != null && state.isAuthorized() && state.getNeedsTokenRefresh()) {
            new TokenFetcher().fetchTokens();
        }
    }
}
