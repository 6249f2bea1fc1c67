/*
 * Stand-in for Google datatransport's client-metrics builder (e5.f_2), which no registry serves
 * under this name. Own code from its caller, StoreCursorTask (kind 13), which sets each field and
 * casts it back.
 */
package e5;

public class f_2 {
    /** The time window (h0.g_2). */
    public Object h;
    /** An ArrayList of per-log-source metrics (h0.e_2), set by the caller. */
    public Object i;
    /** The global metrics (h0.b_2). */
    public Object j;
    /** The name the metrics are labelled with. */
    public Object k_2;
}
