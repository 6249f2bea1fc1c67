/*
 * Stand-in for Google datatransport's event priorities (b0.c_2), which no registry serves under
 * this name. Callers only walk values() and compare, and none names a priority, so it lists none.
 */
package b0;

public enum c_2 {
}
