package app.adb;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Client side of the device's "sync:" service. Every request and reply starts with a 4-byte ASCII
 * id and a little-endian 32-bit length or value.
 */
public final class Reader implements Closeable {
    /** Told the number of bytes moved so far after every DATA chunk. */
    public TransferProgressListener listener;
    /** The opened "sync:" stream; closing the reader closes it. */
    public Closeable stream;
    public InputStream input;
    public OutputStream output;

    /** The little-endian int at offset; every length and field of the protocol has this order. */
    public static int intAt(int offset, byte[] data) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /** Sends a request: the id, the byte length of the UTF-8 path, then the path. */
    public void sendRequest(String id, String path) throws IOException {
        byte[] name = path.getBytes(StandardCharsets.UTF_8);
        byte[] request = new byte[8 + name.length];
        putHeader(request, id, name.length);
        System.arraycopy(name, 0, request, 8, name.length);
        output.write(request, 0, request.length);
        output.flush();
    }

    /** Reads exactly count bytes; a stream that ends sooner is a protocol error. */
    public byte[] readBytes(int count) throws IOException {
        byte[] data = input.readNBytes(count);
        if (data.length != count) throw new EOFException("SYNC_PROTOCOL");
        return data;
    }

    /** Reads the message of a FAIL reply, whose length was already read, and returns it for the caller to throw. */
    public IOException failure(int length) throws IOException {
        return new IOException("REMOTE_FAIL: " + new String(readBytes(length), StandardCharsets.UTF_8));
    }

    /**
     * STAT: the reply holds mode, size and modification time. A missing path answers all zeros,
     * so count (the mode) is 0 for it.
     */
    public FileEntry query(String path) throws IOException {
        sendRequest("STAT", path);
        byte[] reply = readBytes(16);
        if (!new String(reply, 0, 4, StandardCharsets.US_ASCII).equals("STAT")) throw new IOException("SYNC_PROTOCOL");
        int mode = intAt(4, reply);
        // 61440 (0170000) masks the file type; 16384 (0040000) is a directory.
        return new FileEntry(path, (mode & 61440) == 16384,
                Integer.toUnsignedLong(intAt(8, reply)), mode, Integer.toUnsignedLong(intAt(12, reply)));
    }

    /**
     * SEND: writes in to the remote path in DATA chunks of at most 64 KiB, then DONE with the
     * modification time. Returns the bytes sent once the device has answered OKAY.
     */
    public long push(String remote, InputStream in) throws IOException {
        // 33188 is 0100644, a regular file that everyone may read, which is what adb push sends.
        sendRequest("SEND", remote + ",33188");
        // The chunk is read behind room for its 8-byte header, so each DATA goes out in one write.
        byte[] chunk = new byte[8 + 65536];
        long total = 0;
        int n;
        while ((n = in.read(chunk, 8, 65536)) != -1) {
            putHeader(chunk, "DATA", n);
            output.write(chunk, 0, 8 + n);
            total += n;
            listener.onElapsed(total);
        }
        byte[] done = new byte[8];
        // DONE carries the modification time in seconds since the epoch.
        putHeader(done, "DONE", (int) (System.currentTimeMillis() / 1000L));
        output.write(done, 0, 8);
        output.flush();
        byte[] reply = readBytes(8);
        String id = new String(reply, 0, 4, StandardCharsets.US_ASCII);
        if (id.equals("FAIL")) throw failure(intAt(4, reply));
        if (!id.equals("OKAY")) throw new IOException("SYNC_PROTOCOL");
        return total;
    }

    /** RECV: copies the remote file into out from DATA chunks until DONE. Returns the bytes received. */
    public long pull(String remote, OutputStream out) throws IOException {
        sendRequest("RECV", remote);
        long total = 0;
        while (true) {
            byte[] header = readBytes(8);
            String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
            int length = intAt(4, header);
            if (id.equals("DONE")) return total;
            if (id.equals("FAIL")) throw failure(length);
            // A DATA chunk is never longer than 64 KiB (65,536 bytes).
            if (!id.equals("DATA") || length < 0 || length > 65536) throw new IOException("SYNC_PROTOCOL");
            out.write(readBytes(length), 0, length);
            total += length;
            listener.onElapsed(total);
        }
    }

    /** Sends QUIT, which ends the sync session, then closes the stream. */
    @Override
    public void close() throws IOException {
        try {
            sendRequest("QUIT", "");
        } catch (IOException ignored) {
            // The stream is closed even when the session can no longer be ended politely.
        } finally {
            stream.close();
        }
    }

    /** Writes the 4-byte id and the little-endian value at the start of buffer. */
    private static void putHeader(byte[] buffer, String id, int value) {
        System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, buffer, 0, 4);
        buffer[4] = (byte) value;
        buffer[5] = (byte) (value >> 8);
        buffer[6] = (byte) (value >> 16);
        buffer[7] = (byte) (value >> 24);
    }
}
