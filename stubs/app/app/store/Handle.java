/*
 * Stand-in for Google datatransport's critical section (app.store.Handle), which no registry serves
 * under this name. Own code from its implementer, TaskHandler.flushPending.
 */
package app.store;

public interface Handle {
    Object flushPending();
}
