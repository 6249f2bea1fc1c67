/*
 * Stand-in for BouncyCastle's multi-word arithmetic, as the Karatsuba steps of the merged
 * ProcessParser call it. No registry serves it under this name; BouncyCastle's Nat does the work.
 * Words are 32-bit, least significant first; each method returns the carry (or borrow) out.
 */
package bignum;

import org.bouncycastle.math.raw.Nat;

public final class PackageUtils {
    /** Adds word at z[offset] and carries it through z[0, length). */
    public static int reduce(int length, int word, int offset, int[] z) {
        return Nat.addWordAt(length, word, z, offset);
    }

    /** z[offset, offset + length) += x[0, length). */
    public static int multiplyAdd(int length, int offset, int[] x, int[] z) {
        return Nat.addTo(length, x, 0, z, offset);
    }

    /** z[offset, offset + length) -= x[0, length); returns 0 or -1. */
    public static int multiplySubtract(int length, int offset, int[] x, int[] z) {
        return Nat.subFrom(length, x, 0, z, offset);
    }
}
