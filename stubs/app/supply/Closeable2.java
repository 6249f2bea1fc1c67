/*
 * Stand-in for the provider interface of the datatransport library's generated factories, which the
 * merged DeviceStore implements in its provider role. No registry serves it under this name.
 */
package supply;

public interface Closeable2 {
    Object get();
}
