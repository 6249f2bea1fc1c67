/*
 * Stand-in for the ASN.1 string type whose values the X.500 name role of the merged ProcessParser
 * writes as '#' and hex rather than as text. No registry serves it under this name; it has no
 * members.
 */
package asn1;

public interface RawValue extends StringValue {
}
