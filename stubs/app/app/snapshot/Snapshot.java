/*
 * Stand-in for the Google datatransport step that schedules the stored destinations
 * (app.snapshot.Snapshot), which no registry serves under this name. Own code from its caller,
 * TaskHandler.flushPending.
 */
package app.snapshot;

public class Snapshot {
    /** The event store (app.store.Factory). */
    public Object factory;
    /** The scheduler of upload work (app.net.Handler2). */
    public Object handler;
}
