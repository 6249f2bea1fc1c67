/*
 * Stand-in for Google datatransport's backend that prepares events for sending
 * (delivery.DeliveryBackend), which no registry serves under this name. Own code from its caller,
 * DispatchTask (type 0).
 */
package delivery;

import transport.EventRecord;

public interface DeliveryBackend {
    EventRecord prepare(EventRecord event);
}
