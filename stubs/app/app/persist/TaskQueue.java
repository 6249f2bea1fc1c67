/*
 * Stand-in for a bundled TLS library's task queue (app.persist.TaskQueue), which no registry
 * serves. Own code from its one caller, app.DispatchTask's role 11, which nothing in the app
 * starts: it keeps the tasks handed to it, in order.
 */
package app.persist;

import java.util.ArrayDeque;

public final class TaskQueue {
    public final ArrayDeque<Object> tasks = new ArrayDeque<>();

    public void enqueue(Object task) {
        tasks.add(task);
    }
}
