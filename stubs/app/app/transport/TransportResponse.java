/*
 * Stand-in for Google datatransport's backend response (app.transport.TransportResponse), which no
 * registry serves under this name. TaskHandler.postRequest only builds it; nothing in this app reads
 * it back, so the values are not kept.
 */
package app.transport;

import java.net.URL;

public class TransportResponse {
    /** code: the HTTP status; redirect: the Location of a 301/302/307, else null. */
    public TransportResponse(int code, URL redirect, long nextRequestWaitMillis) {
    }
}
