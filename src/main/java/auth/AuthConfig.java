/*
 * Builds OpenID client settings from the stored settings row that SessionManager finds for the app
 * id, and checks that the redirect URI opens an activity in this package. Loading stops at the
 * first failure, and its message is kept as configError instead of being thrown, so callers check
 * isValid or getConfigError. A weak reference shares one instance while something still holds it.
 * The client id serves as a hash that is saved to private preferences, so hasHashChanged can tell
 * when the client id differs from the one saved last.
 */
package auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.model.AppConfig;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import java.lang.ref.WeakReference;

public final class AuthConfig {

    /**
     * The weak reference lets the shared instance be garbage-collected once no caller holds it,
     * after which getInstance builds a new one and reads the settings again.
     */
    private static WeakReference<AuthConfig> instanceRef = new WeakReference<>(null);

    private final Context context;
    private final SharedPreferences preferences;
    private String configHash;
    private String configError;
    private String clientId;
    private Uri authorizationUri;
    private Uri redirectUri;
    private Uri discoveryUri;
    private Uri endSessionUri;
    private String scope;

    public AuthConfig(Context context) {
        this.context = context;
        // This private preferences file holds only the saved hash under "lastHash".
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        context.getResources();
        try {
            // Fields set before a failing check keep their values and later ones stay null; for
            // example, an unhandled redirect leaves clientId and redirectUri set but
            // authorizationUri and discoveryUri null.
            loadConfiguration();
        } catch (ConfigException ex) {
            this.configError = ex.getMessage();
        }
    }

    /**
     * Builds a browsable VIEW intent limited to this package with redirectUri as its data, and
     * returns true when at least one activity matches it, which is what lets the browser return to
     * the app.
     */
    private boolean isRedirectHandled() {
        Intent redirectIntent = new Intent();
        redirectIntent.setPackage(context.getPackageName());
        redirectIntent.setAction(Intent.ACTION_VIEW);
        redirectIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        redirectIntent.setData(redirectUri);
        return !context.getPackageManager().queryIntentActivities(redirectIntent, 0).isEmpty();
    }


    /**
     * Returns the instance that is still referenced, or builds a new one, which runs
     * loadConfiguration again.
     */
    public static AuthConfig getInstance(Context context) {
        AuthConfig config = instanceRef.get();
        if (config == null) {
            config = new AuthConfig(context);
            instanceRef = new WeakReference<>(config);
        }

        return config;
    }

    private String getLastHash() {
        // Null until saveLastHash has run once.
        return preferences.getString("lastHash", null);
    }

    private void loadConfiguration() throws ConfigException {
        // The app id string is parsed as an integer, so a non-numeric value throws
        // NumberFormatException, which escapes the constructor because only ConfigException is
        // caught.
        AppConfig authSettings = SessionManager
                .findSettingsByAppIdString(com.melvovio.app.utils.AppConstants.appId);
        if (authSettings == null) {
            throw new ConfigException("No settings found for the configured app id.");
        }
        clientId = authSettings.getOidcClientId();
        scope = "openid";
        redirectUri = authSettings.getOidcCallback();
        // Because the hash is just the client id, hasHashChanged reacts only to a change of client
        // id.
        configHash = clientId;

        if (!isRedirectHandled()) {
            throw new ConfigException(
                    "redirect_uri is not handled by any activity in this " +
                            "app! Ensure that the appAuthRedirectScheme in your build.gradle file " +
                            "is correctly configured, or that an appropriate intent filter " +
                            "exists in your app manifest.");
        }

        authorizationUri = authSettings.getAuthorizationEndpoint();
        discoveryUri = authSettings.getTokenEndpoint();
    }

    public void saveLastHash() {
        // apply writes in the background; afterwards hasHashChanged returns false until the client
        // id changes.
        preferences.edit().putString("lastHash", configHash).apply();
    }

    public Uri getDiscoveryUri() {
        return discoveryUri;
    }

    public Uri getAuthorizationUri() {
        return authorizationUri;
    }

    public boolean isValid() {
        return configError == null;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public ConnectionBuilder getClientAuthentication() {
        // Always returns the library's default connection builder.
        return DefaultConnectionBuilder.INSTANCE;
    }

    // True when the configuration differs from the one last saved.
    public boolean hasHashChanged() {
        String lastHash = getLastHash();
        // A null stored value counts as changed, and configHash is non-null only if a settings row
        // was found.
        return !configHash.equals(lastHash);
    }

    public String getScope() {
        return scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getConfigError() {
        return configError;
    }

    public Uri getEndSessionUri() {
        return endSessionUri;
    }

    /**
     * The constructor is package-private, so only classes in this package create this exception.
     */
    public static final class ConfigException extends Exception {
        ConfigException(String error) {
            super(error);
        }
    }
}
