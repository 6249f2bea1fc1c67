/*
 * Stand-in for Google datatransport's c.g_2, which no registry serves under this name. Callers use
 * it in two roles: EventDbTask as a builder of destinations (e0.j_2), DispatchContext.transport
 * (read by StoreCursorTask.c()) as the scheduler of upload work.
 */
package c;

public abstract class g_2 {
    public b0.c_2 k_2;
    /** Extras, or null. */
    public byte[] j;

    /** Sets the backend name. */
    public abstract void p(String backendName);

    /** The destination built. */
    public abstract e0.j_2 g();

    /** Schedules an upload for destination; attempt counts from 1. */
    public abstract void n(e0.j_2 destination, int attempt, boolean force);
}
