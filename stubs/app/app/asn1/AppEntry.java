/*
 * Stand-in for the ASN.1 value whose encoding AppHelpers.parseEncodedValue reads again as a more
 * specific type. No registry serves it under this name.
 */
package app.asn1;

public class AppEntry extends Asn1Object {
}
