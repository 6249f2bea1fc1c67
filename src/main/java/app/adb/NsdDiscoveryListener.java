/*
 * Receives NsdManager discovery callbacks and re-posts each one to the owner's Handler. Found and
 * lost events carry the service info and the listener's sequence number, captured at callback
 * time, as their generation. Start and stop failures post a CallbackRunnable that names only this
 * listener. Started and stopped events are ignored.
 */
package app.adb;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.lang.invoke.VarHandle;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    /**
     * Copied into every posted found or lost callback as its generation.
     */
    public int sequence;
    public NsdDiscoveryManager owner;

    @Override
    public final void onServiceFound(final NsdServiceInfo nsdServiceInfo) {
        final Handler handler = this.owner.handler;
        final int sequence = this.sequence;
        // NsdCallback kind 1 is a found service and kind 0 a lost one.
        final NsdCallback runnable = new NsdCallback(1);
        runnable.target = this;
        runnable.generation = sequence;
        runnable.serviceInfo = nsdServiceInfo;
        // The fence orders the field writes before the runnable is handed to the handler thread.
        VarHandle.storeStoreFence();
        handler.post(runnable);
    }

    @Override
    public final void onServiceLost(final NsdServiceInfo nsdServiceInfo) {
        final Handler handler = this.owner.handler;
        final int sequence = this.sequence;
        final NsdCallback runnable = new NsdCallback(0);
        runnable.target = this;
        runnable.generation = sequence;
        runnable.serviceInfo = nsdServiceInfo;
        VarHandle.storeStoreFence();
        handler.post(runnable);
    }

    /**
     * Nothing is done when discovery starts or stops normally.
     */
    @Override
    public final void onDiscoveryStarted(final String s) {
    }

    @Override
    public final void onDiscoveryStopped(final String s) {
    }

    @Override
    public final void onStartDiscoveryFailed(final String s, final int n) {
        // The service type and error code are not forwarded; only the kind of failure is.
        final Handler handler = this.owner.handler;
        // CallbackRunnable kind 0 marks a failed start and kind 1 a failed stop.
        final CallbackRunnable runnable = new CallbackRunnable(0);
        runnable.target = this;
        VarHandle.storeStoreFence();
        handler.post(runnable);
    }

    @Override
    public final void onStopDiscoveryFailed(final String s, final int n) {
        final Handler handler = this.owner.handler;
        final CallbackRunnable runnable = new CallbackRunnable(1);
        runnable.target = this;
        VarHandle.storeStoreFence();
        handler.post(runnable);
    }
}
