/*
 * Stand-in for BouncyCastle's point multiplier, which the merged app.crypto.DebloatAction sets on a
 * curve. No registry serves it under this name.
 */
package app.curve;

public interface Multiplier {
}
