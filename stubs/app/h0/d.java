/*
 * Stand-in for Google datatransport's dropped-event count (h0.d), which no registry serves under
 * this name. Own code from its caller, StoreCursorTask (kind 13).
 */
package h0;

public class d {
    /** How many events were dropped. */
    public long a;
    /** Why they were dropped. */
    public c_2 b;
}
