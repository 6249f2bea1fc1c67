/*
 * Stand-in for BouncyCastle's X.500 relative distinguished name, as the X.500 name role of the merged
 * ProcessParser builds it. No registry serves it under this name.
 */
package dn;

import asn1.Asn1Set;

public class RdnEntry {
    /** The RDN's attribute type and value pairs; set by the caller. */
    public Asn1Set values;
}
