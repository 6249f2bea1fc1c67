/*
 * Stand-in for Google datatransport's backend (backend.TransportBackend), which no registry serves
 * under this name. DispatchTask (type 0) only looks one up and casts it to DeliveryBackend.
 */
package backend;

public interface TransportBackend {
}
