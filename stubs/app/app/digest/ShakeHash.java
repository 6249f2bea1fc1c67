/*
 * Stand-in for the SHAKE digest that the lattice role of the merged app.crypto.DebloatAction squeezes.
 * No registry serves it under this name; BouncyCastle's SHAKEDigest does the work.
 */
package app.digest;

import org.bouncycastle.crypto.digests.SHAKEDigest;

public class ShakeHash extends SHAKEDigest {
    /** bitLength is the security strength: 128 or 256. */
    public ShakeHash(int bitLength) {
        super(bitLength);
    }

    /** Squeezes length more bytes into out at offset; later calls continue the same stream. */
    public int output(byte[] out, int offset, int length) {
        return doOutput(out, offset, length);
    }
}
