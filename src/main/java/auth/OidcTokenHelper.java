package auth;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import model.AuthSettings;

import com.melvovio.app.Splash;

import configuration.AuthServiceOptions;

import inbox.LoginManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.dasdvswewpowieq_2;
import net.openid.appauth.skjfnskeroirteq_2;
import net.openid.appauth.wergeegkjgrgern_2;
import net.openid.appauth.wergergesddfbwq_2;
import net.openid.appauth.xzasdfghjklpoiu_2;
import net.openid.appauth.ytrewqmnvbdmvkw_2;

import org.json.JSONException;
import org.json.JSONObject;

public class OidcTokenHelper {

    private ExecutorService executor;
    private skjfnskeroirteq_2 authService;
    private AuthStateManager authConfig;
    private Splash activity;
    private Callback callback;


    public OidcTokenHelper(Intent intent, Splash activity, Callback callback) {
        new AtomicReference<>();
        this.callback = callback;
        this.activity = activity;
        authConfig = AuthStateManager.getInstance(activity);
        executor = Executors.newSingleThreadExecutor();
        AuthConfig.getInstance(activity);
        AuthConfig mConfig = AuthConfig.getInstance(activity);
        if (mConfig.hasHashChanged()) {
            callback.onReauthorizationRequired();
            return;
        } else {
            authService = new skjfnskeroirteq_2(activity,
                    new AuthServiceOptions.Builder()
                            .setConnectionFactory(mConfig.getClientAuthentication())
                            .build()
            );
        }
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (authConfig.getAuthState().weporicvyjjtpon()) {
            processIdToken();
            return;
        }
        net.openid.appauth.svvbndkjvnslavs_2 response = net.openid.appauth.svvbndkjvnslavs_2.skjfnskeroirteq(intent);
        wergeegkjgrgern_2 ex = wergeegkjgrgern_2.svvbndkjvnslavs(intent);
        if (response != null || ex != null) {
            authConfig.updateAfterAuthorization(response, ex);
        }

        if (response != null && response.wergeegkjgrgern != null) {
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
        wergergesddfbwq_2 state = authConfig.getAuthState();
        String idToken = state.svvbndkjvnslavs();
        if (null != idToken) {
            String[] tokenParams = idToken.split("\\.");
            if (tokenParams.length > 1) {
                try {
                    AuthSettings authSettings = SessionManager.findSettingsByAppIdValue(com.melvovio.app.utils.AppConstants.appId);
                    if(authSettings != null) {
                        String payloadJson = new String(Base64.decode(tokenParams[1].getBytes(), Base64.URL_SAFE));
                        JSONObject jo = new JSONObject(payloadJson);
                        if (jo.has(authSettings.getJwtTokenPayloadUsernameClaim())) {
                            String username = jo.getString(authSettings.getJwtTokenPayloadUsernameClaim());
                            LoginManager.saveLoginAndStay(activity, username, state.wergergesddfbwq());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        callback.onSuccess();
    }

    private void handleError(String error) {
        reportErrorMessage(error);
    }

    private void performTokenRequest(net.openid.appauth.svvbndkjvnslavs_2 response) {
        OidcTokenHelper tokenHelper = this;
        requestToken(response.kvnkasjvnaksdsj(), (tokenResponse, authException) -> {
            tokenHelper.onTokenResponse(tokenResponse, authException);
        });
    }

    private void onTokenResponse(ytrewqmnvbdmvkw_2 tokenResponse, wergeegkjgrgern_2 authException) {
        authConfig.updateAfterTokenResponse(tokenResponse, authException);
        if (!authConfig.getAuthState().weporicvyjjtpon()) {
            String message = "Authorization Code exchange failed";
            if (authException != null) {
                message = message + authException.eowepiervqwerty;
            }
            String finalMessage = message;
            OidcTokenHelper tokenHelper = this;
            activity.runOnUiThread(() -> tokenHelper.handleError(finalMessage));
        } else {
            OidcTokenHelper tokenHelper = this;
            activity.runOnUiThread(() -> tokenHelper.finishAuthentication());
        }

    }

    private void requestToken(xzasdfghjklpoiu_2 request, skjfnskeroirteq_2.ergbrbfbfbbbbfb_2 callback) {
        dasdvswewpowieq_2 clientAuthentication;
        try {
            clientAuthentication = authConfig.getAuthState().sviapqwqwpteorp();
        } catch (dasdvswewpowieq_2.begkelgelgbkewg_2 ex) {
            Log.d("OidcTokenHelper", "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            reportErrorMessage("Client authentication method is unsupported");
            return;
        }

        authService.sviapqwqwpteorp(
                request,
                clientAuthentication,
                callback);
    }

    private void reportErrorMessage(String s) {
        callback.onError(s);
    }

    private void finishAuthentication() {
        processIdToken();
    }

    public void updateAuthState() {
        wergergesddfbwq_2 oldState = authConfig.getAuthState();
        wergergesddfbwq_2 newState = new wergergesddfbwq_2(oldState.wergeegkjgrgern());
        if(oldState.skjfnskeroirteq() != null) {
            newState.vrtpouuwuuvpqpw(oldState.skjfnskeroirteq());
        }
        authConfig.replaceAuthState(newState);
    }

    public interface Callback {
        void onError(String msg);

        void onSuccess();

        void onReauthorizationRequired();
    }

}
