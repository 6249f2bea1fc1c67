/*
 * Stand-in for an ASN.1 value that the merged AppHelpers keeps as the DER bytes it was given. No
 * registry serves it under this name.
 */
package app.asn1;

public class Asn1Raw extends Asn1Object {
}
