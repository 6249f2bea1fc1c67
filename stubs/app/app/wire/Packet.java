/*
 * Stand-in for the bundled ADB client library's packet reader (app.wire.Packet), which no registry
 * serves. Own code from the ADB wire protocol and its one caller, the reader loop in
 * app.DispatchTask: a 24-byte little-endian header (command, arg0, arg1, data length, data
 * checksum, command ^ 0xffffffff) followed by the data.
 */
package app.wire;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class Packet {
    /** Largest data part accepted; adbd never sends more than 1 MiB in one packet. */
    public static final int MAX_DATA = 1024 * 1024;

    public int command;
    /** arg0: the sender's stream id, the AUTH type or the CNXN version. */
    public int arg;
    /** arg1: the receiver's stream id (ours) or the CNXN maximum data size. */
    public int id;
    /** The data part, or null when the packet has none. */
    public byte[] data;

    /**
     * Reads one packet. peerVersion and peerMaxData are what the peer's CNXN said (0 before it):
     * a peer older than 0x01000001 fills in the checksum, so it is checked then.
     */
    public static Packet parse(InputStream in, int peerVersion, int peerMaxData) throws IOException {
        byte[] header = readFully(in, 24);
        Packet packet = new Packet();
        packet.command = intAt(header, 0);
        packet.arg = intAt(header, 4);
        packet.id = intAt(header, 8);
        int length = intAt(header, 12);
        int checksum = intAt(header, 16);
        if (intAt(header, 20) != ~packet.command) throw new IOException("ADB_PROTOCOL: bad magic");
        if (length < 0 || length > MAX_DATA) throw new IOException("ADB_PROTOCOL: bad length " + length);
        if (length > 0) {
            packet.data = readFully(in, length);
            if (peerVersion != 0 && peerVersion < 0x01000001 && PacketEncoder.checksum(packet.data) != checksum) {
                throw new IOException("ADB_PROTOCOL: bad checksum");
            }
        }
        return packet;
    }

    static int intAt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] buffer = new byte[count];
        for (int done = 0; done < count; ) {
            int n = in.read(buffer, done, count - done);
            if (n < 0) throw new EOFException("ADB connection closed");
            done += n;
        }
        return buffer;
    }
}
