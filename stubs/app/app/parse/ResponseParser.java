/*
 * Stand-in for Google datatransport's backend response (app.parse.ResponseParser), which no
 * registry serves under this name. Own code from its caller, TaskHandler.postRequest. No job of
 * this app runs through it, so parse throws.
 */
package app.parse;

import java.io.Reader;

public class ResponseParser {
    /** How long, in ms, the server asks the client to wait before its next request. */
    public long nextRequestWaitMillis;

    /** The response read from in. */
    public static ResponseParser parse(Reader in) {
        throw new UnsupportedOperationException();
    }
}
