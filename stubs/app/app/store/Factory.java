/*
 * Stand-in for Google datatransport's event store (app.store.Factory), which no registry serves
 * under this name. Own code from its caller, TaskHandler.flushPending.
 */
package app.store;

import android.database.sqlite.SQLiteDatabase;

import app.persist.Handle;

public abstract class Factory {
    public Clock clock;

    /** A clock in milliseconds. */
    public interface Clock {
        long nowMs();
    }

    /** Runs query on the database in one transaction and returns its result. */
    public abstract Object load(Handle query);

    public abstract SQLiteDatabase openDatabase();
}
