/*
 * Stand-in for BouncyCastle's X.500 name style, as the X.500 name role of the merged ProcessParser
 * asks it for attribute types. No registry serves it under this name.
 */
package textutil;

import app.asn1.Asn1ObjectIdentifier;

public abstract class SchemaRegistry {
    /** The attribute type for a name such as "CN" or a dotted identifier. */
    public abstract Asn1ObjectIdentifier lookupAttributeType(String name);
}
