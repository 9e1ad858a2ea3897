/*
 * Stores SQL text with an argument array and binds those arguments to a program when asked. bindTo
 * hands the stored array to the static bindAll. bindAll walks the array in order and passes each
 * element to bindArgument, where the element's runtime type picks the binder.
 */
package app.sqlite;

/**
 * A query made of raw SQL and optional bind arguments.
 */
public final class SimpleSQLiteQuery implements SQLiteQuery {
    private final Object[] bindArgs;
    private final String sql;

    public SimpleSQLiteQuery(String query) {
        // A null array makes bindAll return at once, so nothing is bound.
        this(query, null);
    }

    public SimpleSQLiteQuery(String query, Object[] bindArgs) {
        this.sql = query;
        this.bindArgs = bindArgs;
    }

    /**
     * Binds each argument to the program at its 1-based index.
     *
     * @param statement The sqlite program to which arguments should be bound.
     * @param bindArgs  The list of bind arguments
     */
    public static void bindAll(SQLiteProgram statement, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }
        int argsCount = bindArgs.length;
        for (int i = 0; i < argsCount; i++) {
            // Element i goes to index i + 1, so {"a", 5} binds "a" at 1 and 5 at 2.
            bindArgument(statement, i + 1, bindArgs[i]);
        }
    }

    private static void bindArgument(SQLiteProgram statement, int index, Object arg) {
        // Null is checked first because every instanceof test is false for it, and it would
        // otherwise reach the throw.
        if (arg == null) {
            statement.bindNull(index);
        } else if (arg instanceof byte[]) {
            statement.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            // Float widens to double, so 1.5f binds as 1.5.
            statement.bindDouble(index, (float) arg);
        } else if (arg instanceof Double) {
            statement.bindDouble(index, (double) arg);
        } else if (arg instanceof Long) {
            statement.bindLong(index, (long) arg);
        } else if (arg instanceof Integer) {
            // Integer, Short and Byte all widen to long, and Boolean is stored as 1 or 0.
            statement.bindLong(index, (int) arg);
        } else if (arg instanceof Short) {
            statement.bindLong(index, (short) arg);
        } else if (arg instanceof Byte) {
            statement.bindLong(index, (byte) arg);
        } else if (arg instanceof String) {
            statement.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            statement.bindLong(index, (boolean) arg ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte,"
                    + " string");
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SQLiteProgram statement) {
        bindAll(statement, bindArgs);
    }
}
