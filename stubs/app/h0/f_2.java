/*
 * Stand-in for Google datatransport's storage metrics (h0.f_2), which no registry serves under this
 * name. Own code from its caller, StoreCursorTask (kind 13).
 */
package h0;

public class f_2 {
    /** Database size in bytes. */
    public long a;
    /** Largest database size in bytes. */
    public long b;
}
