/*
 * Receives service resolve callbacks and replays both outcomes on the scanner's handler, where
 * handleResolution applies them. A result whose generation no longer matches the scanner's is
 * dropped. Otherwise a resolved host and port become a DiscoveredService in the activity's
 * deduplicated list, while a failure shows a discovery error. Every result that passes the
 * generation check clears resolving and calls resolveNext.
 */
package app.adb;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import app.UiTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;

public final class NsdResolveListener implements NsdManager.ResolveListener {
    public String requestKey;
    public int generation;
    public NsdDiscoveryManager scanner;
    public NsdServiceInfo serviceInfo;

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Both callbacks only post work to the handler, so list and view changes happen on the
        // handler's thread rather than on the callback thread.
        Handler handler = scanner.handler;
        ScrollRunnable task = new ScrollRunnable(2);
        task.owner = this;
        task.value = errorCode;
        // The fence orders the task's field writes before it is posted to another thread.
        VarHandle.storeStoreFence();
        handler.post(task);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo resolvedService) {
        Handler handler = scanner.handler;
        UiTask task = new UiTask(15);
        task.target = this;
        task.arg = resolvedService;
        VarHandle.storeStoreFence();
        handler.post(task);
    }

    // Runs on the handler thread after a resolve attempt; resolvedService is null when resolving failed.
    public void handleResolution(NsdServiceInfo resolvedService, int errorCode) {
        NsdServiceInfo service = this.serviceInfo;
        String key = this.requestKey;
        int requestGeneration = this.generation;
        NsdDiscoveryManager manager = this.scanner;
        // A generation that differs from the one captured for this request makes the result
        // ignored. In that case resolving is not cleared and resolveNext is not called.
        if (requestGeneration != manager.generation) {
            return;
        }
        // The flag and name are cleared before the checks below, so they are reset even when the
        // result is discarded as stopped or lost.
        manager.resolving = false;
        manager.resolvedNames.remove(key);
        // Nothing is added or reported if discovery stopped or the service was reported lost while
        // it resolved.
        if (manager.running && !manager.lostNames.contains(key)) {
            MainActivity activity = manager.activity;
            // Only a result with a host and a positive port is used; anything else, including
            // null, is handled as a failure.
            if (resolvedService != null
                    && resolvedService.getHost() != null
                    && resolvedService.getPort() > 0) {
                DiscoveredService discovered = new DiscoveredService();
                discovered.serviceName = resolvedService.getServiceName();
                discovered.hostAddress = resolvedService.getHost().getHostAddress();
                discovered.port = resolvedService.getPort();
                discovered.serviceType = service.getServiceType();
                VarHandle.storeStoreFence();
                ArrayList devices = activity.discoveredDevices;
                devices.add(discovered);
                // The new entry is appended, the whole list deduplicated, and the same ArrayList
                // refilled in place, so activity.discoveredDevices keeps its list object.
                List unique = PackageActions.dedupeServices(devices);
                devices.clear();
                devices.addAll(unique);
                // The list is re-rendered only while the discovery page is showing and no job is
                // running.
                if (activity.currentPage.equals("discovery") && !activity.jobRunning) {
                    activity.renderDiscoveredDevices();
                }
            } else {
                service.getServiceName();
                activity.showDiscoveryError();
            }
        }
        manager.resolveNext();
    }
}
