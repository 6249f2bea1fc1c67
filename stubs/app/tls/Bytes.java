/*
 * Stand-in for the byte helpers of BouncyCastle's TLS code, as the record-protection role of the
 * merged DeviceStore calls them. No registry serves them under this name.
 */
package tls;

import org.bouncycastle.util.Pack;

public final class Bytes {
    public static final byte[] EMPTY = new byte[0];

    /** Writes value big-endian into the 8 bytes of out from offset. */
    public static void writeLongAt(int offset, long value, byte[] out) {
        Pack.longToBigEndian(value, out, offset);
    }

    /** Writes the record's protocol version, big-endian, into the 2 bytes of out from offset. */
    public static void writeRecordHeader(Record record, byte[] out, int offset) {
        out[offset] = (byte) (record.version >>> 8);
        out[offset + 1] = (byte) record.version;
    }

    /** Writes the low 24 bits of value big-endian into the 3 bytes of out from offset. */
    public static void writeUint24(byte[] out, int value, int offset) {
        out[offset] = (byte) (value >>> 16);
        out[offset + 1] = (byte) (value >>> 8);
        out[offset + 2] = (byte) value;
    }
}
