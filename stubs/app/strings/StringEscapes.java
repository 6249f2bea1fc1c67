/*
 * Stand-in for BouncyCastle's string helpers, as the X.500 name role of the merged ProcessParser calls
 * them. No registry serves them under this name; BouncyCastle's Strings does the work.
 */
package strings;

import org.bouncycastle.util.Strings;

public final class StringEscapes {
    /** One character per byte (ISO-8859-1), as for ASCII hex digits. */
    public static String fromByteArray(byte[] bytes) {
        return Strings.fromByteArray(bytes);
    }

    /**
     * The value folded to lower case, so names compare case-insensitively. Escapes are kept:
     * ProcessParser.normalizeName deals with escaped spaces itself.
     */
    public static String unescape(String value) {
        return Strings.toLowerCase(value);
    }
}
