/*
 * Stand-in for Google datatransport's event-store limits (l0.a_2), which no registry serves under
 * this name. Own code from its callers, EventDbTask and StoreCursorTask.
 */
package l0;

public class a_2 {
    /** The limits the store is built with. */
    public static a_2 f;
    /** Largest database size in bytes; at or above it a new event is dropped as CACHE_FULL. */
    public long a_3;
    /** Most events loaded in one batch. */
    public int b;
    /** Largest payload in bytes kept inline; a larger one goes to event_payloads in chunks this long. */
    public int e;
}
