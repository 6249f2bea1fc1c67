/*
 * Stand-in for the ASN.1 encoding check that AppHelpers.parseEncodedValue calls. No registry serves
 * it under this name.
 */
package app.util;

public final class Asn1Utils {
    /** Whether the value in data uses the indefinite length form (length octet 0x80 after a one-byte tag). */
    public static boolean isIndefiniteLength(byte[] data) {
        return data.length > 1 && (data[1] & 0xff) == 0x80;
    }
}
