/*
 * Stand-in for the Google datatransport step that resets the client metrics (app.data.DataHolder),
 * which no registry serves under this name. Own code from its caller, TaskHandler.flushPending
 * (kind 4).
 */
package app.data;

import app.store.Factory;

public class DataHolder {
    /** The event store. */
    public Factory mob;
}
