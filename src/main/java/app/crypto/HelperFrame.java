package app.crypto;

/**
 * One frame of the on-TV input helper's protocol ("TDI1", type, length, payload), as
 * ProcessParser.readAdbFrame reads it and AdbInputHelper checks it. Types seen by the app: 1
 * ready, 9 text acknowledged, 7 error (payload: UTF-8 message).
 */
public final class HelperFrame {
    /** The role the reader gives the object; readAdbFrame passes 4, a helper frame. */
    public final int kind;
    public int type;
    /** The frame's payload, a byte[]. */
    public Object payload;

    public HelperFrame(int kind) {
        this.kind = kind;
    }
}
