/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): one ADB stream,
 * opened by the client's OPEN. Data that the client WRTEs comes out of in; what a service writes
 * to out goes to the client as WRTE packets of at most the agreed size, each waiting for the
 * client's OKAY before the next (ADB's flow control). close() sends CLSE once.
 */
package tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class AdbStream {
    /** Marks the end of the client's data in the queue. */
    private static final byte[] END = new byte[0];

    public final AdbSession session;
    public final int localId;
    public final int remoteId;
    public final String service;
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    /** One permit: a WRTE may go out. Taken by each WRTE, given back by the client's OKAY. */
    private final Semaphore writable = new Semaphore(1);
    public volatile boolean closed;

    public AdbStream(AdbSession session, int localId, int remoteId, String service) {
        this.session = session;
        this.localId = localId;
        this.remoteId = remoteId;
        this.service = service;
    }

    /** Data from a client WRTE. */
    void received(byte[] data) {
        if (data.length > 0) incoming.add(data);
    }

    /** The client's OKAY for our last WRTE. */
    void acknowledged() {
        writable.release();
    }

    /** The client closed the stream, or the connection ended: readers see the end, writers fail. */
    void remoteClosed() {
        closed = true;
        incoming.add(END);
        writable.release();
    }

    public final InputStream in = new InputStream() {
        private byte[] current = END;
        private int pos;
        private boolean ended;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            while (pos >= current.length) {
                if (ended) return -1;
                try {
                    current = incoming.take();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
                pos = 0;
                if (current == END) { ended = true; return -1; }
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }
    };

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                int n = Math.min(len, session.maxData);
                // Once closed, fail at once: a PrintStream goes on writing after an error.
                if (closed) throw new IOException("stream closed by client");
                try {
                    // A client that never answers OKAY would stall us forever; a minute is plenty.
                    if (!writable.tryAcquire(60, TimeUnit.SECONDS)) throw new IOException("no OKAY from client");
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
                if (closed) throw new IOException("stream closed by client");
                byte[] chunk = new byte[n];
                System.arraycopy(b, off, chunk, 0, n);
                session.send(new AdbPacket(AdbPacket.WRTE, localId, remoteId, chunk));
                off += n;
                len -= n;
            }
        }
    };

    /** Our side is done: CLSE to the client, once, and the stream leaves the session. */
    public void close() {
        boolean wasClosed;
        synchronized (this) {
            wasClosed = closed;
            closed = true;
        }
        try {
            // Lets the last WRTE be acknowledged first (the stream must still be known to take that
            // OKAY), so that the client has all data before CLSE.
            if (!wasClosed) writable.tryAcquire(5, TimeUnit.SECONDS);
            session.forget(this);
            if (!wasClosed) session.send(new AdbPacket(AdbPacket.CLSE, localId, remoteId, null));
        } catch (Exception ignored) {
        }
    }
}
