// Stand-in for SQLCipher: SQLCipher's native library can't load on the JVM, so this hands on to
// android.database.sqlite. Called around the keying of a database as SQLCipher does.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
