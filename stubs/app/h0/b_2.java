/*
 * Stand-in for Google datatransport's global metrics (h0.b_2), which no registry serves under this
 * name. Own code from its caller, StoreCursorTask (kind 13).
 */
package h0;

public class b_2 {
    public f_2 a;
}
