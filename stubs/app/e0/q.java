/*
 * Stand-in for the Google datatransport class (e0.q) whose name names the scheduler's logger,
 * DispatchContext.LOG. No registry serves it under this name; only its class name is used.
 */
package e0;

public class q {
}
