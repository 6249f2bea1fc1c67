/*
 * Stand-in for BouncyCastle's ASN.1 object identifier, as the X.500 name roles of the merged
 * AppHelpers and ProcessParser use it (an attribute type). No registry serves it under this name.
 */
package app.asn1;

public class Asn1ObjectIdentifier {
    /** The identifier in dotted form, e.g. "2.5.4.3". */
    public final String id;

    public Asn1ObjectIdentifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean sameAs(Asn1ObjectIdentifier other) {
        return id.equals(other.id);
    }
}
