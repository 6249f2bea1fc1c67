package app.adb;

/**
 * Where the ADB handshake of one connect attempt stands, read from the packets that pass the
 * socket in each direction (serverParser: from the TV, clientParser: to it). IdleSocketCloser
 * decides from it whether a stalled first attempt may be dropped and retried, AdbClient how a
 * failure is named. Fields are guarded by this object's monitor, which the counting streams hold
 * while they feed the parsers.
 */
public final class AuthState {
    public AuthChannel serverParser;
    public AuthChannel clientParser;
    /** Run once when the app's public key goes out: the TV now asks its user to allow it. */
    public Runnable listener;
    /** The one retry has been claimed by an idle closer. */
    public boolean retryReserved;
    /** We sent our CNXN (at connectTime). */
    public boolean ready;
    /** The TV sent an AUTH token. */
    public boolean tokenSent;
    /** We sent the token's signature (at signatureTime). */
    public boolean signatureSent;
    /** We sent our public key: the TV shows its allow prompt. */
    public boolean publicKeySent;
    /** STLS passed: the connection goes on under TLS. */
    public boolean tlsEnabled;
    /** The TV sent its CNXN: the connection is authorized. */
    public boolean connected;
    /** Monotonic milliseconds (System.nanoTime() / 1000000), the base IdleSocketCloser compares with. */
    public long connectTime;
    public long signatureTime;

    /** The handshake steps seen so far, for AUTH_TIMEOUT and AUTH_CLOSED messages. */
    public final synchronized String describe() {
        return "cnxn=" + ready + " token=" + tokenSent + " signature=" + signatureSent + " public_key=" + publicKeySent
                + " tls=" + tlsEnabled + " connected=" + connected;
    }
}
