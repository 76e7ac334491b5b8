/*
 * Stores, reads and clears login credentials and per-user session settings for the app and its
 * events, and builds the SHA-512 hashes that server requests carry. Credentials are written
 * through storeLoginHashes, which encrypts them into a SharedPreferences file and also passes them
 * to PrefsHelper.LoginStore. Reads go through readPref, which tries a usermodule_<a>_<b> file
 * first and falls back to usermodule_<a>. handleLoginResponse parses the server reply, keeps the
 * launcher ids and the stay-logged-out flag in static fields, and persists the session settings
 * that isModuleLocked and the getters later read. logout and clearEventData tear a session down
 * across PubNub push, database tables and several preference files, and they read the current
 * event and attendee ids before those are cleared.
 */
package inbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveAllChannelsResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.NotificationHelper;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.EncryptionUtils;
import com.melvovio.app.utils.HashUtils;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.NorteTix;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.PubNubManager;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.StringUtil;

import app.database.AppDatabase;
import app.form.FormManager;
import app.networking.ContactManager;
import app.notes.NoteSync;
import app.scavenger.ScavengerHuntFragment;
import app.scavenger.ScavengerHuntManager;

import cache.ObjectCache;

import auth.AuthStateManager;
import auth.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    // launcher module ids from the last login response
    private static ArrayList<String> launcherIds = new ArrayList<String>();
    // set when the login response says not to stay logged in
    private static boolean stayLoggedOut = false;
    /**
     * Module ids whose login hash cacheLoginHash has already saved in this process, so each module
     * is written at most once until the process restarts.
     */
    private static ArrayList<String> savedModuleIds = new ArrayList<String>();

    static {
        // creates a list that is never stored
        new ArrayList<>();
    }

    /**
     * Writes into the given prefs file, tagging the LoginStore copy with the app id and the
     * current event id.
     */
    private static void saveCredentials(Context c, SharedPreferences prefs, String login, String passwordHash, boolean updateStayLoggedIn, boolean stayLoggedIn) {
        storeLoginHashes(c, prefs, login, passwordHash, updateStayLoggedIn, stayLoggedIn, AppConstants.appId, EventManager.getInstance().getEventId());
    }

    /**
     * Returns true only when the reply has a "settings" object and its "message" does not start
     * with "NOT OK". A reply with "settings" but no "message" makes getString throw JSONException.
     * A reply without "settings" returns false and leaves the static launcher state untouched.
     */
    public static boolean handleLoginResponse(Context context, String result) throws JSONException {
        JSONObject obj = new JSONObject(result);
        boolean loginOk = false;
        // The launcher list and the stay-logged-out flag are reset before the message is checked,
        // so a failed login also clears the previous launcher ids.
        if (obj.has("settings")) {
            //check loginmessage!
            loginOk = !obj.getString("message").startsWith("NOT OK");

            //empty the launcherids list
            launcherIds = new ArrayList<String>();
            stayLoggedOut = false;

            if (loginOk) {
                JSONObject settings = obj.getJSONObject("settings");

                // Only the exact string "0" means "do not stay". For example, "1" or "yes" sets
                // stayloggedin, while "0" sets the static stayLoggedOut flag that isModuleLocked
                // consults. A missing key leaves both false.
                boolean stayloggedin = false;
                if (settings.has("stayloggedin")) {
                    if (!settings.getString("stayloggedin").equals("0")) {
                        stayloggedin = true;
                    } else {
                        stayLoggedOut = true;
                    }
                }

                String attendeeId = null;
                if (settings.has("attendeeid")) {
                    attendeeId = settings.getString("attendeeid");
                }

                // When the reply has no leadformid, the attendee id is used in its place, so both
                // can end up holding the same value.
                String leadFormId = attendeeId;
                if (settings.has("leadformid")) {
                    leadFormId = settings.getString("leadformid");
                }

                String userId = null;
                if (settings.has("userid")) {
                    userId = settings.getString("userid");
                }

                String role = null;
                if (settings.has("role")) {
                    role = settings.getString("role");
                }

                String userRegistrantId = null;
                if (settings.has("userregistrantid")) {
                    userRegistrantId = settings.getString("userregistrantid");
                }

                // Ids are appended in reply order into the freshly reset static list. The same
                // list object is then handed to saveSessionSettings.
                if (settings.has("launcherids")) {
                    JSONArray launchersJson = settings.getJSONArray("launcherids");
                    int length = launchersJson.length();
                    for (int i = 0; i < length; i++) {
                        String moduleid = launchersJson.getString(i);
                        launcherIds.add(moduleid);
                    }
                }

                // No module id is passed. The settings always land in the app-level login prefs,
                // where the readAppPref getters find them as the fallback.
                saveSessionSettings(context, stayloggedin, launcherIds, userId, attendeeId, leadFormId, null, role, userRegistrantId);
            }
        }

        return loginOk;
    }

    /**
     * Uses the app-wide email prefs file, which is separate from the usermodule_ files. commit
     * writes synchronously before returning.
     */
    public static void saveRegistrantEmail(Context c, String email) {
        SharedPreferences eventPrefs = c.getSharedPreferences("melvovio" + AppConstants.appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = eventPrefs.edit();
        edit.putString("emailregistrant", email);
        edit.commit();
    }

    /**
     * Stores into the current event's prefs file and leaves any existing stayloggedin value
     * unchanged.
     */
    public static void saveCredentialsNoStay(Context c, String login, String passwordhash) {
        SharedPreferences prefs = getEventPrefs(c, EventManager.getInstance().getEventId());
        if (null != prefs)
            saveCredentials(c, prefs, login, passwordhash, false, false);
    }

    /**
     * Stores into the app-level login prefs and sets stayloggedin to true, which later lets
     * isModuleLocked unlock the ids saved by saveSessionSettings.
     */
    public static void saveLoginAndStay(Context c, String u, String p) {
        final SharedPreferences prefs = getLoginPrefs(c);
        if (null != prefs)
            saveCredentials(c, prefs, u, p, true, true);
    }

    /**
     * Unlike the other save methods, this one tags the LoginStore copy with the caller's app and
     * event ids rather than the current ones.
     */
    public static void saveLoginForEvent(Context c, String u, String p, String appId, String eventId) {
        final SharedPreferences prefs = getEventPrefs(c, eventId);
        if (null != prefs)
            storeLoginHashes(c, prefs, u, p, false, false, appId, eventId);
    }

    /**
     * Public overload that always targets the app-level login prefs through saveLogin.
     */
    public static void saveCredentials(Context c, String login, String passwordHash, boolean updateStayLoggedIn, boolean stayLoggedIn) {
        saveLogin(c, login, passwordHash, updateStayLoggedIn, stayLoggedIn);
    }

    // Keeps the back-end environment (aws-eu, aws-us, ...) of an event beside its login
    public static void saveEventEnvironment(String appId, String eventId, String environment) {
        // Uses the application context, so it can be called without an Activity. The target file
        // is usermodule_<appId>_<eventId>, the same one getEventPrefs opens for the current app.
        Context c = TCApplication.getInstance().getApplicationContext();
        SharedPreferences prefs = getUserModulePrefs(c, appId, eventId);
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("environment", environment);
            edit.commit();
        }
    }

    /**
     * Builds a LoginDialog for the module and event and shows it at once. The fragment is passed
     * through to the dialog.
     */
    public static void showLoginDialog(final Context context, final Fragment callFragment, final String moduleId, String eventId) {
        final LoginDialog diag = new LoginDialog(context, callFragment, moduleId, eventId);
        diag.show();
    }

    /**
     * Writes to usermodule_<appId>. The stay flag is changed only when updateStayLoggedIn is true.
     */
    public static void saveLogin(Context c, String u, String p, boolean updateStayLoggedIn, boolean stayLoggedIn) {
        final SharedPreferences prefs = getLoginPrefs(c);
        if (null != prefs)
            saveCredentials(c, prefs, u, p, updateStayLoggedIn, stayLoggedIn);
    }


    /**
     * Reads the stored login for the pair and derives a signature from the stored password hash
     * plus the given value. The result is written to the module's prefs as a stay-logged-in
     * credential.
     */
    public static void cacheLoginHash(String moduleId, String eventId, String loginHash) {
        String ps = getLoginFor(TCApplication.getInstance().getApplicationContext(), moduleId, eventId);
        String passHash = computePasswordSignature(TCApplication.getInstance().getApplicationContext(), moduleId, eventId, loginHash);
        // Skipped when either value is blank or null, or when this module was already handled in
        // this process.
        if (!StringUtil.isBlankOrNull(ps) && !StringUtil.isBlankOrNull(passHash) && !savedModuleIds.contains(moduleId)) {
            saveLoginPassHash(TCApplication.getInstance().getApplicationContext(), ps, passHash, true, true, moduleId, eventId);
            savedModuleIds.add(moduleId);
        }
    }

    /**
     * Writes into getModulePrefs(c, eventId), that is usermodule_<eventId>. The two trailing ids
     * are forwarded to storeLoginHashes in the order they arrive.
     */
    public static void saveLoginPassHash(Context c, String login, String passwordHash, boolean updateStayLoggedIn, boolean stayLoggedIn, String eventId, String moduleId) {
        AppConstants.Logger.debug("FRD_UPDATE", "saveLoginPassHash");
        SharedPreferences eventPrefs = getModulePrefs(c, eventId);
        if (null != eventPrefs)
            storeLoginHashes(c, eventPrefs, login, passwordHash, updateStayLoggedIn, stayLoggedIn, eventId, moduleId);
    }

    /**
     * Central write path for credentials. Both values are encrypted with EncryptionUtils using the
     * value itself as the second argument. The matching read in readPref decrypts the same way.
     */
    private static void storeLoginHashes(Context c, SharedPreferences prefs, String login, String passwordHash, boolean updateStayLoggedIn, boolean stayLoggedIn, String moduleId, String eventId) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("passwordhash", EncryptionUtils.encrypt(c, passwordHash, passwordHash));
        edit.putString("login", EncryptionUtils.encrypt(c, login, login));

        // When updateStayLoggedIn is false, the previous stayloggedin entry stays as it was.
        if (updateStayLoggedIn) {
            edit.putBoolean("stayloggedin", stayLoggedIn);
        }

        // commit is synchronous, so the encrypted values are on disk before LoginStore receives
        // the plain ones.
        edit.commit();

        // LoginStore gets the unencrypted login and hash keyed by module and event id. clearLogin
        // and logout clear this store separately.
        PrefsHelper.LoginStore.saveLogin(c, moduleId, eventId, login, passwordHash);

    }

    /**
     * Opens the file usermodule_<id>. For example, id "42" opens "usermodule_42". Returns null
     * only when the context is null.
     */
    public static SharedPreferences getModulePrefs(Context c, String eventId) {
        if (c == null) return null;
        String name = "usermodule_" + eventId;
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * App-level prefs, usermodule_<appId>. Session settings, permissions and the stay flag are
     * kept here.
     */
    public static SharedPreferences getLoginPrefs(Context c) {
        return getModulePrefs(c, AppConstants.appId);
    }

    /**
     * Opens usermodule_<first>_<second>. readPref uses it as the preferred, more specific file.
     */
    public static SharedPreferences getUserModulePrefs(Context c, String eventId, String moduleId) {
        if (c == null) return null;
        String name = "usermodule_" + eventId + "_" + moduleId;
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Opens usermodule_<appId>_<eventId> for the given event.
     */
    public static SharedPreferences getEventPrefs(Context c, String eventId) {
        if (c == null) return null;
        String name = "usermodule_" + AppConstants.appId + "_" + eventId;
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getEventPreferences(Context c, String eventId) {
        return getEventPrefs(c, eventId);
    }

    /**
     * Reports a key as missing when the module id or context is null, or when the stored string is
     * absent. An absent value reads as the default "null", so a literally stored "null" string
     * also counts as missing.
     */
    public static boolean isPrefValueMissing(String eventId, String moduleId, Context c, String key) {
        if (moduleId == null) return true;
        if (c == null) return true;

        //check if userPrefs for specific moduleId is present
        if (c.getSharedPreferences("usermodule_" + eventId + "_" + moduleId, Context.MODE_PRIVATE) == null)
            return true;

        // The same file name is rebuilt here that getUserModulePrefs would produce for the pair.
        String value = c.getSharedPreferences("usermodule_" + eventId + "_" + moduleId, Context.MODE_PRIVATE).getString(key, "null");
        if (value == null || value.equals("null")) return true;

        return false;
    }

    /**
     * Reads from usermodule_<appId>_<eventId> when it holds the key, and otherwise from
     * usermodule_<appId>, where saveSessionSettings writes. Values are read without decryption.
     */
    private static String readAppPref(String eventId, Context c, String key) {
        return readPref(AppConstants.appId, eventId, c, key, false);
    }

    /**
     * Chooses the specific file when it holds a real value for the key, and otherwise falls back
     * to the broader usermodule_<eventId> file. Returns null when the key is absent in the chosen
     * file and no decryption applies.
     */
    private static String readPref(String eventId, String moduleId, Context c, String key, boolean decrypt) {
        SharedPreferences eventPrefs;
        //if it's not found read mainModulePrefs instead
        if (isPrefValueMissing(eventId, moduleId, c, key)) {
            eventPrefs = getModulePrefs(c, eventId);
        } else {
            eventPrefs = getUserModulePrefs(c, eventId, moduleId);
        }
        if (null == eventPrefs) return null;
        String value;
        // Encrypted keys such as "login" and "passwordhash" are decrypted with the stored value as
        // its own second argument, mirroring storeLoginHashes.
        if (decrypt) {
            value = eventPrefs.getString(key, null);
            value = EncryptionUtils.decrypt(c, value, value);
        } else {
            value = eventPrefs.getString(key, null);
        }

        return value;
    }

    /**
     * Login for the current app and event. It is decrypted and falls back to the app-level file.
     */
    public static String getLogin(Context c) {
        return getLoginFor(c, AppConstants.appId, EventManager.getInstance().getEventId());
    }

    /**
     * Returns null for a null context. Otherwise the value is read from the specific file first,
     * then from the fallback file, and decrypted.
     */
    public static String getLoginFor(Context context, String eventId, String moduleId) {
        if (context == null) return null;
        return readPref(eventId, moduleId, context, "login", true);
    }

    public static String getUsername(Context c) {
        return getLogin(c);
    }

    public static String getAuthCode(Context c) {
        return getPasswordHash(c);
    }

    /**
     * Decrypted password hash for the current app and event, found by the same two-file lookup as
     * getLogin.
     */
    public static String getPasswordHash(Context c) {
        return getPasswordHashFor(c, AppConstants.appId, EventManager.getInstance().getEventId());
    }

    public static String getPasswordHashFor(Context c, String eventId, String moduleId) {
        String hash;
        //get login-hash saved by this moduleId
        hash = readPref(eventId, moduleId, c, "passwordhash", true);
        return hash;
    }

    /**
     * Parses the stored external user id with StringUtil.parseUnderscoreId. The result is what
     * logout and clearEventData compare against 0 before disabling push.
     */
    public static Long getAttendeeIdLong(Context c) {
        String extUserId = getExternalUserId(c);
        Long attendeeId = StringUtil.parseUnderscoreId(extUserId);
        return attendeeId;
    }

    public static String getAttendeeId(Context c) {
        return readAppPref(EventManager.getInstance().getEventId(), c, "attendeeid");
    }

    /**
     * Looks up the registrant row by the stored registrant id of the given event. When that row
     * has no "id", it retries by external_id. For a null context it returns an empty DataRow.
     */
    public static DataRow getRegistrantFor(Context c, EventManager settings) {
        if (c == null) return new DataRow();
        String id = getRegistrantIdFor(c, settings);
        DataRow reg = AppDatabase.getRowWhere("registrant", "id", id);
        if (!reg.has("id")) {
            reg = AppDatabase.getRowWhere("registrant", "external_id", getExternalUserId(c));
        }

        return reg;
    }

    /**
     * Same two-step lookup as getRegistrantFor, but for the current event. The three wrappers
     * below all return this row.
     */
    public static DataRow getRegistrant(Context c) {
        if (c == null) return new DataRow();
        String id = getRegistrantId(c);
        DataRow reg = AppDatabase.getRowWhere("registrant", "id", id);
        if (!reg.has("id")) {
            reg = AppDatabase.getRowWhere("registrant", "external_id", getExternalUserId(c));
        }

        return reg;
    }

    public static DataRow getCurrentUser(Context c) {
        return getRegistrant(c);
    }

    public static DataRow getLoggedInUser(Context c) {
        return getRegistrant(c);
    }

    public static DataRow loadProfile(Context c) {
        return getRegistrant(c);
    }

    /**
     * Role string stored by the last successful login, or null when none is stored.
     */
    public static String getRole(Context c) {
        return readAppPref(EventManager.getInstance().getEventId(), c, "role");
    }

    public static String getLeadFormId(Context c) {
        return readAppPref(EventManager.getInstance().getEventId(), c, "leadformid");
    }

    public static String getFormId(Context c) {
        return getLeadFormId(c);
    }

    /**
     * Returns null for a null context. Otherwise the value comes from the event file or the
     * app-level file.
     */
    public static String getUserId(Context c) {
        if (c == null) return null;
        return readAppPref(EventManager.getInstance().getEventId(), c, "userid");
    }

    /**
     * Returns an empty string instead of null, both when the prefs file is unavailable and when no
     * permissions are stored.
     */
    public static String getPermissions(Context mContext) {
        SharedPreferences prefs = getLoginPrefs(mContext);
        if (prefs == null) return "";
        String perm = prefs.getString("permissions", "");
        if (perm == null) return "";
        return perm;
    }

    /**
     * A module is unlocked when the last login said not to stay logged in and the id is among its
     * launcher ids, or when stay-logged-in is stored and the id appears in the saved "ids" list.
     * Otherwise it counts as locked only if the securedmodules table has a row with that id.
     */
    public static boolean isModuleLocked(Context context, String id) {
        if(stayLoggedOut)
        {
            for(String launcherId : launcherIds)
            {
                if(launcherId.equals(id))
                {
                    return false;
                }
            }
        }
        // This check reads persisted prefs, while the one above uses the static fields, which hold
        // only what the last handleLoginResponse call in this process set.
        SharedPreferences prefs = LoginManager.getLoginPrefs(context);
        if (prefs != null)
        {
            boolean stayLoggedIn = prefs.getBoolean("stayloggedin", false);
            if (stayLoggedIn)
            {
                // The saved list ends with a semicolon. For example, "3;7;" splits into "3" and
                // "7", because String.split drops the trailing empty piece.
                String ids = prefs.getString("ids", "");
                String[] split = ids.split(";");
                for (String unlockedId : split) {
                    if (unlockedId.equals(id)) {
                        return false;
                    }
                }
            }
        }

        // Ids not in securedmodules are open even when nobody is logged in.
        return AppDatabase.countWhere("securedmodules", "id", id) > 0;

    }

    /**
     * Request hash for the current app and event.
     */
    public static String computeHash(Context c, String currentTimestamp) {
        return computeHashFor(c, currentTimestamp, AppConstants.appId, EventManager.getInstance().getEventId());
    }

    /**
     * For apps whose config has OIDC enabled, the stored password-hash value is returned unhashed.
     * Otherwise the result is the SHA-512 hex of login, timestamp, password hash, the ServerUrls
     * environment code and the id, joined with no separator.
     */
    public static String computeHashFor(Context c, String currentTimestamp, String eventId, String moduleId) {
        app.model.AppConfig settings = SessionManager.findSettingsByAppIdString(eventId);
        if (settings != null && settings.isOidcEnabled()) {
            return getPasswordHashFor(c, eventId, moduleId);
        }
        // The fields must stay in this exact order, because any change in order or separator
        // produces a different hex digest.
        return MiscUtils.sha512Hex(StringUtil.joinWithSeparator("", getLoginFor(c, eventId, moduleId), currentTimestamp, getPasswordHashFor(c, eventId, moduleId), getDeviceIdentifier(c), eventId));
    }

    /**
     * First takes the MD5 of the password with a fixed suffix, then appends the environment code
     * and the app id, and returns the SHA-512 hex of the whole.
     */
    public static String computeSignature(Context c, String password) {

        return MiscUtils.sha512Hex(HashUtils.md5(password + "HASH_SALT_PLACEHOLDER") + getDeviceIdentifier(c) + AppConstants.appId);

    }

    /**
     * SHA-512 hex of the stored password hash, the ServerUrls code derived from the given password
     * and the event id. If no hash is stored, the concatenation contains the text "null".
     */
    public static String computePasswordSignature(Context c, String eventId, String moduleId, String password) {
        return MiscUtils.sha512Hex(getPasswordHashFor(c, eventId, moduleId) + getSecretFor(c, password) + eventId);
    }

    /**
     * Same field order as computeHashFor but ends with the app id and uses the login and hash
     * passed in rather than stored ones.
     */
    public static String computeLoginHash(Context c, String timestamp, String login, String passwordHash) {
        return MiscUtils.sha512Hex(StringUtil.joinWithSeparator("", login, timestamp, passwordHash, getDeviceIdentifier(c), AppConstants.appId));
    }

    /**
     * SHA-512 hex of the stored password hash, the environment code and the app id.
     */
    public static String getSignature(Context c) {
        return MiscUtils.sha512Hex(getPasswordHash(c) + getDeviceIdentifier(c) + AppConstants.appId);
    }

    /**
     * Returns the environment code from ServerUrls. Every hash in this class mixes it in.
     */
    private static String getDeviceIdentifier(Context c) {
        return ServerUrls.getEnvironmentCode(c);
    }

    /**
     * Delegates to ServerUrls.buildEnvironmentCode with the given key.
     */
    private static String getSecretFor(Context c, String key) {
        return ServerUrls.buildEnvironmentCode(c, key);
    }

    /**
     * Login parameters built from the stored credentials of the current app and event.
     */
    public static ArrayList<BasicNameValuePair> buildSessionParams(Context c) {
        return buildLoginParams(c, getLogin(c), getPasswordHash(c));
    }

    public static ArrayList<BasicNameValuePair> buildLoginParamsFor(Context context, String eventId, String moduleId) {
        return buildLoginParams(context, getLoginFor(context, eventId, moduleId), getPasswordHashFor(context, eventId, moduleId));
    }

    /**
     * Produces four pairs in a fixed order: login, hashversion "2", hash and currenttimestamp.
     */
    public static ArrayList<BasicNameValuePair> buildLoginParams(Context context, String login, String passwordHash) {
        // One timestamp is both hashed and sent, so the sent currenttimestamp is the one inside
        // the hash.
        String currentTimestamp = DateFormatter.currentTimestamp();
        ArrayList<BasicNameValuePair> loginParams = new ArrayList<>();
        loginParams.add(new BasicNameValuePair("login", login));
        loginParams.add(new BasicNameValuePair("hashversion", "2"));
        loginParams.add(new BasicNameValuePair("hash", computeLoginHash(context, currentTimestamp, login, passwordHash)));
        loginParams.add(new BasicNameValuePair("currenttimestamp", currentTimestamp));
        return loginParams;
    }

    public static ArrayList<BasicNameValuePair> getLoginParams(Context context, String login, String passwordHash) {
        return buildLoginParams(context, login, passwordHash);
    }

    /**
     * Posts to "checkLogin" and returns the server's string response. The "login" pair is the
     * argument, while the hash is built from the stored login and password hash of the current
     * event.
     */
    public static String checkLoginRequest(Context c, String login, String hash) {
        String currentTimestamp = DateFormatter.currentTimestamp();
        String bundle = c.getPackageName();
        // One specific package name is reported under a different bundle id, so both builds send
        // the same bundle.
        if (bundle.equals("com.melvovio.demotabapp")) bundle = "com.melvovio.demoapp";

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("appid", AppConstants.appId));
        // Sends the app row's stored "timestamp", or an empty string when the row has none.
        parameters.add(new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("app", "id", AppConstants.appId).getString("timestamp", "")));
        parameters.add(new BasicNameValuePair("currenttimestamp", currentTimestamp));
        parameters.add(new BasicNameValuePair("deviceid", AppSettingsUtils.getDeviceId(c)));
        parameters.add(new BasicNameValuePair("bundle", bundle));
        parameters.add(new BasicNameValuePair("login", login));
        parameters.add(new BasicNameValuePair("hashversion", "2"));
        // The hash is computed with the same currentTimestamp as the pair above.
        parameters.add(new BasicNameValuePair("hash", computeHash(TCApplication.getInstance().getApplicationContext(), currentTimestamp)));
        return ServerApi.postAuthenticated("checkLogin", parameters, c);
    }

    /**
     * Clears user keys from usermodule_<eventId>, then from the event prefs of every events row
     * whose appid equals that id. Putting a null string removes the key in SharedPreferences.
     */
    public static void clearUserData(Context c, String eventId, boolean offline) {
        SharedPreferences eventPrefs = getModulePrefs(c, eventId);
        if (null != eventPrefs) {
            SharedPreferences.Editor edit = eventPrefs.edit();
            // The first file also loses "passwordhash", which the per-event loop below does not
            // touch.
            edit.putString("externaluserid", null);
            edit.putString("userid", null);
            edit.putString("login", null);
            edit.putString("password", null);
            edit.putString("passwordhash", null);
            edit.putString("attendeeid", null);
            edit.putString("permissions", null);
            edit.putString("email", null);
            edit.putString("leadformid", null);
            edit.putString("role", null);
            edit.putString("userregistrantid", null);
            edit.putBoolean("stayloggedin", false);
            edit.commit();
        }

        // Each matching event row's "id" selects a usermodule_<appId>_<id> file.
        List<DataRow> events = AppDatabase.queryWhere("events", "appid", eventId);
        for (DataRow row : events) {
            final String moduleId = row.getString("id");
            SharedPreferences moduleEventPrefs = getEventPrefs(c, moduleId);
            if (null != moduleEventPrefs) {
                SharedPreferences.Editor edit = moduleEventPrefs.edit();
                edit.putString("externaluserid", null);
                edit.putString("userid", null);
                edit.putString("login", null);
                edit.putString("password", null);
                edit.putString("attendeeid", null);
                edit.putString("permissions", null);
                edit.putString("leadformid", null);
                edit.putString("email", null);
                edit.putString("role", null);
                edit.putString("datacapturemodulecompleted", null);
                edit.putString("userregistrantid", null);
                edit.putBoolean("stayloggedin", false);

                // The flag is written only when offline is false. logout passes
                // NetworkState.isNetworkConnected(), so a logout while connected sets
                // offlinelogout to true.
                if (!offline) {
                    edit.putBoolean("offlinelogout", true);
                }
                edit.commit();
            }
        }
    }

    /**
     * Removes only the credential keys and the stay flag from the app-level file, then clears
     * LoginStore for the app with a null event.
     */
    public static void clearLogin(Context c) {
        SharedPreferences eventPrefs = LoginManager.getLoginPrefs(c);
        if (null != eventPrefs) {
            SharedPreferences.Editor edit = eventPrefs.edit();
            edit.remove("passwordhash");
            edit.remove("login");
            edit.remove("stayloggedin");
            edit.commit();

            // Runs only when the prefs file was obtained, like the removals above.
            PrefsHelper.LoginStore.clearLogin(c, AppConstants.appId, null);
        }
    }

    /**
     * Clears usermodule_<appId> and usermodule_<appId>_<eventId>. The second file also loses
     * datacapturemodulecompleted.
     */
    public static void clearAllPrefs(Context c, String appId, String eventId) {
        SharedPreferences eventPrefs = getModulePrefs(c, appId);
        if (null != eventPrefs) {
            SharedPreferences.Editor edit = eventPrefs.edit();
            edit.putString("externaluserid", null);
            edit.putString("userid", null);
            edit.putString("login", null);
            edit.putString("password", null);
            edit.putString("attendeeid", null);
            edit.putString("leadformid", null);
            edit.putString("permissions", null);
            edit.putString("email", null);
            edit.putString("role", null);
            edit.putString("userregistrantid", null);
            edit.putBoolean("stayloggedin", false);
            edit.commit();
        }

        // Opens the same file name that getEventPrefs builds for the current app, but takes the
        // app id from the caller.
        final SharedPreferences moduleEventPrefs = getUserModulePrefs(c, appId, eventId);
        if (null != moduleEventPrefs) {
            SharedPreferences.Editor edit = moduleEventPrefs.edit();
            edit.putString("externaluserid", null);
            edit.putString("userid", null);
            edit.putString("login", null);
            edit.putString("password", null);
            edit.putString("attendeeid", null);
            edit.putString("permissions", null);
            edit.putString("leadformid", null);
            edit.putString("email", null);
            edit.putString("role", null);
            edit.putString("datacapturemodulecompleted", null);
            edit.putString("userregistrantid", null);
            edit.putBoolean("stayloggedin", false);
            edit.commit();
        }
    }

    /**
     * Writes to the app-level login prefs only. The moduleId parameter is not used in this method.
     */
    public static void saveSessionSettings(Context c, boolean stayloggedin, ArrayList<String> ids, String userId, String attendeeId, String leadFormId, String moduleId, String role, String userregistrantid) {
        final SharedPreferences prefs = getLoginPrefs(c);
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("stayloggedin", stayloggedin);

            // Joins the ids with a trailing semicolon. For example, ["3","7"] becomes "3;7;",
            // which isModuleLocked splits again.
            String array = "";
            for (String id : ids) {
                array = array + id + ";";
            }
            edit.putString("ids", array);
            edit.putString("userid", userId);
            edit.putString("attendeeid", attendeeId);
            edit.putString("role", role);
            edit.putString("leadformid", leadFormId);
            edit.putString("userregistrantid", userregistrantid);
            edit.commit();
        }

        // Notes are fetched even when the prefs file could not be opened.
        NoteSync.fetchNotes(c, userId);
    }

    /**
     * True when a login value is found by the two-file lookup. It does not check the password hash
     * or the stay flag.
     */
    @Deprecated
    public static boolean isLoggedIn(Context c) {
        return null != getLogin(c);
    }

    /**
     * Same check using the application context, so it works without a caller context.
     */
    public static boolean isLoggedInNow() {
        TCApplication app = TCApplication.getInstance();
        return isLoggedIn(app.getApplicationContext());
    }

    /**
     * External user id of the current event, which getAttendeeIdLong and the registrant fallback
     * lookup parse or query.
     */
    public static String getExternalUserId(Context context) {
        return readAppPref(EventManager.getInstance().getEventId(), context, "externaluserid");
    }

    public static String getExternalId(Context context) {
        return getExternalUserId(context);
    }

    /**
     * Registrant id saved as userregistrantid by the last successful login.
     */
    public static String getRegistrantId(Context context) {
        return readAppPref(EventManager.getInstance().getEventId(), context, "userregistrantid");
    }

    /**
     * Same lookup as getRegistrantId, but for the event id that the given manager reports.
     */
    public static String getRegistrantIdFor(Context context, EventManager settings) {
        return readAppPref(settings.getEventId(), context, "userregistrantid");
    }

    /**
     * Returns early for a null event id. The events row is read first because its app id names the
     * email and user prefs files cleared below.
     */
    public static void clearEventData(Context context, String eventId) {
        if (eventId == null) return;

        AppConstants.Logger.debug("FRD_TIMEOUT EVENT ID: CLEARDATA", eventId);

        // If no row matches, getString("appid") returns whatever DataRow gives for an absent key,
        // and that value is used in the file names below.
        DataRow event = AppDatabase.getRowWhere("events", "id", eventId);

        //remove scavengerhunt content
        List<DataRow> groups = AppDatabase.queryWhere("groups", "eventid", eventId);
        for (DataRow group : groups) {
            // Each group has its own hunt prefs file, named from the fragment class's toString
            // text plus the group id. Only the "scans" entry is removed.
            SharedPreferences huntPrefs = context.getSharedPreferences(ScavengerHuntFragment.class.toString() + group.getString("id", ""), Context.MODE_PRIVATE);
            if (huntPrefs != null) {
                SharedPreferences.Editor edit = huntPrefs.edit();
                edit.putString("scans", null);
                edit.commit();
            }
        }

        //remove user email address
        SharedPreferences prefs = context.getSharedPreferences("melvovio" + event.getString("appid"), Context.MODE_PRIVATE);
        // Only the email is removed here. The registrant email in the same file is left.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("email", null);
            edit.commit();
        }

        // Remove all listeners etc.
        PubNub pubnub = TCApplication.getPubNub();
        // Push registration is removed for the currently subscribed channels before unsubscribing.
        // The callback ignores the result.
        if (pubnub != null) {
            List<String> channels = pubnub.getSubscribedChannels();
            String pushToken = PushUtil.getStoredRegistrationId(context);

            // Uses the stored push registration id as the device id with the GCM push type.
            pubnub.removePushNotificationsFromChannels()
                    .deviceId(pushToken)
                    .channels(channels)
                    .pushType(PNPushType.GCM)
                    .async(new PNCallback<PNPushRemoveChannelResult>() {
                        @Override
                        public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                        }
                    });

            // The unsubscribe covers the same channel list read before the push removal.
            pubnub.unsubscribe()
                    .channels(channels)
                    .execute();
        }

        //Disable push notificatios for attendee
        Long attId = getAttendeeIdLong(context);
        // The attendee id is read from prefs before clearAllPrefs below erases the external user
        // id it is parsed from.
        if (attId != 0) {
            PubNubManager pubnubManager = PubNubManager.instance;
            String pushToken = PushUtil.getStoredRegistrationId(context);
            pubnubManager.disablePushNotifications(pushToken, attId);
        }

        // Clears the app-level and event-level usermodule files for this event's app.
        clearAllPrefs(context, event.getString("appid"), eventId);

        // Remove attendeeprogram prefs
        new NorteTix().onLogout(context, eventId);

        // Leaves the event's tables to AppDatabase.prepareTable as the last step, after all prefs
        // are cleared.
        AppDatabase.prepareTable(eventId);

    }

    /**
     * Sends the logout request first, then clears local state. The current event id is read
     * repeatedly from EventManager, so it is cleared only at the very end.
     */
    public static void logout(Activity activity) {
        final String eventId = EventManager.getInstance().getEventId();

        // The request carries eventid only when an event is set, and always carries appid.
        RequestBuilder requestBuilder = new RequestBuilder(activity, "logout");
        if (!StringUtil.isBlankOrNull(eventId))
            requestBuilder.addParam("eventid", eventId);

        // For apps with OIDC enabled, the refresh token from AuthStateManager is sent as well.
        app.model.AppConfig authSettings = SessionManager.findSettingsByAppIdString(AppConstants.appId);
        if (authSettings != null && authSettings.isOidcEnabled())
            requestBuilder.addParam("refreshtoken", AuthStateManager.getInstance(activity).getAuthState().getRefreshToken());

        requestBuilder.addParam("appid", AppConstants.appId);
        // The request runs asynchronously with no error dialog, so local cleanup continues whether
        // or not the server call succeeds.
        requestBuilder.disableErrorDialog();
        requestBuilder.executeAsync();

        //remove scavengerhunt content
        List<DataRow> groups = AppDatabase.queryAll("groups");
        // Unlike clearEventData, this covers hunt groups of every event, not only the current one.
        for (DataRow group : groups) {
            SharedPreferences huntPrefs = activity.getSharedPreferences(ScavengerHuntFragment.class.toString() + group.getString("id", ""), Context.MODE_PRIVATE);
            if (huntPrefs != null) {
                SharedPreferences.Editor edit = huntPrefs.edit();
                edit.putString("scans", null);
                edit.commit();
            }
        }

        // Resets the app-wide email to an empty string rather than removing it.
        saveEmail(activity.getApplicationContext(), "");

        String pushToken;
        if (eventId != null) {
            // PubNub is touched only when the caller is a TCActivity. Other callers just log and
            // skip it.
            if (activity instanceof TCActivity) {
                // Remove all listeners etc.
                PubNub pubnub = TCApplication.getPubNub();
                if (pubnub != null) {
                    List<String> channels = pubnub.getSubscribedChannels();
                    pushToken = PushUtil.getStoredRegistrationId(activity);
                    // First drops every push registration for the device token, then removes it
                    // channel by channel, then unsubscribes. Results are ignored.
                    pubnub.removeAllPushNotificationsFromDeviceWithPushToken()
                            .deviceId(pushToken)
                            .pushType(PNPushType.GCM)
                            .async(new PNCallback<PNPushRemoveAllChannelsResult>() {
                                @Override
                                public void onResponse(PNPushRemoveAllChannelsResult result, PNStatus status) {
                                }
                            });

                    // The channel list was read before the all-channels removal above.
                    pubnub.removePushNotificationsFromChannels()
                            .deviceId(pushToken)
                            .channels(channels)
                            .pushType(PNPushType.GCM)
                            .async(new PNCallback<PNPushRemoveChannelResult>() {
                                @Override
                                public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                                }
                            });

                    pubnub.unsubscribe()
                            .channels(channels)
                            .execute();
                }
            } else {
                AppConstants.Logger.debug("FRD_LOGOUT", "Logout called, activity not TCActivity so no unsub for PubNub");
            }

            //clear conversation messages
            AppDatabase.deleteByColumn("conversation", "eventid", eventId);
            // Conversation data for the current event is deleted whenever an event id is set, even
            // when PubNub was skipped.
            AppDatabase.deleteByColumn("conversationparticipant", "eventid", eventId);
            AppDatabase.deleteByColumn("conversationmessage", "eventid", eventId);
        }

        //Disable push notificatios for attendee
        Long attId = getAttendeeIdLong(activity.getApplicationContext());
        // The attendee id is read before clearUserData below removes the external user id.
        if (attId != 0) {
            PubNubManager pubnubManager = PubNubManager.instance;
            pushToken = PushUtil.getStoredRegistrationId(activity.getApplicationContext());
            pubnubManager.disablePushNotifications(pushToken, attId);
        }

        // Clears the unencrypted LoginStore copy for the current app and event.
        PrefsHelper.LoginStore.clearLogin(activity, AppConstants.appId, EventManager.getInstance().getEventId());

        new FormManager().clearPrefs(activity.getApplicationContext());

        new NorteTix().onLogout(activity, EventManager.getInstance().getEventId());

        if (!StringUtil.isBlankOrNull(EventManager.getInstance().getEventId())) {
            ContactManager.Companion.clearData(activity.getApplicationContext(), EventManager.getInstance().getEventId());
        }

        // Runs database event cleanup before the agenda cache is refreshed.
        AppDatabase.cleanupEvents(activity);

        refreshAgenda(EventManager.getInstance().getEventId());

        NotificationHelper.cancelAll(activity.getApplicationContext());

        new ScavengerHuntManager().resetExplanationImage(EventManager.getInstance().getEventId());

        // Clears the app-level user prefs and the per-event prefs of every event in the app.
        // Whether offlinelogout is set depends on connectivity.
        clearUserData(activity, AppConstants.appId, NetworkState.isNetworkConnected());

        // Must stay last, because every step above reads the current event id.
        EventManager.getInstance().clearEventId(); // Clear userdata

    }

    /**
     * Always refreshes, because a null module list passes the check below.
     */
    public static void refreshAgenda(String eventId) {
        refreshAgendaIfListed(eventId, null);
    }

    /**
     * Refreshes the event's ObjectCache when no list is given, or when the list contains
     * "agendasettings".
     */
    public static void refreshAgendaIfListed(String eventId, List<String> listedModules) {
        if (listedModules == null || listedModules.contains("agendasettings")) {
            ObjectCache.refresh(eventId);
        }
    }

    /**
     * Separate "appupdate" prefs file. Returns null only for a null context.
     */
    public static SharedPreferences getAppUpdatePrefs(Context c) {
        if (c == null) return null;
        return c.getSharedPreferences("appupdate", Context.MODE_PRIVATE);
    }

    /**
     * Writes to the app-wide prefs file, not to any usermodule_ file. logout calls it with an
     * empty string.
     */
    public static void saveEmail(Context c, String email) {
        SharedPreferences eventPrefs = c.getSharedPreferences("melvovio" + AppConstants.appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = eventPrefs.edit();
        edit.putString("email", email);
        edit.commit();
    }

    /**
     * Returns an empty string when no email is stored. A null context is not checked here.
     */
    public static String getEmail(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("melvovio" + AppConstants.appId, Context.MODE_PRIVATE);
        return prefs.getString("email", "");
    }

    /**
     * Reads the value saved by saveRegistrantEmail, or an empty string when none is stored.
     */
    public static String getEmailRegistrant(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("melvovio" + AppConstants.appId, Context.MODE_PRIVATE);
        return prefs.getString("emailregistrant", "");
    }

    /**
     * Enabled only when the event's loginsettings row has timeoutenabled equal to "1". A null
     * event id or a missing column gives false.
     */
    public static boolean isTimeoutEnabled(String eventId) {
        if (eventId == null) {
            return false;
        }

        DataRow row = AppDatabase.getRowWhere("loginsettings", "eventid", eventId);
        // Any value other than "1", such as "0" or "true", counts as disabled.
        if (row.has("timeoutenabled")) {
            return row.getString("timeoutenabled", "0").equals("1");
        }
        return false;
    }

    /**
     * Needs both timeout enabled and allowtouchid equal to "1" in the same loginsettings row,
     * which is read twice.
     */
    public static boolean isTouchIdAllowed(String eventId) {
        if (eventId == null) {
            return false;
        }
        //Touch ID can only be allowed if Timeout is enabled
        if (!isTimeoutEnabled(eventId)) {
            return false;
        }

        DataRow row = AppDatabase.getRowWhere("loginsettings", "eventid", eventId);
        if (row.has("allowtouchid")) {
            return row.getString("allowtouchid", "0").equals("1");
        }

        return false;
    }

    /**
     * Checks the event prefs file only, without the app-level fallback. A removed or empty userid
     * gives false.
     */
    public static boolean hasUserId(Context c, String eventId) {
        if (c == null) return false;
        SharedPreferences prefs = getEventPrefs(c, eventId);
        if (prefs == null) return false;
        // An absent key returns the default "", so a key cleared by a null put counts as no user
        // id.
        String value = prefs.getString("userid", "");
        return !value.equals("");
    }
}
