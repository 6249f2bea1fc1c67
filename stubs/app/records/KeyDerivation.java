/*
 * Stand-in for BouncyCastle's TLS 1.3 key derivation, as DeviceStore.deriveKeys calls it. No registry
 * serves it under this name; BouncyCastle's HKDF does the work.
 */
package records;

import java.nio.charset.StandardCharsets;

import keys.Key;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

public final class KeyDerivation {
    /**
     * HKDF-Expand-Label of RFC 8446 section 7.1: length bytes from secret for label ("key", "iv")
     * and context. Only TLS 1.3 secrets come here, so version is not read; the hash is SHA-256, the
     * hash of the TLS 1.3 suites that ADB's TLS uses.
     */
    public static Key derive(int version, int length, Key secret, String label, byte[] context) {
        byte[] fullLabel = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        // HkdfLabel: uint16 length, then the label and the context, each after a one-byte length.
        byte[] info = new byte[2 + 1 + fullLabel.length + 1 + context.length];
        info[0] = (byte) (length >>> 8);
        info[1] = (byte) length;
        info[2] = (byte) fullLabel.length;
        System.arraycopy(fullLabel, 0, info, 3, fullLabel.length);
        info[3 + fullLabel.length] = (byte) context.length;
        System.arraycopy(context, 0, info, 4 + fullLabel.length, context.length);
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(HKDFParameters.skipExtractParameters(secret.value, info));
        Key derived = new Key();
        derived.value = new byte[length];
        hkdf.generateBytes(derived.value, 0, length);
        return derived;
    }
}
