/*
 * Stand-in for Google datatransport's failure to take the store's lock (sync.ConnectFailure), which
 * no registry serves under this name. BackgroundTask only catches it.
 */
package sync;

public class ConnectFailure extends RuntimeException {
}
