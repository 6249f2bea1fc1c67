/*
 * Stand-in for Google datatransport's upload step run under the store's lock
 * (reply.ReplyCallback), which no registry serves under this name. Own code from its implementer,
 * ReplyHandler.
 */
package reply;

public interface ReplyCallback {
    Object retry();
}
