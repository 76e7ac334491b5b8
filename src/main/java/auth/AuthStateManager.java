package auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the OIDC AuthState of the app in memory and in the "AuthState" preferences, so the sign-in
 * survives restarts. Every change is written through at once.
 */
public class AuthStateManager {

    private static final String PREFS_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static WeakReference<AuthStateManager> instanceRef = new WeakReference<>(null);

    private final SharedPreferences prefs;
    private final ReentrantLock prefsLock = new ReentrantLock();
    private AuthState currentState;

    private AuthStateManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        AuthStateManager manager = instanceRef.get();
        if (manager == null) {
            manager = new AuthStateManager(context.getApplicationContext());
            instanceRef = new WeakReference<>(manager);
        }
        return manager;
    }

    public synchronized AuthState getAuthState() {
        if (currentState == null) {
            currentState = readState();
        }
        return currentState;
    }

    public synchronized AuthState replaceAuthState(AuthState state) {
        writeState(state);
        currentState = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getAuthState();
        state.update(response, ex);
        return replaceAuthState(state);
    }

    public synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getAuthState();
        state.update(response, ex);
        return replaceAuthState(state);
    }

    private AuthState readState() {
        prefsLock.lock();
        try {
            String stored = prefs.getString(KEY_STATE, null);
            if (stored == null) {
                return new AuthState();
            }
            try {
                return AuthState.jsonDeserialize(stored);
            } catch (JSONException ex) {
                Log.w("AuthStateManager", "Failed to deserialize stored auth state - discarding");
                return new AuthState();
            }
        } finally {
            prefsLock.unlock();
        }
    }

    private void writeState(AuthState state) {
        prefsLock.lock();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (state == null) {
                editor.remove(KEY_STATE);
            } else {
                editor.putString(KEY_STATE, state.jsonSerializeString());
            }
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write auth state to shared prefs");
            }
        } finally {
            prefsLock.unlock();
        }
    }
}
