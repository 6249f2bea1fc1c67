/*
 * Stand-in for the bundled library's checked error (app.codec.CheckedError) that
 * ThrowHelper.throwCheckedWith builds; no registry serves it under this name. Own code from that
 * one caller.
 */
package app.codec;

public class CheckedError extends Exception {
    public CheckedError(String message) {
        super(message);
    }
}
