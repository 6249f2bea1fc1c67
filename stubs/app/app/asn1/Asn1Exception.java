/*
 * Stand-in for BouncyCastle's unchecked ASN.1 error, as the merged AppHelpers throws it. No registry
 * serves it under this name.
 */
package app.asn1;

public class Asn1Exception extends IllegalStateException {
    public Asn1Exception(String message) {
        super(message);
    }
}
