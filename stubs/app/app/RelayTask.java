/*
 * Stand-in for a bundled TLS library's queued task (app.RelayTask), which no registry serves. Own
 * code from its one caller, app.DispatchTask's role 11, which nothing in the app starts: only the
 * constructor and the field that role sets.
 */
package app;

public final class RelayTask {
    public final int kind;
    /** The session the task is for (an app.socket.SocketSession). */
    public Object target;

    public RelayTask(int kind) {
        this.kind = kind;
    }
}
