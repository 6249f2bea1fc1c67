/*
 * Stand-in for Google datatransport's uploader (k0.h_2), which no registry serves under this name.
 * Own code from its caller, EventDbTask.c().
 */
package k0;

public class h_2 {
    /** The event store that sent events are deleted from. */
    public l0.h_2 c;
    /** The store that dropped events are counted in. */
    public l0.h_2 i;
}
