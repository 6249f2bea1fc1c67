/*
 * Stand-in for Google datatransport's registry of backends (f0.d), which no registry serves under
 * this name. Own code from its caller, DispatchTask (type 0).
 */
package f0;

public interface d {
    /** The backend called name, or null when none is registered. */
    backend.TransportBackend get(String name);
}
