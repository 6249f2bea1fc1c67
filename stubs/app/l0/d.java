/*
 * Stand-in for Google datatransport's reader of the last metrics upload time (l0.d), which no
 * registry serves under this name. Own code from its caller, StoreCursorTask (kind 13), which hands
 * it to l0.h_2.k with the cursor.
 */
package l0;

public class d {
    /** The time, in ms, that stands in when global_log_event_state has no row. */
    public long a;
}
