/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): one ADB stream,
 * opened by the client's OPEN. Data that the client WRTEs comes out of in; what a service writes
 * to out goes to the client as WRTE packets of at most the agreed size, each waiting for the
 * client's OKAY before the next (ADB's flow control). close() sends CLSE once.
 */
package tv;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class AdbStream {
    public final AdbSession session;
    public final int localId;
    public final int remoteId;
    public final String service;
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
        in.add(data);
    }

    /** The client's OKAY for our last WRTE. */
    void acknowledged() {
        writable.release();
    }

    /** The client closed the stream, or the connection ended: readers see the end, writers fail. */
    void remoteClosed() {
        closed = true;
        in.end();
        writable.release();
    }

    /** What the client writes, in order; it ends when the client closes the stream. */
    public final Services.Pipe in = new Services.Pipe();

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
