/*
 * Queued output for ShellLog: a copy of raw bytes, or an accumulated cursor offset.
 */
package app.adb;

public final class OutputChunk {
    public byte[] bytes;
    public boolean prompt;
    /**
     * These offsets are used only while bytes is null; poll drains them in steps of at most 127
     * per axis.
     */
    public long pendingX;
    public long pendingY;
}
