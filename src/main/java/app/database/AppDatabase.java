/*
 * Owns the app's single SQLCipher-encrypted SQLite database and gives every caller static helpers
 * to query and change it. The private constructor first migrates a leftover plain-text file into
 * the encrypted file. It then opens the encrypted file, either directly with a key hook or through
 * the open helper, and stores the handle in a static field that all the static methods share.
 * ensureOpen must run before those methods, because they dereference that field and only some of
 * them check it for null. It also reopens the handle through the helper when it is read-only or
 * below schema version 85, which is what routes such files through onUpgrade. Most methods after
 * getReadableDatabase are alternative names that forward to the query, count, update and delete
 * helpers above them.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppConstants.Logger;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EncryptionUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import inbox.LoginManager;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Process-wide singleton, created lazily under the class lock by getInstance or ensureOpen.
     */
    private static AppDatabase instance;
    /**
     * The one open handle every static helper uses; set by the constructor, replaced by
     * ensureOpen, and read without locking by the data methods.
     */
    private static SQLiteDatabase database;

    /**
     * Name of the legacy unencrypted file, which is only read during the one-time migration in the
     * constructor and deleted afterwards.
     */
    private static final String dbFileName = AppConstants.APP_ID + "Melvovio.sql";
    private static final String encryptedDbFileName = "encrypted-melvovio-" + AppConstants.APP_ID + ".sql";

    private AppDatabase(Context context) {
        // The helper is pointed at the encrypted file and given schema version 85; ensureOpen
        // compares against the same literal, so both must change together when the schema version
        // is raised.
        super(context, context.getDatabasePath(encryptedDbFileName).getPath(), null, 85);

        // The native SQLCipher libraries must be loaded before any database call below.
        SQLiteDatabase.loadLibs(context);

        File encryptedDb = context.getDatabasePath(encryptedDbFileName);
        File unencryptedDb = context.getDatabasePath(dbFileName);

        // Migration runs only when the old plain file exists and no encrypted file has been made
        // yet, so it happens at most once per install.
        if (!encryptedDb.exists() && unencryptedDb.exists()) {
            Logger.log("DB", "Performing Legacy DB migration");
            SQLiteDatabase unencrypted = SQLiteDatabase.openOrCreateDatabase(unencryptedDb, "", null);
            // Attaches a new encrypted file keyed with the derived password, copies the whole
            // plain database into it with sqlcipher_export, then detaches it.
            unencrypted.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", encryptedDb.getAbsolutePath(), getDbPassword(context)));
            unencrypted.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            unencrypted.rawExecSQL("DETACH DATABASE encrypted;");
            // The schema version is read from the plain file and written onto the encrypted copy
            // below, so the helper later compares the real old version.
            int userVersion = unencrypted.getVersion();
            unencrypted.close();

            SQLiteDatabase encrypted = SQLiteDatabase.openOrCreateDatabase(encryptedDb, getDbPassword(context), null, null);
            encrypted.setVersion(userVersion);
            encrypted.close();
            // The plain file is deleted only after the encrypted copy has been written and closed.
            unencryptedDb.delete();
        }

        // An existing encrypted file is opened directly rather than through the helper, so
        // onCreate and onUpgrade do not run here; ensureOpen's version check covers that case.
        // Otherwise the helper creates the file and calls onCreate.
        if (encryptedDb.exists()) {
            Logger.log("DB", "Performing DB migration");
            database = SQLiteDatabase.openDatabase(encryptedDb.getAbsolutePath(), getDbPassword(context), null, SQLiteDatabase.CREATE_IF_NECESSARY, new CipherKeyHook(getDbPassword(context)));
        } else {
            Logger.log("DB", "Getting Writable DB");
            database = openWritable(context);
        }
    }

    /**
     * Returns the singleton without checking the handle; callers that need a usable database go
     * through ensureOpen instead.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Use this method before trying to interact with any database function. It creates the
     * singleton if needed and reopens the database writable when it is missing, read-only
     * or on an older version.
     */
    public static synchronized void ensureOpen(Context context) {
        Logger.log("DB", "Verifying DB");
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }

        // A null handle is opened fresh; an open handle that is read-only or older than version 85
        // is closed and reopened through the helper, which runs onUpgrade. A handle that is not
        // null but already closed is left as it is.
        if (database == null) {
            Logger.log("DB", "Creating writable DB");
            database = instance.openWritable(context.getApplicationContext());
        } else if (database.isOpen() && (database.isReadOnly() || 85 > database.getVersion())) {
            Logger.log("DB", "Creating writable DB due to read only or version");
            database.close();
            database = instance.openWritable(context.getApplicationContext());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New installs get the full schema from SchemaManager.
        SchemaManager.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs on every upgrade whatever the old version. The oldVersion blocks below each run for
        // any upgrade starting under their threshold; starting from 60, for example, the 61, 64
        // and 84 blocks all run, in that order.
        SchemaManager.createTables(db);
        SchemaManager.migrateTables(db);

        // Trigger refetch of all data
        db.execSQL("UPDATE events SET timestamp = '0'");
        db.execSQL("UPDATE app SET timestamp = '0'");
        if (oldVersion < 61) {
            db.execSQL("UPDATE events SET datafromgeteventcall = '1'");
        }

        // The version 64 step re-saves login data through LoginManager: per event when the feature
        // flag is on, or the global credentials otherwise.
        if (oldVersion < 64) {
            if (FeatureFlags.usesEventLogin()) {
                Cursor cur = db.rawQuery("SELECT * FROM events", null);
                if (cur != null) {
                    if (cur.moveToNext()) {
                        do {
                            DataRow row = new DataRow(cur);
                            // Only rows with both appid and id can be keyed in LoginManager; other
                            // rows are skipped.
                            if (row.has("appid") && row.has("id")) {
                                String env = row.has("environment") ? row.getString("environment") : null;
                                if (env == null) {
                                    // Find environment from app
                                    Cursor appCursor = db.query("app", new String[]{"environment"}, "id = ?", new String[]{row.getString("appid")}, null, null, null);
                                    if (appCursor != null) {
                                        if (appCursor.moveToNext()) {
                                            do {
                                                DataRow appRow = new DataRow(appCursor);
                                                if (appRow.has("environment")) {
                                                    env = appRow.getString("environment");
                                                }
                                            } while (appCursor.moveToNext());
                                        }
                                        appCursor.close();
                                    }
                                }
                                // As a last resort, the environment label is picked from
                                // substrings of the event id; an id containing neither leaves env
                                // null, and nothing is saved for that event.
                                if (env == null) {
                                    Logger.log("FRD_UPDATE", "This shouldn't happen, but hey we put in a fallback to be sure");
                                    if (row.has("id")) {
                                        String eventId = row.getString("id");
                                        if (eventId.contains("30000")) {
                                            env = "aws-us";
                                        } else if (eventId.contains("60000")) {
                                            env = "aws-syd";
                                        }
                                    }
                                }

                                if (env != null) {
                                    LoginManager.saveEventEnvironment(row.getString("appid"), row.getString("id"), env);
                                }
                            }
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } else {
                // Credentials are re-saved only when both the username and the auth code are
                // non-blank.
                String username = LoginManager.getUsername(TCApplication.getInstance().getApplicationContext());
                String authCode = LoginManager.getAuthCode(TCApplication.getInstance().getApplicationContext());
                // Save the stored username and auth code again
                if (!StringUtil.isBlankOrNull(username) && !StringUtil.isBlankOrNull(authCode)) {
                    LoginManager.saveCredentials(TCApplication.getInstance().getApplicationContext(), username, authCode, true, true);
                }
            }
        }

        // Drop the meetings table and recreate the schema
        if (oldVersion < 84) {
            // The meetings table is dropped and rebuilt with the current definition, discarding
            // its stored rows.
            db.execSQL("DROP TABLE meetings");
            SchemaManager.createTables(db);
        }
    }

    /**
     * Opens through the helper so that onCreate or onUpgrade run as needed, keyed with the derived
     * password.
     */
    private SQLiteDatabase openWritable(Context context) {
        return getWritableDatabase(getDbPassword(context));
    }

    private String getDbPassword(Context context) {
        // The key is recomputed on every call from two Analytics key parts passed through
        // EncryptionUtils; it must give the same result each time, or existing files cannot be
        // opened.
        return EncryptionUtils.encrypt(context, Analytics.getKeyPart(), Analytics.getKeyPart());
    }

    public static void beginTransaction() {
        // Transactions act on the shared handle; the work is rolled back at endTransaction unless
        // setTransactionSuccessful was called before it.
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public static void endTransaction() {
        database.endTransaction();
    }

    public static String tempTableName(String base) {
        // For example, tempTableName("orders") returns "tmp_orders".
        return "tmp_" + base;
    }

    public static void prepareTable(String table) {
        SchemaManager.prepareTable(database, table);
    }

    public static boolean isKnownTable(String table) {
        // Exact, case-sensitive match against the SchemaManager.TABLES list.
        return Arrays.asList(SchemaManager.TABLES).contains(table);
    }

    /**
     * Counts by fetching every matching row and reading the cursor size. The registrant table is
     * always narrowed to the current event: with event id 7, countWhere("registrant", "status",
     * "1") builds SELECT * FROM registrant WHERE status = ? AND eventid = 7, and with a null
     * column it becomes WHERE eventid = 7.
     */
    public static int countWhere(String table, String column, String value) {
        String query = String.format("SELECT * FROM %s", table);
        if (column != null) {
            query += String.format(" WHERE %s = ?", column);
        }
        if ("registrant".equals(table)) {
            query += (column != null ? " AND" : " WHERE") + " eventid = " + EventManager.getInstance().getEventId();
        }

        Cursor cursor = database.rawQuery(query, value == null ? null : new String[]{value});
        int numRows = cursor.getCount();
        cursor.close();
        return numRows;
    }

    public static int countRows(String table, String where, String[] whereArgs) {
        return countRowsGrouped(table, where, whereArgs, null);
    }

    public static int countRowsGrouped(String table, String where, String[] whereArgs, String groupBy) {
        // With a groupBy the result is the number of groups, not rows; a null cursor counts as
        // zero.
        Cursor cursor = database.query(table, null, where, whereArgs, groupBy, null, null);
        if (cursor == null) {
            return 0;
        }

        int numRows = cursor.getCount();
        cursor.close();
        return numRows;
    }

    public static int countAll(String table) {
        return countWhere(table, null, null);
    }

    public static DataRow getRowWhere(String table, String column, String value) {
        return getRow(table, column, value, null);
    }

    public static DataRow getRowOrdered(String table, String orderBy) {
        return getRow(table, null, null, orderBy);
    }

    public static DataRow getFirstRow(String table) {
        return getRow(table, null, null, null);
    }

    public static DataRow getFirstMatch(String table, String selection, String[] arguments) {
        // Never returns null: an empty DataRow signals both a missing database and no match, so
        // callers test its fields rather than the reference.
        DataRow empty = new DataRow();
        if (database == null) {
            return empty;
        }

        Cursor cursor = database.query(table, null, selection, arguments, null, null, null);
        DataRow result = cursor.moveToFirst() ? new DataRow(cursor) : empty;
        cursor.close();
        return result;
    }

    /**
     * Returns only the first row of the built query, so without orderBy the row chosen follows
     * SQLite's scan order. Any query error is printed and yields the empty row instead of
     * throwing.
     */
    public static DataRow getRow(String table, String column, String value, String orderBy) {
        DataRow result = new DataRow();
        if (database == null) {
            return result;
        }

        String query = String.format("SELECT * FROM %s", table);
        if (column != null) {
            query += String.format(" WHERE %s = ?", column);
        }
        if (orderBy != null) {
            query += String.format(" ORDER BY %s", orderBy);
        }

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, value == null ? null : new String[]{value});
            if (cursor.moveToFirst()) {
                result = new DataRow(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public static List<DataRow> queryAll(String table) {
        return queryList(table, null, null, null);
    }

    public static List<DataRow> queryWhere(String table, String column, String value) {
        return queryList(table, column, value, null);
    }

    /**
     * Unlike queryList, the selection is a free WHERE clause whose ? placeholders are filled from
     * arguments; an empty list means either no database or no match.
     */
    public static List<DataRow> queryFilter(String table, String selection, String[] arguments) {
        List<DataRow> list = new ArrayList<>();
        if (database == null) {
            return list;
        }

        Cursor cursor = database.query(table, null, selection, arguments, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(new DataRow(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public static List<DataRow> queryDistinct(String table, String selection, String[] arguments, String orderBy) {
        return queryRows(true, table, null, selection, arguments, null, null, orderBy, null);
    }

    /**
     * Every argument is handed straight to the database's query call; limit is a string such as
     * "10", or "20,10" for an offset and a count.
     */
    public static List<DataRow> queryRows(boolean distinct, String table, String[] fields, String where, String[] args, String groupBy, String having, String orderBy, String limit) {
        List<DataRow> list = new ArrayList<>();
        if (database == null) {
            return list;
        }

        Cursor cursor = database.query(distinct, table, fields, where, args, groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            do {
                list.add(new DataRow(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * column and value go together: the column becomes WHERE column = ? and value fills the
     * placeholder, while orderBy is appended verbatim.
     */
    public static List<DataRow> queryList(String table, String column, String value, String orderBy) {
        List<DataRow> list = new ArrayList<>();
        if (database == null) {
            return list;
        }

        String query = String.format("SELECT * FROM %s", table);
        if (column != null) {
            query += String.format(" WHERE %s = ?", column);
        }
        if (orderBy != null) {
            query += String.format(" ORDER BY %s", orderBy);
        }

        Cursor cursor = database.rawQuery(query, value == null ? null : new String[]{value});
        if (cursor.moveToFirst()) {
            do {
                list.add(new DataRow(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * The query runs with no bound arguments; a null or blank query returns an empty list without
     * any database call.
     */
    public static List<DataRow> rawQueryRows(String query) {
        List<DataRow> list = new ArrayList<>();
        if (database == null || StringUtil.isBlankOrNull(query)) {
            return list;
        }

        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(new DataRow(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public static List<DataRow> rawQueryList(String query, String[] args) {
        List<DataRow> list = new ArrayList<>();
        if (database == null || StringUtil.isBlankOrNull(query)) {
            return list;
        }

        Cursor cursor = database.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            do {
                list.add(new DataRow(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Reads column 0 of the first row, so the query must return at least one row, since the move
     * result is not checked. The cursor is closed in finally even when getInt throws.
     */
    public static int queryInt(String query, String[] args) {
        Cursor cursor = database.rawQuery(query, args);
        cursor.moveToFirst();
        try {
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public static long insertRow(String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails.
        return database.insert(table, null, values);
    }

    public static int updateAll(String table, ContentValues values) {
        return updateWhere(table, values, null);
    }

    public static int updateWhere(String table, ContentValues values, String where) {
        // No arguments are bound, so where must be complete SQL without ? placeholders; a null
        // where updates every row, which is how updateAll works.
        return database.update(table, values, where, null);
    }

    public static int updateRows(String table, ContentValues values, String where, String[] args) {
        return database.update(table, values, where, args);
    }

    public static void cleanupEvents(Context context) {
        // With private permissions, this app's events are removed first; SchemaManager's own
        // cleanup runs in every case.
        String permissions = LoginManager.getPermissions(context);
        if (permissions.equals("private")) {
            deleteByColumn("events", "appid", AppConstants.APP_ID);
        }

        SchemaManager.cleanup(database);
    }
    public static void clearTable(String table) {
        deleteByColumn(table, null, null);
    }
    public static void deleteMatching(String table, String where, String[] whereArgs) {
        // When both where and whereArgs are null, every row is deleted with a raw statement; any
        // other combination is handed to delete.
        if (where == null && whereArgs == null) {
            database.rawExecSQL("DELETE FROM " + table);
        } else {
            database.delete(table, where, whereArgs);
        }
    }

    public static void deleteByColumn(String table, String column, String value) {
        // The delete is filtered only when column and value are both present; a null in either
        // deletes the whole table, which clearTable relies on.
        if (column != null && value != null) {
            String where = column + "=?";
            String[] whereArgs = { value };
            database.delete(table, where, whereArgs);
        } else {
            database.rawExecSQL("DELETE FROM " + table);
        }
    }
    public static void replaceRow(String table, ContentValues values) {
        // replace inserts the row, or first deletes a row that conflicts on a unique key and then
        // inserts the new one.
        database.replace(table, null, values);
    }

    public static void applySetting(String name, String setting) {
        // A blank name or setting applies SchemaManager's default setting instead.
        if (StringUtil.isBlankOrNull(name) || StringUtil.isBlankOrNull(setting)) {
            SchemaManager.applyDefaultSetting(database);
        } else {
            SchemaManager.applySetting(database, name, setting);
        }
    }

    /** The open database (the helper's own readable handle needs the password; this one is keyed already). */
    public SQLiteDatabase getReadableDatabase() {
        // Depends on the constructor or ensureOpen having set the handle; before that it returns
        // null.
        return database;
    }

    // The names below are the ones callers across the app use for the queries above.

    public static int count(String table) {
        // The count overloads pick countAll, countWhere or countRows by the number of arguments
        // and by whether the third is a String or a String[].
        return countAll(table);
    }

    public static int count(String table, String column, String value) {
        return countWhere(table, column, value);
    }

    public static int count(String table, String where, String[] whereArgs) {
        return countRows(table, where, whereArgs);
    }

    /**
     * groupBy groups the rows, so the result counts groups; no ordering is applied.
     */
    public static int countRowsOrdered(String table, String where, String[] whereArgs, String groupBy) {
        return countRowsGrouped(table, where, whereArgs, groupBy);
    }

    public static DataRow getFirstRow(String table, String column, String value) {
        return getRowWhere(table, column, value);
    }

    public static DataRow getFirstRowOrdered(String table, String orderBy) {
        return getRowOrdered(table, orderBy);
    }

    public static DataRow getRow(String table, String column, String value) {
        return getRowWhere(table, column, value);
    }

    public static DataRow getFirst(String table, String column, String value) {
        return getRowWhere(table, column, value);
    }

    public static DataRow findFirst(String table, String column, String value) {
        return getRowWhere(table, column, value);
    }

    public static DataRow findRow(String table, String column, String value) {
        return getRowWhere(table, column, value);
    }

    public static DataRow getFirstObject(String table, String column, String value) {
        return getRowWhere(table, column, value);
    }

    public static DataRow getEventFromId(String table, String column, String value) {
        return getRowWhere(table, column, value);
    }

    /**
     * The String[] third argument selects this overload, which takes a free selection clause,
     * instead of the column/value overload above.
     */
    public static DataRow getFirstObject(String table, String selection, String[] arguments) {
        return getFirstMatch(table, selection, arguments);
    }

    public static DataRow queryRow(String table, String selection, String[] arguments) {
        return getFirstMatch(table, selection, arguments);
    }

    public static DataRow queryFirst(String table, String selection, String[] arguments) {
        return getFirstMatch(table, selection, arguments);
    }

    public static List<DataRow> getAll(String table) {
        return queryAll(table);
    }

    public static List<DataRow> getRows(String table, String column, String value) {
        return queryWhere(table, column, value);
    }

    public static List<DataRow> selectWhere(String table, String column, String value) {
        return queryWhere(table, column, value);
    }

    public static List<DataRow> getRowsOrdered(String table, String column, String value, String orderBy) {
        return queryList(table, column, value, orderBy);
    }

    public static List<DataRow> select(String table, String column, String value, String orderBy) {
        return queryList(table, column, value, orderBy);
    }

    public static List<DataRow> query(String query) {
        return rawQueryRows(query);
    }

    public static List<DataRow> queryRows(String query) {
        return rawQueryRows(query);
    }

    public static List<DataRow> rawQuery(String query) {
        return rawQueryRows(query);
    }

    public static List<DataRow> getQueryFromDb(String query) {
        return rawQueryRows(query);
    }

    /**
     * Unlike rawQuery(String), this returns the live cursor, which the caller must close.
     */
    public static Cursor rawQuery(String query, String[] args) {
        return database.rawQuery(query, args);
    }

    public static List<DataRow> query(boolean distinct, String table, String[] fields, String where, String[] args, String groupBy, String having, String orderBy, String limit) {
        return queryRows(distinct, table, fields, where, args, groupBy, having, orderBy, limit);
    }

    public static List<DataRow> queryWithLimit(boolean distinct, String table, String[] fields, String where, String[] args, String groupBy, String having, String orderBy, String limit) {
        return queryRows(distinct, table, fields, where, args, groupBy, having, orderBy, limit);
    }

    public static long insert(String table, ContentValues values) {
        return insertRow(table, values);
    }

    public static int update(String table, ContentValues values, String where) {
        return updateWhere(table, values, where);
    }

    public static int update(String table, ContentValues values, String where, String[] args) {
        return updateRows(table, values, where, args);
    }

    public static int updateAllRows(String table, ContentValues values) {
        return updateAll(table, values);
    }

    /** Updates the row with the record's id, or inserts the record when there is none. */
    public static void upsertRow(String table, ContentValues values) {
        // Matches on the id value: a record with id 5 updates every row whose id is 5, and a
        // record with no id updates the rows whose id IS NULL. The record is inserted only when
        // nothing was updated.
        String id = values.getAsString("id");
        int updated = id == null
                ? database.update(table, values, "id IS NULL", null)
                : database.update(table, values, "id = ?", new String[]{id});
        if (updated == 0) {
            database.insert(table, null, values);
        }
    }

    public static void delete(String table, String where, String[] whereArgs) {
        database.delete(table, where, whereArgs);
    }

    public static void deleteRows(String table, String column, String value) {
        deleteByColumn(table, column, value);
    }

    public static SQLiteDatabase getDatabase() {
        // Exposes the shared handle for calls that are not wrapped here; it is null until the
        // constructor or ensureOpen has set it.
        return database;
    }

    /**
     * Passed to openDatabase in the constructor; its postKey runs after SQLCipher has applied the
     * key.
     */
    public static class CipherKeyHook implements SQLiteDatabaseHook {
        private String password;

        CipherKeyHook(String password) {
            this.password = password;
        }

        @Override
        public void preKey(SQLiteDatabase database) {
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            database.query(String.format("PRAGMA key = '%s'", password)).close();
            database.rawExecSQL("PRAGMA cipher_migrate;");
            database.query("PRAGMA cipher_memory_security = OFF").close();
        }
    }
}
