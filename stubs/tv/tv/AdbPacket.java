/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): one ADB packet
 * as it travels on the wire. A 24-byte little-endian header (command, arg0, arg1, data length,
 * data checksum, magic = command ^ 0xffffffff) is followed by the data.
 */
package tv;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class AdbPacket {
    public static final int CNXN = 0x4e584e43;
    public static final int AUTH = 0x48545541;
    public static final int STLS = 0x534c5453;
    public static final int OPEN = 0x4e45504f;
    public static final int OKAY = 0x59414b4f;
    public static final int WRTE = 0x45545257;
    public static final int CLSE = 0x45534c43;
    /** Protocol version that makes the data checksum optional (adb since Android 9). */
    public static final int VERSION_SKIP_CHECKSUM = 0x01000001;
    /** The version that STLS carries. */
    public static final int STLS_VERSION = 0x01000000;
    /** Largest data part that a peer of version 0x01000001 accepts when it says nothing smaller. */
    public static final int MAX_PAYLOAD = 1024 * 1024;

    public int command;
    public int arg0;
    public int arg1;
    public byte[] data;

    public AdbPacket(int command, int arg0, int arg1, byte[] data) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * Reads one packet. Exactly header and data are read, never more, so that the TLS handshake
     * that follows an STLS packet finds its first byte still unread on the socket.
     */
    public static AdbPacket read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] header = new byte[24];
        try {
            din.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), length = b.getInt();
        b.getInt();
        int magic = b.getInt();
        if (magic != ~command) throw new IOException("bad packet magic " + Integer.toHexString(magic));
        if (length < 0 || length > MAX_PAYLOAD) throw new IOException("bad packet length " + length);
        byte[] data = new byte[length];
        din.readFully(data);
        return new AdbPacket(command, arg0, arg1, data);
    }

    /**
     * Writes the packet. The checksum (the sum of the data bytes) is always filled in: peers from
     * VERSION_SKIP_CHECKSUM on ignore it, older ones check it, and a client may read our first
     * packets before it knows our version.
     */
    public void write(OutputStream out) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(b.array());
        out.flush();
    }

    public static String name(int command) {
        return new String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(command).array(),
                StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return name(command) + "(" + Integer.toHexString(arg0) + ", " + Integer.toHexString(arg1) + ", " + data.length + " bytes)";
    }
}
