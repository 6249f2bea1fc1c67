/*
 * Stand-in for Google datatransport's app.net.Handler2, which no registry serves under this name.
 * TaskHandler uses it in two roles: as the backend's request (postRequest) and as the scheduler
 * of upload work (flushPending).
 */
package app.net;

import app.destination.Destination;

public abstract class Handler2 {
    /** The URL to post to. */
    public Object url;
    /** The API key, or null. */
    public Object apiKey;
    /** The request body (app.parse.RequestBody). */
    public Object body;

    /** Schedules an upload for destination; attempt counts from 1. */
    public abstract void dispatch(Destination destination, int attempt, boolean force);
}
