/*
 * Stand-in for the byte helper that the record-protection role of the merged DeviceStore calls to
 * make a record nonce. No registry serves it under this name; BouncyCastle does the work.
 */
package utils;

import org.bouncycastle.util.Bytes;

public final class PackageUtils {
    /** XORs the first length bytes of x into z. */
    public static void xorBlock(int length, byte[] x, byte[] z) {
        Bytes.xorTo(length, x, z);
    }
}
