/*
 * Stand-in for Google datatransport's SQLite event store (l0.h_2), which no registry serves under
 * this name. Own code from its callers: EventDbTask, StoreCursorTask, DispatchTask (type 0),
 * DispatchContext and DeviceStore's provider role. No job of this app runs through it, so the
 * static helpers throw.
 */
package l0;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.function.Supplier;

public abstract class h_2 {
    /** Encoding that stored events without an encoding name are read back with. */
    public static b0.b_2 P;
    /** The store's clock; the metrics snapshot takes its time from it. */
    public Clock L;
    /** The store's size and batch limits. */
    public a_2 N;
    /** Gives the name that the client metrics are labelled with. */
    public Supplier<String> O;

    /** A clock in milliseconds. */
    public interface Clock {
        long d();
    }

    /** The store's database. */
    public abstract SQLiteDatabase c();

    /** Runs function on the database in one transaction and returns its result. */
    public abstract Object f(f_2 function);

    /** Up to limit stored events of context, oldest first. */
    public abstract ArrayList g(SQLiteDatabase db, e0.j_2 context, int limit);

    /** Records count events of transportName as dropped for reason. */
    public abstract void h(long count, h0.c_2 reason, String transportName);

    /** Runs section under the store's lock and returns its result. */
    public abstract Object execute(m0.b_2 section);

    /** Hands cursor to function (a CursorMapper or l0.d) and closes it. */
    public static Object k(Cursor cursor, Object function) {
        throw new UnsupportedOperationException();
    }

    /** The row id of context in transport_contexts, or null when it has none. */
    public static Long e(SQLiteDatabase db, e0.j_2 context) {
        throw new UnsupportedOperationException();
    }

    /** ids as an SQL list, "(1,2,3)". */
    public static String j(Iterable ids) {
        throw new UnsupportedOperationException();
    }
}
