/*
 * Stand-in for the marker interface that the merged app.crypto.DebloatAction implements. No registry
 * serves it under this name; it has no members.
 */
package app.items;

public interface Marker {
}
