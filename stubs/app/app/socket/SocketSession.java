/*
 * Stand-in for a bundled TLS library's session type (app.socket.SocketSession), which no registry
 * serves. Own code from its one caller, app.DispatchTask's role 11 (a session handing a RelayTask
 * to its own task queue), which nothing in the app starts: only the member that role reads.
 */
package app.socket;

public final class SocketSession {
    /** The session's task queue (an app.persist.TaskQueue). */
    public Object executor;
}
