/*
 * Stand-in for BouncyCastle's unchecked decoding error, as the X.500 name role of the merged
 * ProcessParser throws it for a bad hex value. No registry serves it under this name.
 */
package asn1;

public class AttributeParseException extends IllegalArgumentException {
    /** What failed to decode; 1 is a hex value. */
    public final int kind;

    public AttributeParseException(int kind, Exception cause, String message) {
        super(message, cause);
        this.kind = kind;
    }
}
