/*
 * A bindable program that also runs inserts and update/delete statements.
 */
package app.sqlite;

public interface SQLiteStatement extends SQLiteProgram {
    long executeInsert();

    int executeUpdateDelete();
}
