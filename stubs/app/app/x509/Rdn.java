/*
 * Stand-in for BouncyCastle's X.500 relative distinguished name, as the name comparison of the merged
 * AppHelpers reads it. No registry serves it under this name.
 */
package app.x509;

import app.asn1.Asn1Object;

public class Rdn {
    /** The RDN's encoding; its data length is compared before the attributes. */
    public Asn1Object sequence;
    /** The attributes in their encoded order; set by the caller. */
    public AttributeValue[] attributes;

    public AttributeValue[] getAttributes() {
        return attributes.clone();
    }

    /** The first attribute, or null for an empty RDN. */
    public AttributeValue getFirst() {
        return attributes.length == 0 ? null : attributes[0];
    }
}
