/*
 * Stand-in for the bundled library's unchecked codec error (app.codec.CodecRuntimeException) that
 * ThrowHelper.throwWrapped builds; no registry serves it under this name. Own code from that one
 * caller, which passes code 0; nothing in this app reads the code back, so it is not kept.
 */
package app.codec;

public class CodecRuntimeException extends RuntimeException {
    public CodecRuntimeException(int code, Exception cause, String message) {
        super(message, cause);
    }
}
