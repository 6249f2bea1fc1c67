/*
 * Stand-in for the key whose operation the key-operation role of the merged app.crypto.DebloatAction
 * holds. No registry serves it under this name; nothing is called on it.
 */
package app.keys;

public interface KeyHolder {
}
