/*
 * Stand-in for Google datatransport's event (transport.EventRecord), which no registry serves under
 * this name. DispatchTask (type 0) only hands it on, so it has no members.
 */
package transport;

public class EventRecord {
}
