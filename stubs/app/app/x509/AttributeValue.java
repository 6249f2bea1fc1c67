/*
 * Stand-in for BouncyCastle's X.500 attribute type and value, as the name comparison of the merged
 * AppHelpers reads it. No registry serves it under this name.
 */
package app.x509;

import app.asn1.Asn1ObjectIdentifier;

public class AttributeValue {
    public Asn1ObjectIdentifier type;
    /** The value, compared in ProcessParser.normalizeName's canonical form. */
    public asn1.AttributeValue value;
}
