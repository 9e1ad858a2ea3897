/*
 * Pairs SQL text with a method that binds its arguments onto a program.
 */
package app.sqlite;

public interface SQLiteQuery {
    String getSql();

    void bindTo(SQLiteProgram program);
}
