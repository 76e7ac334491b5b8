// Stand-in for SQLCipher: SQLCipher's native library can't load on the JVM, so this hands on to
// android.database.sqlite. The cursor type the SQLCipher database hands out.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
