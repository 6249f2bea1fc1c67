/*
 * Stand-in for BouncyCastle's X.500 name, as the name comparison of the merged AppHelpers reads it. No
 * registry serves it under this name.
 */
package app.x509;

public class DistinguishedName {
    /** The RDNs in their encoded order. */
    public Rdn[] rdns;
}
