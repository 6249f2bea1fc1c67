/*
 * Stand-in for an ASN.1 value that the merged AppHelpers builds from DER bytes. No registry serves it
 * under this name.
 */
package app.asn1;

public class Asn1Bytes extends Asn1Object {
    public Asn1Bytes(byte[] data) {
        this.data = data;
    }
}
