/*
 * Checks how SimpleSQLiteQuery hands its argument array to an SQLiteProgram. One test binds a row
 * through a real in-memory SQLite statement and reads back the stored types. The other records
 * each bind call to check empty arguments and an unsupported type. Binding indexes are 1-based, as
 * SQLite's are.
 */
package app.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleSQLiteQueryTest {

    /** A program over a real SQLite statement, as a caller hands one in. */
    private static SQLiteProgram over(android.database.sqlite.SQLiteStatement s) {
        // Forwards each bind to the compiled statement at the same index, so the values reach the
        // database as the query passed them.
        return new SQLiteProgram() {
            public void bindBlob(int i, byte[] v) { s.bindBlob(i, v); }
            public void bindDouble(int i, double v) { s.bindDouble(i, v); }
            public void bindLong(int i, long v) { s.bindLong(i, v); }
            public void bindNull(int i) { s.bindNull(i); }
            public void bindString(int i, String v) { s.bindString(i, v); }
            public void close() { s.close(); }
        };
    }

    @Test
    public void bindsEachTypeAtItsIndexAndReadsBack() throws Exception {
        // A null path gives an in-memory database, so the test leaves no file behind.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The columns have no declared type, so typeof() reports the storage class each bound
        // value got rather than one that a column affinity forced.
        db.execSQL("CREATE TABLE t (a, b, c, d, e, f, g, h, i, j)");
        // One value per Java type the query accepts: float and double should store as real; long,
        // int, short, byte and boolean as integer, with true read back as 1.
        Object[] args = {null, new byte[]{1, 2}, 1.5f, 2.25d, 7L, 8, (short) 9, (byte) 10, "s", true};
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(
                "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
        android.database.sqlite.SQLiteStatement insert = db.compileStatement(query.getSql());
        query.bindTo(over(insert));
        assertEquals(1, insert.executeInsert());

        Cursor c = db.rawQuery("SELECT typeof(a), b, typeof(c), c, d, typeof(e), e, f, g, h,"
                + " typeof(i), i, j FROM t", null);
        assertTrue(c.moveToFirst());
        assertEquals("null", c.getString(0));
        assertArrayEquals(new byte[]{1, 2}, c.getBlob(1));
        assertEquals("real", c.getString(2));
        // A delta of 0 works because 1.5f is exact in binary, so widening the float to double
        // loses nothing.
        assertEquals(1.5, c.getDouble(3), 0);
        assertEquals(2.25, c.getDouble(4), 0);
        assertEquals("integer", c.getString(5));
        assertEquals(7, c.getLong(6));
        assertEquals(8, c.getLong(7));
        assertEquals(9, c.getLong(8));
        assertEquals(10, c.getLong(9));
        assertEquals("text", c.getString(10));
        assertEquals("s", c.getString(11));
        assertEquals(1, c.getLong(12));
        c.close();
        db.close();
    }

    @Test
    public void bindsNothingWithoutArgumentsAndRejectsOtherTypes() {
        List<String> bound = new ArrayList<>();
        SQLiteProgram recorder = new SQLiteProgram() {
            public void bindBlob(int i, byte[] v) { bound.add(i + "=blob"); }
            public void bindDouble(int i, double v) { bound.add(i + "=" + v); }
            public void bindLong(int i, long v) { bound.add(i + "=" + v); }
            public void bindNull(int i) { bound.add(i + "=null"); }
            public void bindString(int i, String v) { bound.add(i + "=" + v); }
            public void close() { }
        };
        new SimpleSQLiteQuery("SELECT 1").bindTo(recorder);
        new SimpleSQLiteQuery("SELECT 1", new Object[0]).bindTo(recorder);
        assertTrue(bound.isEmpty());

        try {
            // false is bound at index 1 as 0 before the char at index 2 fails, so that earlier
            // bind stays recorded, which the last check relies on.
            new SimpleSQLiteQuery("SELECT ?, ?", new Object[]{false, 'x'}).bindTo(recorder);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("index 2"));
        }
        assertEquals(List.of("1=0"), bound);
    }
}
