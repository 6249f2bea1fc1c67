/*
 * Stand-in for Google datatransport's destination of events (e0.j_2), which no registry serves
 * under this name. Own code from its callers, EventDbTask and StoreCursorTask. No job of this app
 * runs through it, so the builder factory throws.
 */
package e0;

public class j_2 {
    /** Backend name. */
    public String a;
    /** Extras, or null. */
    public byte[] b;
    public b0.c_2 c;

    /** A new builder of destinations. */
    public static c.g_2 a() {
        throw new UnsupportedOperationException();
    }
}
