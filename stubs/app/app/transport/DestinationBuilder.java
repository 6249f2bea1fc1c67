/*
 * Stand-in for Google datatransport's builder of destinations (app.transport.DestinationBuilder),
 * which no registry serves under this name. Own code from its caller, ThrowHelper.apply.
 */
package app.transport;

import app.destination.Destination;

public abstract class DestinationBuilder {
    public b0.c_2 priority;
    /** Extras, or null. */
    public byte[] extras;

    public abstract void setBackendName(String backendName);

    public abstract Destination build();
}
