/*
 * Stand-in for BouncyCastle's message digest, as DigestUtil's SRP-6 hashing calls it. No registry
 * serves it under this name.
 */
package digest;

public interface Digest {
    void update(byte[] in, int offset, int length);

    /** Size in bytes of the hash. */
    int digestSize();

    /** Writes the hash into out at offset, resets the digest, and returns the bytes written. */
    int doFinal(int offset, byte[] out);
}
