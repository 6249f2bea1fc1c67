/*
 * Stand-in for Google datatransport's reasons for a dropped event (h0.c_2), which no registry
 * serves under this name. Own code from its callers, EventDbTask and StoreCursorTask; the order
 * follows the codes 0 to 6 that StoreCursorTask reads back from log_event_dropped.
 */
package h0;

public enum c_2 {
    REASON_UNKNOWN,
    MESSAGE_TOO_OLD,
    CACHE_FULL,
    PAYLOAD_TOO_BIG,
    MAX_RETRIES_REACHED,
    INVALID_PAYLOD,
    SERVER_ERROR
}
