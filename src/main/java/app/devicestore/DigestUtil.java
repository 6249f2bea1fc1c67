/*
 * Supplies a zero constant that DeviceStore.computeSecret uses to reject a peer value. It also
 * hashes two integers, each left-padded with zeros to the modulus's byte length, and returns the
 * digest as a non-negative BigInteger.
 */
package app.devicestore;

import codec.Codec;

import digest.Digest;

import java.io.IOException;
import java.math.BigInteger;

public abstract class DigestUtil {

    public static final BigInteger ZERO = BigInteger.valueOf(0L);

    static {
        BigInteger.valueOf(1L);
    }

    /** Hashes both values, each left-padded to the byte length of the modulus. */
    public static BigInteger hashValues(Digest digest, BigInteger modulus,
                                        BigInteger first, BigInteger second) throws IOException {
        // Rounds bits up to whole bytes; for example, a 2047-bit modulus gives 256. Shorter values
        // get leading zeros, so each hash input has a fixed width.
        int paddedLength = (modulus.bitLength() + 7) / 8;
        byte[] firstBytes = Codec.toUnsignedBytes(first);
        if (firstBytes.length < paddedLength) {
            byte[] padded = new byte[paddedLength];
            System.arraycopy(firstBytes, 0, padded,
                    paddedLength - firstBytes.length, firstBytes.length);
            firstBytes = padded;
        }
        byte[] secondBytes = Codec.toUnsignedBytes(second);
        if (secondBytes.length < paddedLength) {
            byte[] padded = new byte[paddedLength];
            System.arraycopy(secondBytes, 0, padded,
                    paddedLength - secondBytes.length, secondBytes.length);
            secondBytes = padded;
        }
        digest.update(firstBytes, 0, firstBytes.length);
        digest.update(secondBytes, 0, secondBytes.length);
        byte[] result = new byte[digest.digestSize()];
        digest.doFinal(0, result);
        // Sign 1 reads the digest bytes as an unsigned magnitude, so the result is never negative.
        return new BigInteger(1, result);
    }
}
