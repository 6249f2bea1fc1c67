/*
 * Stand-in for Google datatransport's priority mapping (o0.a_2), which no registry serves under
 * this name. Own code from its caller, StoreCursorTask. No job of this app runs through it, so it
 * throws.
 */
package o0;

public class a_2 {
    /** priority as the int stored in transport_contexts.priority. */
    public static int a(b0.c_2 priority) {
        throw new UnsupportedOperationException();
    }
}
