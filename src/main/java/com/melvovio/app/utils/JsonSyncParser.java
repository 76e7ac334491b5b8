/*
 * Reads JSON sync responses from a stream with android.util.JsonReader, turns each array under a
 * known table name into pending rows, and writes them into the local database in one transaction
 * after clearing the tables that the sync replaces. There are two paths. parseSyncStream (through
 * syncGlobalData) handles global data and clears tables from eventTableNames. syncEventData
 * (through syncEvent) handles one event and clears that event's rows outside the personal and
 * voting-poll lists. Along the way, "message", "error" and "checklogin" entries are turned into a
 * LoginResult, and login details are stored in SharedPreferences. If parsing throws, every pending
 * record is dropped, so no table is cleared and nothing pending is saved.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;

import app.model.AppConfig;
import app.database.AppDatabase;
import app.database.SchemaManager;
import appsettings.AppPrefs;
import inbox.LoginManager;
import app.launcher.util.UiRefresher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the Context used for preferences and three table-name lists that decide which tables each
 * sync path clears and which it keeps.
 */
public class JsonSyncParser {
    /**
     * Used by parseLoginMessage and clearLoginPreferences, by parseTable for the registrant email,
     * and passed on to parseCheckLogin.
     */
    private Context context;
    /**
     * Rows in these tables are never cleared by deleteNonEventTables or deleteEventData.
     * saveRecords first tries to update them by id and inserts only when no row matched.
     */
    private ArrayList<String> personalTableNames = new ArrayList<String>() {
        {
            add("personal");
            add("note");
            add("tag");
            add("favorites");
            add("push");
            add("messages");
            add("persprog");
            add("checkins");
            add("favoritesv2");
            add("checkins");
            add("checkincount");
            add("userscore");
            add("posts");
            add("conversation");
            add("conversationparticipant");
            add("conversationmessage");
            add("Topics");
            add("ratings");
            add("reviews");
            add("formsubmissionV1");
            add("myagenda");
            add("pushtoken");
            add("tmp_registrant");
            add("registrant");
            add("registrantcategory");
            add("registrantmetavalue");
            add("registranteseatingdata");
        }
    };
    /**
     * deleteNonEventTables clears only the tables in this list, skipping "events" and "app".
     * saveRecords updates those two in place by id on the global path instead.
     */
    private ArrayList<String> eventTableNames = new ArrayList<String>() {
        {
            add("app");
            add("appearance");
            add("eventappearance");
            add("eventlanguages");
            add("events");
            add("languages");
            add("venues");
            add("notaccessibleevents");
        }
    };
    /**
     * deleteEventData leaves every table in this list untouched, so an event sync keeps these
     * rows.
     */
    private ArrayList<String> votingPollTableNames = new ArrayList<String>() {
        {
            add("app");
            add("appearance");
            add("eventappearance");
            add("languages");
            add("votingpolls");
            add("eventappearance");
            add("tags");
        }
    };

    /**
     * Only stores the context; the table lists are filled by their initializers.
     */
    public JsonSyncParser(Context _context) {
        context = _context;
    }

    /**
     * Continue means no login problem was found. loginMessage turns the other values into alert
     * text.
     */
    public enum LoginResult {Continue, LoginText, LoginPincode, NoAccess, Suspended, ACTIVATION, ACTIVATION_WITH_PASSWORD_RECOVERY, PASSWORD_RECOVERY, TIMESTAMP_INVALID}

    /**
     * Global path: disabled is false, so the "settings" that follow are copied into AppConfig and
     * refreshSession runs.
     */
    private LoginResult parseLoginResult(JsonReader reader) throws IOException {
        return parseLoginMessage(reader, false);
    }

    /**
     * One row waiting to be saved: its target table plus its column values as strings. Rows are
     * collected while the whole stream is parsed and written only afterwards.
     */
    private static class PendingRecord {
        public PendingRecord(String tablename) {
            table = tablename;
        }

        public String table;
        public ContentValues values = new ContentValues();

        /**
         * A second put for the same key replaces the first, which parseTable relies on when it
         * copies "title" into "name" or fills "imageurl".
         */
        public void put(String key, String value) {
            values.put(key, value);
        }
    }

    /**
     * Writes rows in list order. On the global path, an "events" or "app" row whose id already
     * exists is updated instead of inserted, because deleteNonEventTables never clears those two
     * tables. Example: an events row with id 7 that is stored gets updateRows and is skipped; id 8
     * that is not stored falls through to insertRow.
     */
    private void saveRecords(ArrayList<PendingRecord> records, boolean isGlobal) {
        for (PendingRecord record : records) {
            if (record.table.equals("events") && isGlobal) {
                // A row without an id skips this update and goes straight to insertRow.
                if (record.values.get("id") != null && AppDatabase.getRowWhere("events", "id", record.values.get("id").toString()).exists("id")) {
                    AppDatabase.updateRows("events", record.values, "id = ?", new String[]{record.values.get("id").toString()});
                    continue;
                }
            }
            if (record.table.equals("app") && isGlobal) {
                if (record.values.get("id") != null && AppDatabase.getRowWhere("app", "id", record.values.get("id").toString()).exists("id")) {
                    AppDatabase.updateRows("app", record.values, "id = ?", new String[]{record.values.get("id").toString()});
                    continue;
                }
            }
            // the user's tables are kept over a sync (deleteEventData spares them): a record it sends again replaces its row
            if (personalTableNames.contains(record.table) && record.values.get("id") != null
                    && AppDatabase.updateRows(record.table, record.values, "id = ?", new String[]{record.values.get("id").toString()}) > 0)
                continue;
            // Reached by new events or app ids, by any table outside the personal list, by
            // personal rows whose update matched no row, and by rows without an id.
            AppDatabase.insertRow(record.table, record.values);
        }
    }

    /**
     * Reads an array of poll objects. Each poll becomes a "votingpolls" record, and each entry of
     * its nested "participants" array becomes a "participants" record linked by votingpollid.
     * Participants are added to the shared list before their poll, because the poll is added only
     * after its object closes.
     */
    private void parseVotingPolls(JsonReader reader, String eventid, ArrayList<PendingRecord> records) throws IOException {
        reader.beginArray();
        String votingpollid = null;
        // Accepted keys come from SchemaManager.knownTables for "votingpolls", plus "id" whether
        // or not it is listed.
        List<String> votingpollColumns = Arrays.asList(SchemaManager.knownTables.get("votingpolls"));
        while (reader.hasNext()) {
            reader.beginObject();
            PendingRecord currentProgram = new PendingRecord("votingpolls");
            while (reader.hasNext()) {
                String colName = reader.nextName();

                // JSON null values are skipped, so the column is absent from the row rather than
                // stored as null.
                if (votingpollColumns.contains(colName) || colName.equals("id")) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    String value = reader.nextString();
                    currentProgram.put(colName, value);
                    // A poll's "id" must come before its "participants" key. Otherwise its
                    // participants get the id held from the previous poll, or null for the first
                    // poll.
                    if (colName.equals("id"))
                        votingpollid = value;
                    continue;
                }

                if (colName.equals("participants")) {
                    reader.beginArray();
                    List<String> participantsColumns = Arrays.asList(SchemaManager.knownTables.get("participants"));
                    while (reader.hasNext()) {
                        reader.beginObject();
                        PendingRecord currentParticipants = new PendingRecord("participants");
                        while (reader.hasNext()) {
                            String participantsColName = reader.nextName();

                            if (participantsColumns.contains(participantsColName) || participantsColName.equals("id")) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                    continue;
                                }
                                String value = reader.nextString();
                                // A participant's own id is stored as "participantid", not "id",
                                // together with the event id. Example: {"id":"12","name":"A"}
                                // gives participantid 12, eventid, and name A if "name" is a known
                                // participants column.
                                if (participantsColName.equals("id")) {
                                    currentParticipants.put("participantid", value);
                                    currentParticipants.put("eventid", eventid);
                                    continue;
                                }
                                currentParticipants.put(participantsColName, value);
                                continue;
                            }
                            // Keys that are not participant columns are skipped so the reader
                            // stays on the next name.
                            reader.skipValue();
                        }
                        if (eventid != null) {
                            currentProgram.put("eventid", eventid);
                        }
                        // Links the participant to the poll whose id was read most recently.
                        currentParticipants.put("votingpollid", votingpollid);
                        records.add(currentParticipants);
                        reader.endObject();
                    }
                    reader.endArray();
                    continue;
                }
                reader.skipValue();
            }
            // The event id is stamped on the poll after all its keys are read.
            if (eventid != null)
                currentProgram.put("eventid", eventid);
            records.add(currentProgram);
            reader.endObject();

        }
        reader.endArray();

    }

    /**
     * Reads the "error" string. The exact text "User has no access to this event" gives NoAccess.
     * Any text containing "SUSPENDED" gives Suspended, and because it is checked second it wins.
     * Anything else stays Continue.
     */
    private LoginResult parseErrorResult(JsonReader reader) throws IOException {
        LoginResult ret = LoginResult.Continue;

        String error = reader.nextString();
        if (error.equals("User has no access to this event"))
            ret = LoginResult.NoAccess;

        if (error.contains("SUSPENDED"))
            ret = LoginResult.Suspended;

        return ret;
    }

    /**
     * After the message string, the loop keeps reading the remaining keys of the enclosing object.
     * Only "settings" is handled there; every later key, table arrays included, is skipped, so the
     * caller's loop finds nothing more. The early return for Suspended or TIMESTAMP_INVALID
     * instead leaves those keys to the caller.
     */
    private LoginResult parseLoginMessage(JsonReader reader, boolean disabled) throws IOException {
        LoginResult ret = LoginResult.Continue;
        // Failure is detected by the substring "NOT OK", and the kind of failure by further
        // substrings in the same text.
        String loginValue = reader.nextString();
        if (loginValue.contains("NOT OK")) {
            if (loginValue.contains("SUSPENDED"))
                ret = LoginResult.Suspended;
            else if (loginValue.contains("TIMESTAMP INVALID"))
                ret = LoginResult.TIMESTAMP_INVALID;
            else
                ret = LoginResult.LoginText;

            // On any "NOT OK" message, "APPTYPE" is set to "private" in the "TAPTARGET"
            // preferences. commit writes synchronously.
            SharedPreferences prefs = context.getSharedPreferences("TAPTARGET", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putString("APPTYPE", "private");
            edit.commit();
        }

        if (ret == LoginResult.Suspended || ret == LoginResult.TIMESTAMP_INVALID)
            return ret;

        while (reader.hasNext()) {
            String name = reader.nextName();
            // Only an object value is read; any other value under "settings" is skipped whole.
            if (name.equals("settings")) {
                AppConfig authSettings = new AppConfig();
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String aName = reader.nextName();
                        if ("accountregistration".equals(aName)) {
                            String value = reader.nextString();
                            if (value.equals("1")) {
                                // accountregistration and passwordrecovery combine in either
                                // order. Example: passwordrecovery "1" gives PASSWORD_RECOVERY,
                                // then accountregistration "1" upgrades it to
                                // ACTIVATION_WITH_PASSWORD_RECOVERY.
                                ret = ret == LoginResult.PASSWORD_RECOVERY ? LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY : LoginResult.ACTIVATION;
                            }

                        } else if ("passwordrecovery".equals(aName)) {
                            String value = reader.nextString();
                            if (value.equals("1")) {
                                ret = ret == LoginResult.ACTIVATION ? LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY : LoginResult.PASSWORD_RECOVERY;
                            }

                        } else if (aName.equals("pincodes") && LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY != ret && LoginResult.ACTIVATION != ret) {
                            if (reader.nextString().equals("1"))
                                ret = LoginResult.LoginPincode;
                            else
                                ret = LoginResult.LoginText;
                        } else {
                            // On the event path (disabled), all other settings are skipped, so
                            // AppConfig stays empty and refreshSession is not called.
                            if (disabled) {
                                reader.skipValue();
                                continue;
                            }

                            // Each recognised key goes to its AppConfig setter. Unknown keys are
                            // skipped so the reader stays aligned.
                            if (aName.equals("permissions")) {
                                authSettings.setPermissions(reader.nextString());
                            } else if (aName.equals("oidcenabled")) {
                                authSettings.setOidcEnabled(reader.nextString());
                            } else if (aName.equals("oidcclientid")) {
                                authSettings.setOidcClientId(reader.nextString());
                            } else if (aName.equals("authorizationendpoint")) {
                                authSettings.setAuthorizationEndpoint(reader.nextString());
                            } else if (aName.equals("tokenendpoint")) {
                                authSettings.setTokenEndpoint(reader.nextString());
                            } else if (aName.equals("logoutendpoint")) {
                                authSettings.setLogoutEndpoint(reader.nextString());
                            } else if (aName.equals("oidccallback")) {
                                authSettings.setOidcCallback(reader.nextString());
                            } else if (aName.equals("jwttokenpayloadusernameclaim")) {
                                authSettings.setJwtTokenPayloadUsernameClaim(reader.nextString());
                            } else if (aName.equals("id")) {
                                authSettings.setId(reader.nextString());
                            } else if (aName.equals("appid")) {
                                authSettings.setAppId(reader.nextString());
                            } else
                                reader.skipValue();
                        }
                    }
                    // Runs once, after the whole settings object is read, even if the object had
                    // no recognised keys.
                    if (!disabled) {
                        authSettings.refreshSession();
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        return ret;
    }

    /**
     * Global-path clear. It walks every known table and deletes all rows of those listed in
     * eventTableNames, except "events", "app" and personal tables. An exception is logged per
     * table, and the loop goes on to the next one.
     */
    private void deleteNonEventTables() {
        Set<String> tblNames = SchemaManager.knownTables.keySet();
        Iterator<String> itr = tblNames.iterator();
        while (itr.hasNext()) {
            try {
                String tblName = itr.next();
                if (!personalTableNames.contains(tblName) && !"events".equals(tblName) && !"app".equals(tblName) && eventTableNames.contains(tblName)) {
                    AppDatabase.deleteRows(tblName, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a checklogin object. Its "settings" go into locals and usermodulesettings, and its
     * "message" becomes a LoginResult. It then writes login preferences and, for a non-empty
     * eventid, that event's preferences. eventid must not be null because isEmpty is called on it;
     * the no-event form passes an empty string.
     */
    public static LoginResult parseCheckLogin(Context context, JsonReader reader, String eventid) throws IOException {
        LoginResult ret = LoginResult.Continue;
        reader.beginObject();

        // stayLoggedIn starts as "1", and continueAll is the flag that is actually stored.
        String message = null, leadformid = null, appid = null, id = null, externaluserid = null, role = null, userregistrantid = null, userid = null, attendeeid = null, permissions = null, stayLoggedIn = "1";
        boolean continueAll = true;

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("settings")) {
                reader.beginObject();

                while (reader.hasNext()) {
                    String aName = reader.nextName();
                    // A null value skips both the field and the usermodulesettings upsert for that
                    // key.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    if (aName.equals("attendeeid")) {
                        attendeeid = reader.nextString();
                    } else if (aName.equals("leadformid")) {
                        leadformid = reader.nextString();
                    } else if (aName.equals("permissions")) {
                        permissions = reader.nextString();
                    } else if (aName.equals("externaluserid")) {
                        externaluserid = reader.nextString();
                    } else if (aName.equals("userid")) {
                        // A userid of "0" is treated as no user and stored as null.
                        String uid = reader.nextString();
                        if (uid != null && uid.equals("0"))
                            uid = null;
                        userid = uid;
                    } else if (aName.equals("role")) {
                        role = reader.nextString();
                    } else if (aName.equals("userregistrantid")) {
                        userregistrantid = reader.nextString();
                    } else if (aName.equals("stayloggedin")) {
                        stayLoggedIn = reader.nextString();
                        // Only "0" turns the flag off. Since continueAll is never set back to
                        // true, a later "1" does not turn it on again.
                        if (stayLoggedIn != null && stayLoggedIn.equals("0"))
                            continueAll = false;
                    } else if (aName.equals("id")) {
                        id = reader.nextString();
                    } else if (aName.equals("appid")) {
                        appid = reader.nextString();
                    } else
                        reader.skipValue();

                    // Runs after each settings key with the values gathered so far. Each later
                    // upsert carries every field read before it, and keys read after "id" or
                    // "appid" still send the current values.
                    ContentValues values = new ContentValues();
                    values.put("id", id);
                    values.put("appid", appid);
                    values.put(UserModuleSettingsColumns.stayLoggedIn, continueAll ? "1" : "0");
                    values.put(UserModuleSettingsColumns.permissions, permissions);

                    values.put(UserModuleSettingsColumns.userRegistrantId, userregistrantid);
                    values.put(UserModuleSettingsColumns.externalUserId, externaluserid);
                    AppDatabase.upsertRow("usermodulesettings", values);
                }
                reader.endObject();
            } else if (name.equals("message")) {
                message = reader.nextString();
                // A "NOT OK" or "ERROR IN LOGIN" message is a failure, and "SUSPENDED" within it
                // chooses Suspended. The notification appears only if "settings" with an appid
                // came before "message" and eventid is non-empty.
                if (message.contains("NOT OK") || message.contains("ERROR IN LOGIN")) {
                    if (message.contains("SUSPENDED")) {
                        ret = LoginResult.Suspended;
                    } else {
                        ret = LoginResult.LoginText;
                    }

                    if (!StringUtil.isBlankOrNull(appid) && !StringUtil.isBlankOrNull(eventid)) {
                        LoginAlerts.NotificationHelper.showLoginError(context, appid, eventid);
                    }
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // User fields reach the login preferences only on Continue with no event. Permissions are
        // written every time, and a null value removes the key, since putString with null acts as
        // remove.
        SharedPreferences loginPreferences = LoginManager.getLoginPrefs(context);

        if (loginPreferences != null) {
            SharedPreferences.Editor edit = loginPreferences.edit();
            if (ret == LoginResult.Continue && eventid.isEmpty()) {
                edit.putString("userid", userid);
                edit.putString("attendeeid", attendeeid);
                edit.putString("leadformid", leadformid);
                edit.putString("externaluserid", externaluserid);
                edit.putString("role", role);
                edit.putString("userregistrantid", userregistrantid);
                edit.putBoolean("stayloggedin", continueAll);
            }

            edit.putString("permissions", permissions);
            edit.commit();
        }


        // With an event, user fields go to that event's own preferences instead, and only on
        // Continue.
        if (!eventid.isEmpty()) {

            SharedPreferences prefs;
            if (!eventid.equals(""))
                prefs = LoginManager.getEventPrefs(context, eventid);
            else
                prefs = LoginManager.getLoginPrefs(context);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (ret == LoginResult.Continue && edit != null) {
                    edit.putString("userid", userid);
                    edit.putString("attendeeid", attendeeid);
                    edit.putString("leadformid", leadformid);
                    edit.putString("externaluserid", externaluserid);
                    edit.putString("role", role);
                    edit.putString("userregistrantid", userregistrantid);
                }
                // Commits even when nothing was put.
                edit.commit();
            }
        }
        return ret;
    }

    /**
     * Turns off stayloggedin and removes userid, attendeeid, leadformid and userregistrantid
     * (putString with null removes a key). externaluserid, role and permissions are left in place.
     */
    private void clearLoginPreferences() {
        SharedPreferences prefs = LoginManager.getLoginPrefs(context);
        if (prefs == null)
            return;
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("stayloggedin", false);

        edit.putString("userid", null);
        edit.putString("attendeeid", null);
        edit.putString("leadformid", null);
        edit.putString("userregistrantid", null);
        edit.commit();
    }

    /**
     * Reads an array of row objects for one table into records of that table. Accepted keys are
     * the known columns plus id, loggingpath, appid and venueid. A JSON "eventid" key is also
     * accepted when eventid is null (the global path), while the event path stamps eventid itself
     * after each row.
     */
    private ArrayList<PendingRecord> parseTable(String tableName, JsonReader reader, String eventid) throws IOException {

        ArrayList<PendingRecord> ret = new ArrayList<PendingRecord>();
        if (tableName.equals("launchers")) {
            tableName = "" + tableName;
        }

        // Columns come from SchemaManager.knownTables; callers pass only names found there, or
        // "registrant" after renaming.
        String[] tblArray = SchemaManager.knownTables.get(tableName);
        List<String> columns = Arrays.asList(tblArray);
        boolean isThumb = false;

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            PendingRecord currentProgram = new PendingRecord(tableName);
            boolean isTitle = false;
            isThumb = false;
            while (reader.hasNext()) {
                String colName = reader.nextName();

                // These are SQL keywords, so such a key is kept under a suffixed name; for example
                // "order" becomes "order_value", which must be a known column to be kept.
                if (colName.equals("table") || colName.equals("order") || colName.equals("autoincrement")) {
                    colName = colName + "_value";
                }

                // once "lastname" has been seen, the following speaker columns are stored as "name"
                if (tableName.equals("speakers")) {
                    if (colName.equals("lastname"))
                        isTitle = true;

                    // From "lastname" on, each key is stored as "name", and a key literally called
                    // "name" is skipped. Example: {"lastname":"Lee","name":"L"} stores name =
                    // "Lee" if "name" is a known speakers column.
                    if (isTitle)
                        if (colName.equals("name")) {
                            reader.skipValue();
                            continue;
                        } else {
                            colName = "name";
                        }
                }

                // A non-null registrant email is passed to LoginManager and stored without the
                // column check.
                if (tableName.equals("registrant") && reader.peek() != JsonToken.NULL && colName.equals("email")) {
                    String email = reader.nextString();
                    LoginManager.saveRegistrantEmail(context, email);
                    currentProgram.put("email", email);
                    continue;
                }

                // Matched without regard to case, the roles array is joined into one string, e.g.
                // ["admin","staff"] becomes "admin,staff". An empty array stores "", and the value
                // is kept whether or not it is a known column.
                if (colName.equalsIgnoreCase("reg_roles")) {
                    reader.beginArray();
                    String reg_roles = "";
                    while (reader.hasNext()) {
                        String role = reader.nextString();
                        if (StringUtil.isBlankOrNull(reg_roles))
                            reg_roles = role;
                        else
                            reg_roles += "," + role;
                    }
                    currentProgram.put("reg_roles", reg_roles);
                    reader.endArray();
                    continue;
                }

                if (columns.contains(colName) || colName.equals("id") || colName.equals("loggingpath") || colName.equals("appid") || (eventid == null && colName.equals("eventid")) || colName.equals("venueid")) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    // nextString returns numbers in string form. An object, array or boolean value
                    // here throws, and the calling sync then drops all pending records.
                    String value = reader.nextString();
                    currentProgram.put(colName, value);
                    // Once "imageurl" has been read, image-like keys no longer overwrite it.
                    // Example: "image" then "imageurl" keeps the imageurl value, and "imageurl"
                    // then "image" also keeps it.
                    if (colName.equals("imageurl")) {
                        isThumb = true;
                    }

                    // Tables with a "name" column also get the title as their name.
                    if (colName.equals("title") && columns.contains("name")) {
                        currentProgram.put("name", value);
                    }

                    if (columns.contains("imageurl")) {
                        if (colName.equals("image") || colName.equals("image_thumb1") || colName.equals("imagethumb") || colName.equals("thumblogo")) {
                            if (!isThumb)
                                currentProgram.put("imageurl", value);
                        }
                    }

                } else {
                    reader.skipValue();
                }
            }
            // Added last, so it replaces any eventid read from the JSON for this row.
            if (eventid != null)
                currentProgram.put("eventid", eventid);
            ret.add(currentProgram);
            reader.endObject();
        }
        reader.endArray();

        return ret;
    }

    /**
     * Returns null when no alert is needed. Suspended, wrong credentials and NoAccess each get an
     * app string. PASSWORD_RECOVERY and TIMESTAMP_INVALID fall through to the fixed text.
     */
    public static String loginMessage(LoginResult result) {
        if (result == LoginResult.Continue || result == LoginResult.ACTIVATION || result == LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY) {
            return null;
        }

        if (result == LoginResult.Suspended) {
            return AppPrefs.getRawString("login_alert_message_account_suspended");
        }

        if (result == LoginResult.LoginPincode || result == LoginResult.LoginText) {
            return AppPrefs.getRawString("login_alert_message_incorrect_credentials");
        }

        if (result == LoginResult.NoAccess) {
            return AppPrefs.getRawString("login_alert_message_no_access_to_module");
        }

        return "Unable to login";
    }

    /**
     * The empty eventid routes user fields to the login preferences and leaves event preferences
     * untouched.
     */
    public static LoginResult parseCheckLoginNoEvent(Context context, JsonReader reader) throws IOException {
        return parseCheckLogin(context, reader, "");
    }

    /**
     * Event path: disabled is true, so settings are not copied into AppConfig; only the
     * LoginResult decisions apply.
     */
    private LoginResult parseMessage(JsonReader reader) throws IOException {
        return parseLoginMessage(reader, true);
    }

    /**
     * Clears an event's data before its new rows are saved. Personal and voting-poll tables are
     * skipped. For "events" only the row with this id is deleted, sessions use an extra condition,
     * and other tables are filtered by eventid. With resync, null is passed in place of the id.
     * Each table's exception is logged and the loop continues.
     */
    private void deleteEventData(String eventid, boolean resync) {
        Set<String> tblNames = SchemaManager.knownTables.keySet();
        Iterator<String> itr = tblNames.iterator();
        while (itr.hasNext()) {
            try {
                String tblName = itr.next();
                if (!personalTableNames.contains(tblName) && !votingPollTableNames.contains(tblName)) {
                    if (tblName.equals("events")) {
                        AppDatabase.deleteRows(tblName, "id", eventid);
                        if (resync) {
                            ContentValues values = new ContentValues();
                            // On resync, the timestamp is reset to "0" on every events row, not
                            // just this event's.
                            values.put("timestamp", "0");
                            AppDatabase.updateAllRows("events", values);
                        }
                    } else if (tblName.equals("sessions")) {
                        // The extra condition in the column argument limits the delete to sessions
                        // whose meeting is '0', so other sessions stay.
                        AppDatabase.deleteRows(tblName, "meeting == '0' AND eventid", resync ? null : eventid);
                    } else {
                        AppDatabase.deleteRows(tblName, "eventid", resync ? null : eventid);
                    }
                    if (tblName.equals("votingpolls")) {
                        AppDatabase.deleteRows("participants", "eventid", resync ? null : eventid);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Global sync. The whole stream is parsed before anything is written. Key order matters,
     * because each of timestamp, message and checklogin overwrites ret, so the last one wins.
     * checkLoginValue decides whether the checklogin result counts.
     */
    public LoginResult parseSyncStream(InputStream inputStream, boolean checkLoginValue) {
        LoginResult ret = LoginResult.Continue;
        ArrayList<PendingRecord> records = new ArrayList<PendingRecord>();
        try {
            JsonReader reader;

            // StandardCharsets exists from API level 19 onward; older devices look UTF-8 up by
            // name, which gives the same decoding.
            if (android.os.Build.VERSION.SDK_INT > 18)
                reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            else
                reader = new JsonReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            // Lenient mode also accepts JSON that is not strict, such as unquoted names or
            // single-quoted strings.
            reader.setLenient(true);

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("timestamp")) {
                    ret = LoginResult.Continue;
                    reader.skipValue();
                } else if (name.equals("message")) {
                    ret = parseLoginResult(reader);
                } else if (name.equals("checklogin")) {
                    LoginResult checkLoginResult = parseCheckLoginNoEvent(context, reader);
                    if (checkLoginValue) {
                        ret = checkLoginResult;
                    }
                } else if (SchemaManager.knownTables.containsKey(name)) {
                    records.addAll(parseTable(name, reader, null));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            records.clear();
        }

        // Wrong credentials or a suspension log the user out locally. NoAccess and the other
        // results leave preferences alone.
        if (ret == LoginResult.LoginText || ret == LoginResult.Suspended || ret == LoginResult.LoginPincode)
            clearLoginPreferences();

        // Clearing and saving share one transaction and happen only when at least one row was
        // parsed, so an empty or failed sync keeps the existing data.
        if (records.size() > 0) {
            // Called before the static transaction calls; its return value is not used.
            AppDatabase.getInstance(context);
            AppDatabase.beginTransaction();
            deleteNonEventTables();
            saveRecords(records, true);
            AppDatabase.setTransactionSuccessful();
            AppDatabase.endTransaction();
        }

        return ret;
    }

    /**
     * Normal event sync, deleting only this event's rows rather than resetting.
     */
    public LoginResult syncEvent(InputStream inputStream, String id) {
        return syncEventData(inputStream, id, false);
    }

    /**
     * The checklogin result is stored but not returned; only message and timestamp decide the
     * result.
     */
    public LoginResult syncGlobalData(InputStream inputStream) {
        return parseSyncStream(inputStream, false);
    }

    /**
     * Event sync. It returns null when there is no stream, no network, and the event's
     * "offlinelogout" flag is set. Otherwise it clears that flag first. A null stream that passes
     * this check makes the reader construction throw, which is caught, so no rows are saved, but
     * the steps after parsing still run.
     */
    public LoginResult syncEventData(InputStream inputStream, String eventId, boolean isReset) {
        ArrayList<String> tableNames = new ArrayList<>();
        LoginResult ret = LoginResult.Continue;
        SharedPreferences prefs = LoginManager.getEventPrefs(context, eventId);
        if (inputStream == null && !NetworkState.isNetworkConnected() && prefs != null && prefs.getBoolean("offlinelogout", false)) {
            return null;
        }
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("offlinelogout", false);
            edit.commit();
        }

        ArrayList<PendingRecord> records = new ArrayList<PendingRecord>();
        try {
            JsonReader reader;

            if (android.os.Build.VERSION.SDK_INT > 18)
                reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            else
                reader = new JsonReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            reader.setLenient(true);

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The plural key is read as the "registrant" table, so its columns and email
                // handling apply.
                if (name.equals("registrants"))
                    name = "registrant";

                // Every key is recorded, unknown ones too, for the launcher refresh and
                // refreshAgendaIfListed below.
                tableNames.add(name);
                if (name.equals("timestamp")) {
                    ret = LoginResult.Continue;
                    reader.skipValue();
                } else if (name.equals("message")) {
                    ret = parseMessage(reader);
                } else if (name.equals("error")) {
                    ret = parseErrorResult(reader);
                } else if (name.equals("checklogin")) {
                    ret = parseCheckLogin(context, reader, eventId);
                } else if (name.equals("votingpolls")) {
                    // Checked before the knownTables branch so that nested participants are read.
                    parseVotingPolls(reader, eventId, records);
                } else if (SchemaManager.knownTables.containsKey(name)) {
                    records.addAll(parseTable(name, reader, eventId));
                } else if ("activityfeedchannels".equals(name)) {
                    // The repository reads this value from the reader itself and must consume
                    // exactly that value to keep the loop aligned.
                    new ActivityFeedRepository().parseTopicsFromEvent(reader, eventId);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            records.clear();
        }
        // The event's old rows are deleted and the new ones saved in one transaction, then
        // reschedule is called with this event id.
        if (records.size() > 0) {
            AppDatabase.getInstance(context);
            AppDatabase.beginTransaction();
            deleteEventData(eventId, isReset);
            saveRecords(records, false);
            AppDatabase.setTransactionSuccessful();
            AppDatabase.endTransaction();
            NorteTix refresher = new NorteTix();
            refresher.reschedule(context, eventId, false);
        }
        // the launcher redraws once the launchers it reads are stored
        if (tableNames.contains("launchers")) {
            // Only a current activity that is a TCActivity is refreshed.
            BaseActivity activity = TCApplication.getInstance().getCurrentActivity();
            if (activity instanceof TCActivity) {
                UiRefresher.refreshOnUiThread(activity);
            }
        }

        // The event row is marked with "1" whenever eventId is non-null, even if parsing failed
        // and no rows were saved.
        ContentValues values = new ContentValues();
        values.put("datafromgeteventcall", "1");
        if (eventId != null) {
            AppDatabase.updateRows("events", values, "id = ?", new String[]{eventId});
        }

        // Receives every key name seen in the stream, not just tables that were saved.
        LoginManager.refreshAgendaIfListed(eventId, tableNames);
        return ret;
    }
}
