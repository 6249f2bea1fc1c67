/*
 * Stand-in for Google datatransport's encoding failure (app.codec.EncodeException), which no
 * registry serves under this name. TaskHandler.postRequest only catches it beside IOException.
 */
package app.codec;

public class EncodeException extends RuntimeException {
}
