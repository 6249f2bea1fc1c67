/*
 * Stand-in for BouncyCastle's ASN.1 encodable, as the X.500 name role of the merged ProcessParser
 * reads attribute values. No registry serves it under this name.
 */
package asn1;

import app.asn1.Asn1Object;

public interface AttributeValue {
    /** The value as one ASN.1 primitive, whose encoding ProcessParser writes as hex. */
    Asn1Object toAsn1Primitive();
}
