/*
 * Holds an app's OIDC sign-in settings and permission text, and moves them between a database row
 * and ContentValues using the same column names in both directions. The Cursor constructor relies
 * on the inherited constructors to read id and appid first, and toContentValues writes those two
 * back with everything else. Endpoint strings become Uri objects both in the setters and when read
 * from a row. refreshSession passes the whole object to SessionManager.saveSettings.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melvovio.app.utils.StringUtil;

import auth.SessionManager;

public class AppConfig extends AppRecord
{
    private String permissions;
    /**
     * Kept as raw column text; isOidcEnabled turns it into a boolean.
     */
    private String oidcEnabled;
    private String oidcClientId;
    private String jwtTokenPayloadUsernameClaim;

    private Uri authorizationEndpoint;
    private Uri tokenEndpoint;
    /**
     * Set and persisted like the other endpoints, but no getter exposes it.
     */
    private Uri logoutEndpoint;
    private Uri oidcCallback;

    /**
     * Leaves id and appId at 0 and every field null until the setters run.
     */
    public AppConfig()
    {

    }

    public String getJwtTokenPayloadUsernameClaim()
    {
        return jwtTokenPayloadUsernameClaim;
    }

    public Uri getOidcCallback()
    {
        return oidcCallback;
    }

    public Uri getTokenEndpoint()
    {
        return tokenEndpoint;
    }

    public Uri getAuthorizationEndpoint()
    {
        return authorizationEndpoint;
    }

    public String getOidcClientId()
    {
        return oidcClientId;
    }

    /**
     * Only the exact string "1" counts as enabled; null, blank, "0" or "true" all give false.
     */
    public boolean isOidcEnabled()
    {
        if(StringUtil.isBlankOrNull(oidcEnabled))
        {
            return false;
        }

        return oidcEnabled.equals("1");
    }

    public void setPermissions(String permissions)
    {
        this.permissions = permissions;
    }

    public void setOidcEnabled(String oidcEnabled)
    {
        this.oidcEnabled = oidcEnabled;
    }

    public void setJwtTokenPayloadUsernameClaim(String jwtTokenPayloadUsernameClaim)
    {
        this.jwtTokenPayloadUsernameClaim = jwtTokenPayloadUsernameClaim;
    }

    public void setOidcClientId(String oidcClientId)
    {
        this.oidcClientId = oidcClientId;
    }

    /**
     * Uri.parse throws NullPointerException on null, so this and the other endpoint setters reject
     * a null argument instead of clearing the field.
     */
    public void setAuthorizationEndpoint(String authorizationEndpoint)
    {
        this.authorizationEndpoint = Uri.parse(authorizationEndpoint);;
    }

    public void setOidcCallback(String endpoint)
    {
        this.oidcCallback = Uri.parse(endpoint);
    }

    public void setLogoutEndpoint(String logoutEndpoint)
    {
        this.logoutEndpoint = Uri.parse(logoutEndpoint);;
    }

    public void setTokenEndpoint(String tokenEndpoint)
    {
        this.tokenEndpoint = Uri.parse(tokenEndpoint);;
    }

    public void refreshSession()
    {
        SessionManager.saveSettings(this);
    }

    /**
     * String fields are put even when null, but Uri fields only when set, so an unset endpoint
     * produces no key at all.
     */
    public ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();

        cv.put("id", this.id);
        cv.put("appid", this.appId);
        cv.put("permissions", this.permissions);
        cv.put("oidcenabled", this.oidcEnabled);
        cv.put("oidcclientid", this.oidcClientId);
        cv.put("jwttokenpayloadusernameclaim", this.jwtTokenPayloadUsernameClaim);

        if(this.authorizationEndpoint != null)
        {
          cv.put("authorizationendpoint", this.authorizationEndpoint.toString());
        }

        if(this.tokenEndpoint != null)
        {
            cv.put("tokenendpoint", this.tokenEndpoint.toString());
        }

        if(this.logoutEndpoint != null)
        {
            cv.put("logoutendpoint", this.logoutEndpoint.toString());
        }

        if(this.oidcCallback != null)
        {
            cv.put("oidccallback", this.oidcCallback.toString());
        }

        return cv;
    }

    public AppConfig(Cursor cursor)
    {
        super(cursor);

        this.permissions = readString(cursor, "permissions");
        this.oidcEnabled = readString(cursor, "oidcenabled");
        this.oidcClientId = readString(cursor, "oidcclientid");
        // readString gives "" for a null column, so each endpoint becomes an empty Uri rather than
        // null, and toContentValues then writes it back as an empty string.
        this.authorizationEndpoint = Uri.parse(readString(cursor, "authorizationendpoint"));
        this.tokenEndpoint = Uri.parse(readString(cursor, "tokenendpoint"));
        this.logoutEndpoint = Uri.parse(readString(cursor, "logoutendpoint"));
        this.jwtTokenPayloadUsernameClaim = readString(cursor, "jwttokenpayloadusernameclaim");
        this.oidcCallback = Uri.parse(readString(cursor, "oidccallback"));
    }
}
