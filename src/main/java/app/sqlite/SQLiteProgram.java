package app.sqlite;

import java.io.Closeable;

public interface SQLiteProgram extends Closeable {
    /**
     * Indexes are 1-based, as SimpleSQLiteQuery.bindAll passes them.
     */
    void bindBlob(int i, byte[] value);
    void bindDouble(int i, double value);
    void bindLong(int i, long value);
    void bindNull(int i);
    void bindString(int i, String value);
}
