/*
 * Binds typed values or null to parameter indexes, which SimpleSQLiteQuery numbers from 1; also
 * Closeable.
 */
package app.sqlite;

import java.io.Closeable;

public interface SQLiteProgram extends Closeable {
    void bindBlob(int index, byte[] value);
    void bindDouble(int index, double value);
    void bindLong(int index, long value);
    void bindNull(int index);
    void bindString(int index, String value);
}
