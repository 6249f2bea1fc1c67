/*
 * Stand-in for BouncyCastle's DER SET, as the X.500 name role of the merged ProcessParser fills it for
 * a single-valued RDN. No registry serves it under this name.
 */
package asn1;

public class Asn1Set {
    /** The elements in the order given, and in DER (sorted) order; set by the caller. */
    public AttributeValue[] elements;
    public AttributeValue[] sortedElements;
    /** Length of the encoding once computed; -1 until then. */
    public int cachedLength;
    /** The library's constructor variant; 0 makes an empty set that the caller fills. */
    public final int variant;

    public Asn1Set(int variant) {
        this.variant = variant;
    }
}
