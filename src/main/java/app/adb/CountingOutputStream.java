/*
 * Wraps a socket's output stream so that every byte written is first fed to the client-side parser
 * in the owner's AuthState and only then passed on. The parser update is locked on the same
 * AuthState that CountingInputStream locks for the server parser.
 */
package app.adb;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends FilterOutputStream {
    public final TlsSocketConnection owner;

    public CountingOutputStream(final TlsSocketConnection owner, final OutputStream outputStream) {
        super(outputStream);
        this.owner = owner;
    }

    @Override
    public final void write(final int n) throws IOException {
        final AuthState peer = this.owner.authState;
        final byte[] array = {(byte) n};
        // The parser sees the byte before the underlying write, so it is updated even if that
        // write then fails.
        synchronized (peer) {
            peer.clientParser.update(array, 0, 1);
        }
        this.out.write(n);
    }

    @Override
    public final void write(final byte[] array, final int n, final int n2) throws IOException {
        final AuthState peer = this.owner.authState;
        synchronized (peer) {
            // All n2 bytes from offset n are fed, because a write either sends them all or throws.
            peer.clientParser.update(array, n, n2);
        }
        this.out.write(array, n, n2);
    }
}
