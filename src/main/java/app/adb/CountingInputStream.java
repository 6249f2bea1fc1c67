/*
 * Wraps a socket's input stream so that every byte received passes both to the owning connection's
 * reader and to the server-side parser in its AuthState. It works as a pair with
 * CountingOutputStream, which feeds the client parser under the same AuthState lock.
 */
package app.adb;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends FilterInputStream {
    public final TlsSocketConnection owner;

    public CountingInputStream(final TlsSocketConnection owner, final InputStream inputStream) {
        super(inputStream);
        this.owner = owner;
    }

    @Override
    public final int read() throws IOException {
        // Every byte read is fed to owner.reader and to peer.serverParser. The parser update is locked
        // on peer, the same lock the output side uses.
        final int read = this.in.read();
        // A negative result means end of stream, so nothing is fed.
        if (read >= 0) {
            final byte[] array = {(byte) read};
            this.owner.reader.feed(array, 0, 1);
            final AuthState peer = this.owner.authState;
            synchronized (peer) {
                peer.serverParser.update(array, 0, 1);
            }
        }
        return read;
    }

    @Override
    public final int read(final byte[] array, final int n, final int n2) throws IOException {
        final int read = this.in.read(array, n, n2);
        // Only the count actually read, starting at offset n, is fed, not the requested length n2;
        // a result of 0 or -1 feeds nothing.
        if (read > 0) {
            this.owner.reader.feed(array, n, read);
            final AuthState peer = this.owner.authState;
            synchronized (peer) {
                peer.serverParser.update(array, n, read);
            }
        }
        return read;
    }
}
