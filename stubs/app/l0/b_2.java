/*
 * Stand-in for Google datatransport's stored event (l0.b_2): an event with its row id and
 * destination. No registry serves it under this name. Own code from its callers, EventDbTask and
 * StoreCursorTask. No job of this app runs through it, so the factory throws.
 */
package l0;

public class b_2 {
    /** Row id in the events table. */
    public long a_3;
    public e0.j_2 b;
    public e0.i_2 c;

    public static b_2 a(long id, e0.j_2 destination, e0.i_2 event) {
        throw new UnsupportedOperationException();
    }
}
