/*
 * Stand-in for BouncyCastle's ASN.1 string interface, as the X.500 name role of the merged
 * ProcessParser reads it. No registry serves it under this name.
 */
package asn1;

public interface StringValue {
    String getString();
}
