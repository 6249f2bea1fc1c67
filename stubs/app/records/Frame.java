/*
 * Stand-in for BouncyCastle's decoded TLS record (the plaintext inside a record buffer), as the
 * merged DeviceStore builds it. No registry serves it under this name.
 */
package records;

public final class Frame {
    /** The plaintext is data[offset, offset + length). */
    public final int offset;
    public final int length;
    /** The inner content type that the record carried. */
    public final short contentType;
    public final byte[] data;

    public Frame(int offset, int length, short contentType, byte[] data) {
        this.offset = offset;
        this.length = length;
        this.contentType = contentType;
        this.data = data;
    }
}
