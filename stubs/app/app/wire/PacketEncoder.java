/*
 * Stand-in for the bundled ADB client library's packet writer (app.wire.PacketEncoder), which no
 * registry serves. Own code from the ADB wire protocol: the 24-byte little-endian header, then the
 * data.
 */
package app.wire;

public final class PacketEncoder {
    /**
     * One packet as bytes. The checksum is always filled in: a peer that negotiated a version
     * below 0x01000001 checks it, a newer one ignores it.
     */
    public static byte[] encode(int command, int arg0, int arg1, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] packet = new byte[24 + length];
        putInt(packet, 0, command);
        putInt(packet, 4, arg0);
        putInt(packet, 8, arg1);
        putInt(packet, 12, length);
        putInt(packet, 16, data == null ? 0 : checksum(data));
        putInt(packet, 20, ~command);
        if (length > 0) System.arraycopy(data, 0, packet, 24, length);
        return packet;
    }

    /** The sum of the data bytes taken as unsigned, as old adbd versions check it. */
    static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) sum += b & 0xFF;
        return sum;
    }

    static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
        b[offset + 2] = (byte) (value >>> 16);
        b[offset + 3] = (byte) (value >>> 24);
    }
}
