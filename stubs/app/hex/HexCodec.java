/*
 * Stand-in for BouncyCastle's hex encoder, as the X.500 name role of the merged ProcessParser calls
 * it. No registry serves it under this name; BouncyCastle's Hex does the work.
 */
package hex;

import org.bouncycastle.util.encoders.Hex;

public class HexCodec {
    public static final HexCodec INSTANCE = new HexCodec();

    /** The first length bytes of data as lower-case hex characters (ASCII bytes). */
    public static byte[] encode(int length, byte[] data) {
        return Hex.encode(data, 0, length);
    }

    /** The bytes of the length hex characters of text from offset; other characters throw. */
    public byte[] decode(int offset, int length, String text) {
        return Hex.decodeStrict(text, offset, length);
    }
}
