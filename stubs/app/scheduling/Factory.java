/*
 * Stand-in for Google datatransport's lock for upload steps (scheduling.Factory), which no registry
 * serves under this name. Own code from its caller, BackgroundTask (default).
 */
package scheduling;

public interface Factory {
    /** Runs task (ReadyListener, ReplyHandler) under the lock and returns its result. */
    Object submit(Object task);
}
