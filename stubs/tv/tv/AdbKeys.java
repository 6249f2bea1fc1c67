/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the TV's list of
 * trusted adb keys, like /data/misc/adb/adb_keys. A key arrives in AUTH RSAPUBLICKEY as base64 of
 * the 524-byte RSA public key struct that adb uses (little-endian words: word count, n0inv, the
 * modulus, rr, the exponent), then " user@host" and a NUL. The file keeps one such line per key.
 */
package tv;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public final class AdbKeys {
    /** One trusted key: its modulus, exponent and the line as the client sent it. */
    public static final class Key {
        public BigInteger modulus;
        public BigInteger exponent;
        public String line;
    }

    /**
     * What a signature covers: PKCS#1 v1.5 block type 1 padding and the DER prefix of a SHA-1
     * DigestInfo, in front of the 20-byte token itself (adb signs the token as if it were a SHA-1
     * digest).
     */
    private static final byte[] SHA1_DIGEST_INFO =
            {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    public final File file;
    public final List<Key> keys = new ArrayList<>();

    public AdbKeys(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                Key key = parse(line);
                if (key != null) keys.add(key);
            }
        }
    }

    /** Parses "base64 comment"; null when the text is not an adb RSA public key. */
    public static Key parse(String line) {
        line = line.replace("\0", "").trim();
        if (line.isEmpty()) return null;
        String b64 = line.split("\\s+", 2)[0];
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        if (raw.length < 8) return null;
        int words = b.getInt();
        // words counts the 32-bit words of the modulus: 64 for the 2048-bit keys adb makes.
        if (words <= 0 || words > 512 || raw.length < 4 + 4 + words * 8 + 4) return null;
        b.getInt(); // n0inv, only needed by a device that verifies with Montgomery arithmetic
        byte[] n = new byte[words * 4];
        b.get(n);
        b.position(b.position() + words * 4); // rr, likewise
        int e = b.getInt();
        Key key = new Key();
        key.modulus = new BigInteger(1, reverse(n));
        key.exponent = BigInteger.valueOf(Integer.toUnsignedLong(e));
        key.line = line;
        return key;
    }

    private static byte[] reverse(byte[] littleEndian) {
        byte[] out = new byte[littleEndian.length];
        for (int i = 0; i < out.length; i++) out[i] = littleEndian[out.length - 1 - i];
        return out;
    }

    /** The key that signed token, or null: the raw RSA of the signature must give the padded token. */
    public synchronized Key verify(byte[] token, byte[] signature) {
        for (Key key : keys) {
            int size = (key.modulus.bitLength() + 7) / 8;
            BigInteger s = new BigInteger(1, signature);
            if (s.compareTo(key.modulus) >= 0) continue;
            byte[] m = s.modPow(key.exponent, key.modulus).toByteArray();
            byte[] block = new byte[size];
            // toByteArray drops leading zeros (and may add a sign byte), so it is aligned right.
            int copy = Math.min(m.length, size);
            System.arraycopy(m, m.length - copy, block, size - copy, copy);
            if (Arrays.equals(block, expectedBlock(size, token))) return key;
        }
        return null;
    }

    private static byte[] expectedBlock(int size, byte[] token) {
        byte[] block = new byte[size];
        Arrays.fill(block, (byte) 0xff);
        block[0] = 0;
        block[1] = 1;
        int tail = SHA1_DIGEST_INFO.length + token.length;
        block[size - tail - 1] = 0;
        System.arraycopy(SHA1_DIGEST_INFO, 0, block, size - tail, SHA1_DIGEST_INFO.length);
        System.arraycopy(token, 0, block, size - token.length, token.length);
        return block;
    }

    /** Whether publicKey (from a TLS client certificate) is one of the trusted adb keys. */
    public synchronized boolean trusts(PublicKey publicKey) {
        if (!(publicKey instanceof RSAPublicKey)) return false;
        RSAPublicKey rsa = (RSAPublicKey) publicKey;
        for (Key key : keys) {
            if (key.modulus.equals(rsa.getModulus()) && key.exponent.equals(rsa.getPublicExponent())) return true;
        }
        return false;
    }

    /** The user tapped "Allow" on the TV: the key is trusted from now on, in this run and later ones. */
    public synchronized void allow(Key key) throws IOException {
        for (Key known : keys) if (known.modulus.equals(key.modulus)) return;
        keys.add(key);
        StringBuilder out = new StringBuilder();
        for (Key k : keys) out.append(k.line).append('\n');
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
