/*
 * Stand-in for Google datatransport's destination of events (app.destination.Destination), which
 * no registry serves under this name. Own code from its callers, ThrowHelper.apply and
 * TaskHandler.flushPending. No job of this app runs through it, so create throws.
 */
package app.destination;

import app.transport.DestinationBuilder;

public class Destination {
    /** A new builder of destinations. */
    public static DestinationBuilder create() {
        throw new UnsupportedOperationException();
    }
}
