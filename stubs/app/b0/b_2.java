/*
 * Stand-in for Google datatransport's payload encoding (b0.b_2), which no registry serves under
 * this name. Own code from its caller, StoreCursorTask. No job of this app runs through it, so the
 * factory throws.
 */
package b0;

public class b_2 {
    /** The encoding's name, as stored in events.payload_encoding. */
    public String a_3;

    /** The encoding called name. */
    public static b_2 a(String name) {
        throw new UnsupportedOperationException();
    }
}
