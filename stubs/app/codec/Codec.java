/*
 * Stand-in for the BigInteger helper that DigestUtil's SRP-6 hashing calls. No registry serves it
 * under this name; BouncyCastle does the work.
 */
package codec;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public final class Codec {
    /** The magnitude of value as big-endian bytes, without a sign byte. */
    public static byte[] toUnsignedBytes(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(value);
    }
}
