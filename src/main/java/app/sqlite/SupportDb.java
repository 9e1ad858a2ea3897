/*
 * Declares a closeable database handle: transactions, compiled statements, SQL execution with
 * optional bind arguments, and cursor queries built from raw SQL or from a SQLiteQuery.
 */
package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportDb extends Closeable {
    void beginTransaction();

    SQLiteStatement compileStatement(String sql);

    void endTransaction();

    void execSQL(String sql);

    void execSQL(String sql, Object[] bindArgs);

    List<Pair<String, String>> getAttachedDbs();

    String getPath();

    boolean inTransaction();

    boolean isOpen();

    Cursor query(String sql);

    /**
     * The SQLiteQuery supplies its SQL through getSql and its arguments through bindTo.
     */
    Cursor query(SQLiteQuery query, CancellationSignal cancellationSignal);

    Cursor query(SQLiteQuery query);

    void setTransactionSuccessful();
}
