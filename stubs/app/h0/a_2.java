/*
 * Stand-in for Google datatransport's client metrics (h0.a_2), which no registry serves under this
 * name. Own code from its caller, StoreCursorTask (kind 13), which returns it.
 */
package h0;

import java.util.List;

public class a_2 {
    public g_2 a;
    /** Per-log-source metrics (h0.e_2). */
    public List b;
    public b_2 c;
    /** The name the metrics are labelled with. */
    public String d;
}
