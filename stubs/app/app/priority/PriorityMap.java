/*
 * Stand-in for Google datatransport's priority mapping (app.priority.PriorityMap), which no
 * registry serves under this name. Own code from its caller, ThrowHelper.apply. No job of this app
 * runs through it, so it throws.
 */
package app.priority;

public class PriorityMap {
    /** The priority stored as value in transport_contexts.priority. */
    public static b0.c_2 fromValue(int value) {
        throw new UnsupportedOperationException();
    }
}
