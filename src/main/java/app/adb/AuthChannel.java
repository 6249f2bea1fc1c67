package app.adb;

/**
 * Follows the ADB packets of one direction of a connection, byte by byte as they pass, and marks
 * the handshake steps in its AuthState. Called with the AuthState's monitor held.
 */
public final class AuthChannel {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, STLS = 0x534c5453;

    public final AuthState state;
    /** true: the bytes come from the TV; false: the app sends them. */
    public final boolean fromDevice;
    public final byte[] header = new byte[24];
    public int headerPos;
    /** Data bytes of the current packet still to pass before the next header. */
    public long remaining;

    public AuthChannel(AuthState state, boolean fromDevice) {
        this.state = state;
        this.fromDevice = fromDevice;
    }

    public final void update(byte[] bytes, int offset, int length) {
        int end = offset + length;
        for (int i = offset; i < end; ) {
            if (remaining > 0) {
                int skip = (int) Math.min(remaining, end - i);
                remaining -= skip;
                i += skip;
                continue;
            }
            header[headerPos++] = bytes[i++];
            if (headerPos == 24) {
                headerPos = 0;
                remaining = Integer.toUnsignedLong(intAt(12));
                onPacket(intAt(0), intAt(4));
            }
        }
    }

    final int intAt(int offset) {
        return (header[offset] & 0xFF) | (header[offset + 1] & 0xFF) << 8
                | (header[offset + 2] & 0xFF) << 16 | (header[offset + 3] & 0xFF) << 24;
    }

    final void onPacket(int command, int arg0) {
        long now = System.nanoTime() / 1000000L;
        if (command == STLS) {
            state.tlsEnabled = true;
        } else if (command == CNXN) {
            if (fromDevice) {
                state.connected = true;
            } else {
                state.ready = true;
                state.connectTime = now;
            }
        } else if (command == AUTH) {
            // AUTH types: 1 token (from the TV), 2 signature, 3 public key (from the app).
            if (fromDevice) {
                if (arg0 == 1) state.tokenSent = true;
            } else if (arg0 == 2) {
                state.signatureSent = true;
                state.signatureTime = now;
            } else if (arg0 == 3 && !state.publicKeySent) {
                state.publicKeySent = true;
                state.listener.run();
            }
        }
    }
}
