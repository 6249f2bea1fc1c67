/*
 * Stand-in for Google datatransport's destination of events (transport.Destination), which no
 * registry serves under this name. Own code from its callers, DispatchTask (type 0),
 * BackgroundTask and ReplyHandler.
 */
package transport;

public class Destination {
    public String backendName;
}
