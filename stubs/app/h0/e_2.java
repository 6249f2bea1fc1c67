/*
 * Stand-in for Google datatransport's per-log-source metrics (h0.e_2), which no registry serves
 * under this name. Own code from its caller, StoreCursorTask (kind 13).
 */
package h0;

import java.util.List;

public class e_2 {
    /** A count that StoreCursorTask reads and does not use. */
    public static int c;
    /** The log source. */
    public String a;
    /** Its dropped-event counts (h0.d). */
    public List b;
}
