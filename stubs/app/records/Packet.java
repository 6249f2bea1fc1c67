/*
 * Stand-in for BouncyCastle's encoded TLS record, as the merged DeviceStore builds it. No registry
 * serves it under this name.
 */
package records;

public final class Packet {
    /** The whole record, header included, is data[0, length). */
    public final byte[] data;
    public final int length;
    /** The outer record type written in the header (23 for protected records). */
    public final short recordType;

    public Packet(byte[] data, int length, short recordType) {
        this.data = data;
        this.length = length;
        this.recordType = recordType;
    }
}
