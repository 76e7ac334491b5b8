// Stand-in for SQLCipher: SQLCipher's native library can't load on the JVM, so this hands on to
// android.database.sqlite. Wraps a platform cursor as a net.sqlcipher.Cursor.
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
