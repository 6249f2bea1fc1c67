/*
 * Stand-in for the bundled ADB client library's key helpers (app.wire.KeyUtil), which no registry
 * serves. Own code from the ADB authentication protocol: the PKCS#1 v1.5 padding that turns the
 * device's 20-byte AUTH token into an RSA signature input, and the public key in the form that adbd
 * keeps in adb_keys.
 */
package app.wire;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

public final class KeyUtil {
    /** Size in bytes of the RSA modulus that adb keys use (2048 bits). */
    static final int MODULUS_BYTES = 256;

    /**
     * What goes before the 20-byte token so that a raw RSA private-key operation (RSA/ECB/NoPadding)
     * gives the PKCS#1 v1.5 SHA-1 signature adbd verifies: 00 01, 0xFF up to the DigestInfo, 00, the
     * SHA-1 DigestInfo prefix. The token itself stands in the place of the SHA-1 digest.
     */
    public static final byte[] SIGNATURE_PADDING = signaturePadding();

    static byte[] signaturePadding() {
        byte[] digestInfo = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        byte[] padding = new byte[MODULUS_BYTES - 20];
        padding[1] = 0x01;
        int zero = padding.length - digestInfo.length - 1;
        for (int i = 2; i < zero; i++) padding[i] = (byte) 0xFF;
        System.arraycopy(digestInfo, 0, padding, zero + 1, digestInfo.length);
        return padding;
    }

    /**
     * The AUTH type-3 payload: base64 of the 524-byte RSAPublicKey struct that adbd reads (word
     * count, n0inv, modulus, R^2 mod n, exponent; little-endian 32-bit words, least significant
     * first), a space, the name the TV shows for the key, and a NUL.
     */
    public static byte[] sealNonce(RSAPublicKey key, String name) {
        BigInteger n = key.getModulus();
        if (n.bitLength() != MODULUS_BYTES * 8) throw new IllegalArgumentException("ADB keys are 2048-bit RSA");
        int words = MODULUS_BYTES / 4;
        byte[] struct = new byte[4 + 4 + MODULUS_BYTES + MODULUS_BYTES + 4];
        PacketEncoder.putInt(struct, 0, words);
        // n0inv = -1 / n mod 2^32, for Montgomery multiplication on the device side.
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        PacketEncoder.putInt(struct, 4, n.mod(r32).modInverse(r32).negate().mod(r32).intValue());
        putLittleEndian(struct, 8, n);
        // R^2 mod n with R = 2^2048.
        putLittleEndian(struct, 8 + MODULUS_BYTES, BigInteger.ONE.shiftLeft(MODULUS_BYTES * 16).mod(n));
        PacketEncoder.putInt(struct, 8 + 2 * MODULUS_BYTES, key.getPublicExponent().intValue());
        String text = Base64.getEncoder().encodeToString(struct) + " " + name + "\u0000";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** value as MODULUS_BYTES bytes, least significant byte first. */
    static void putLittleEndian(byte[] out, int offset, BigInteger value) {
        byte[] bigEndian = value.toByteArray();
        for (int i = 0; i < MODULUS_BYTES && i < bigEndian.length; i++) {
            out[offset + i] = bigEndian[bigEndian.length - 1 - i];
        }
    }
}
