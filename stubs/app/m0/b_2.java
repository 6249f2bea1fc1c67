/*
 * Stand-in for Google datatransport's critical section (m0.b_2): work that the event store runs
 * under its lock. No registry serves it under this name. Own code from its implementers, the merged
 * EventDbTask and StoreCursorTask, whose c() is the section's body.
 */
package m0;

public interface b_2 {
    Object c();
}
