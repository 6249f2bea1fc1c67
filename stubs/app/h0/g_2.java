/*
 * Stand-in for Google datatransport's metrics time window (h0.g_2), which no registry serves under
 * this name. StoreCursorTask (kind 13) only casts to it and hands it on, so it has no members.
 */
package h0;

public class g_2 {
}
