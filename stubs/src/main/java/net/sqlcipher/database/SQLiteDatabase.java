// Stand-in for SQLCipher: SQLCipher's native library can't load on the JVM, so this hands on to
// android.database.sqlite. The password/key is accepted and ignored by the platform database;
// PRAGMA key / cipher_* statements, ATTACH ... KEY and sqlcipher_export are handled in
// rawExecSQL/query so the code that uses them runs unchanged on a plain SQLite file.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ATTACH_KEY = Pattern.compile(
            "^\\s*ATTACH\\s+(?:DATABASE\\s+)?('(?:[^']|'')*'|\\S+)\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+'(?:[^']|'')*')?\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);

    /** Creates cursors; only the null factory is used by the app. */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; the platform database needs nothing. */
    public static synchronized void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file, password, factory, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        return openDatabase(file.getPath(), password, factory, CREATE_IF_NECESSARY, hook);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    /**
     * The password and factory are not used and no key is applied, so preKey and postKey run back
     * to back on an unkeyed database, whereas SQLCipher keys the database with the password
     * between the two hook calls.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        File parent = new File(path).getParentFile();
        if (parent != null && (flags & CREATE_IF_NECESSARY) != 0) {
            parent.mkdirs();
        }
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    /** The platform database this stand-in hands on to. */
    public android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return db;
    }

    /** True for the SQLCipher-only statements (keying and cipher settings) a plain SQLite has no use for. */
    private static boolean isCipherPragma(String sql) {
        String s = sql.trim().toLowerCase(Locale.ROOT);
        if (!s.startsWith("pragma")) {
            return false;
        }
        s = s.substring(6).trim();
        return s.startsWith("key") || s.startsWith("rekey") || s.startsWith("cipher");
    }

    /**
     * Runs a statement as is. SQLCipher statements are handled here: PRAGMA key / cipher_* do
     * nothing on a plain database, ATTACH ... KEY attaches without the key, and
     * SELECT sqlcipher_export('name') copies the main database's tables into the attached one.
     */
    public void rawExecSQL(String sql) {
        if (isCipherPragma(sql)) {
            return;
        }
        Matcher attach = ATTACH_KEY.matcher(sql);
        if (attach.matches()) {
            db.execSQL("ATTACH DATABASE " + attach.group(1) + " AS " + attach.group(2));
            return;
        }
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1));
            return;
        }
        String s = sql.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("select") || s.startsWith("pragma")) {
            android.database.Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            c.close();
        } else {
            db.execSQL(sql);
        }
    }

    /**
     * Only tables (with their rows) and indexes are copied, and views and triggers are skipped,
     * whereas SQLCipher's sqlcipher_export also recreates views and triggers in the target
     * database.
     */
    private void exportTo(String schema) {
        List<String[]> objects = new ArrayList<>();
        android.database.Cursor c = db.rawQuery(
                "SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata' ORDER BY CASE type WHEN 'table' THEN 0 ELSE 1 END",
                null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        for (String[] o : objects) {
            String type = o[0];
            String name = o[1];
            String create = o[2];
            String quoted = "\"" + name.replace("\"", "\"\"") + "\"";
            if ("table".equals(type)) {
                db.execSQL("DROP TABLE IF EXISTS " + schema + "." + quoted);
                db.execSQL("CREATE TABLE " + schema + "." + quoted + " " + create.substring(create.indexOf('(')));
                db.execSQL("INSERT INTO " + schema + "." + quoted + " SELECT * FROM main." + quoted);
            } else if ("index".equals(type)) {
                db.execSQL(create.replaceFirst("(?i)^\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+(IF\\s+NOT\\s+EXISTS\\s+)?",
                        "CREATE $1INDEX IF NOT EXISTS " + schema + "."));
            }
        }
        db.execSQL("PRAGMA " + schema + ".user_version = " + db.getVersion());
    }

    public void execSQL(String sql) {
        if (isCipherPragma(sql)) {
            return;
        }
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /** A single statement as a cursor; PRAGMA key / cipher_* give an empty one. */
    public Cursor query(String sql) {
        if (isCipherPragma(sql)) {
            return new CursorWrapper(new MatrixCursor(new String[]{"ok"}));
        }
        return new CursorWrapper(db.rawQuery(sql, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CursorWrapper(db.rawQuery(sql, selectionArgs));
    }

    /**
     * Each argument goes in as its String.valueOf text, so numbers bind as text and a byte[] as
     * its identity string, unlike SQLCipher, which binds each argument by its type.
     */
    public Cursor rawQuery(String sql, Object[] args) {
        String[] selectionArgs = null;
        if (args != null) {
            selectionArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                selectionArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return new CursorWrapper(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new CursorWrapper(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new CursorWrapper(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
