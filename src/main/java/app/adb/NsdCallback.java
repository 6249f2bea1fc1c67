/*
 * Runs NSD discovery events stamped with a generation: kind 0 handles a lost service and other
 * kinds a found one. Both drop the event if the manager has stopped or its generation has moved
 * on. The key joins the service name and type; a lost key is added to lostNames and its device is
 * removed from the activity's list, while a found key leaves lostNames and is queued for
 * resolution the first time it is seen.
 */
package app.adb;

import android.net.nsd.NsdServiceInfo;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;

public final class NsdCallback implements Runnable {
    public final int kind;
    public NsdServiceInfo serviceInfo;
    public int generation;
    public NsdDiscoveryListener target;

    public NsdCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                NsdDiscoveryListener callback = target;
                int snapshot = generation;
                NsdServiceInfo next = serviceInfo;
                NsdDiscoveryManager entry = callback.owner;
                // A mismatched generation means the event came from an earlier discovery run.
                if (snapshot != entry.generation || !entry.running) {
                    return;
                }
                String name = next.getServiceName();
                String type = next.getServiceType();
                StringBuilder label = new StringBuilder();
                // The name is followed directly by the type, so name "Den" with type "_x._tcp."
                // gives "Den_x._tcp.".
                entry.lostNames.add(label.append(name).append(type).toString());
                MainActivity mainActivity = entry.activity;
                ArrayList list = mainActivity.discoveredDevices;
                PairFilterPredicate predicate = new PairFilterPredicate(6);
                predicate.first = name;
                predicate.second = type;
                // Entries that PairFilterPredicate(6) matches for this name and type are removed
                // from discoveredDevices.
                list.removeIf(predicate);
                // The list is redrawn only on the discovery page while no job runs.
                if (mainActivity.currentPage.equals("discovery")
                    && !mainActivity.jobRunning) {
                    mainActivity.renderDiscoveredDevices();
                }
            }
            default -> {
                NsdDiscoveryListener callback = target;
                int generation1 = generation;
                NsdServiceInfo service = serviceInfo;
                NsdDiscoveryManager manager = callback.owner;
                if (!manager.running || generation1 != manager.generation) {
                    return;
                }
                StringBuilder serviceKey = new StringBuilder();
                String key = serviceKey.append(service.getServiceName())
                        .append(service.getServiceType()).toString();
                // A found event cancels an earlier lost mark for the same key.
                manager.lostNames.remove(key);
                // add returns false for a key already in resolvedNames, so a repeated find is not
                // queued or resolved again.
                if (manager.resolvedNames.add(key)) {
                    manager.pending.add(service);
                    manager.resolveNext();
                }
            }
        }
    }
}
