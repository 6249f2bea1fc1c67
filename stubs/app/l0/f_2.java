/*
 * Stand-in for Google datatransport's event-store function (l0.f_2): a step that the event store
 * applies to its database or to a cursor. No registry serves it under this name. Own code from its
 * implementers, the merged EventDbTask and StoreCursorTask.
 */
package l0;

public interface f_2 {
    Object apply(Object input);
}
