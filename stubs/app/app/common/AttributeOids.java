/*
 * Stand-in for the attribute types by which AppHelpers.toAsn1Value chooses a value's encoding. No
 * registry serves it under this name. The merged code names them by value syntax only, so these are
 * placeholders under those names: no attribute type in a real name has these ids, and every real one
 * takes toAsn1Value's last branch.
 */
package app.common;

import app.asn1.Asn1ObjectIdentifier;

public final class AttributeOids {
    /** Values kept as the hex-encoded DER bytes they are given. */
    public static final Asn1ObjectIdentifier RAW_FIRST = new Asn1ObjectIdentifier("raw-first");
    public static final Asn1ObjectIdentifier RAW_SECOND = new Asn1ObjectIdentifier("raw-second");
    /** Values encoded as an IA5String. */
    public static final Asn1ObjectIdentifier IA5_STRING = new Asn1ObjectIdentifier("ia5-string");
    /** String syntaxes whose values become text. */
    public static final Asn1ObjectIdentifier PRINTABLE_STRING = new Asn1ObjectIdentifier("printable-string");
    public static final Asn1ObjectIdentifier UTF8_STRING = new Asn1ObjectIdentifier("utf8-string");
    public static final Asn1ObjectIdentifier T61_STRING = new Asn1ObjectIdentifier("t61-string");
    public static final Asn1ObjectIdentifier UNIVERSAL_STRING = new Asn1ObjectIdentifier("universal-string");
    public static final Asn1ObjectIdentifier BMP_STRING = new Asn1ObjectIdentifier("bmp-string");
}
