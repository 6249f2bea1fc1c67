/*
 * Stand-in for androidx lifecycle's Observer, as the saved-state role of the merged DeviceStore
 * notifies it. No registry serves it under this name.
 */
package observe;

public interface Observer {
    void onChanged(Object value);
}
