/*
 * Stand-in for the ML-DSA (Dilithium) number-theoretic-transform constants and reduction that the
 * polynomial role of the merged app.crypto.DebloatAction calls. No registry serves it under this
 * name; the values are computed here from FIPS 204.
 */
package app.pqc;

public final class NttMath {
    /** The modulus q = 2^23 - 2^13 + 1. */
    static final int Q = 8380417;
    /** q^-1 mod 2^32. */
    static final int QINV = 58728449;
    /** 512th root of unity mod q (FIPS 204). */
    static final long ZETA = 1753;

    /**
     * zetas[k] = ZETA^brv8(k) * 2^32 mod q (Montgomery form), as a value in (-q/2, q/2]; zetas[0]
     * is not used.
     */
    public static final int[] zetas = new int[256];

    static {
        for (int k = 1; k < 256; k++) {
            int exponent = Integer.reverse(k) >>> 24;
            long value = 1;
            for (int i = 0; i < exponent; i++) {
                value = value * ZETA % Q;
            }
            value = (value << 32) % Q;
            zetas[k] = (int) (value > Q / 2 ? value - Q : value);
        }
    }

    /** a * 2^-32 mod q, in (-q, q), for |a| < 2^31 * q. */
    public static int montgomeryReduce(long a) {
        int t = (int) a * QINV;
        return (int) ((a - (long) t * Q) >> 32);
    }
}
