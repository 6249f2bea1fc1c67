/*
 * Stand-in for Google datatransport's backend request body (app.parse.RequestBody), which no
 * registry serves under this name. TaskHandler.postRequest only hands it to the encoder.
 */
package app.parse;

public class RequestBody {
}
