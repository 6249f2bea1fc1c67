/*
 * Manages network service discovery. Discovered services wait in a queue and are resolved one at a
 * time, and a generation counter marks which resolve callbacks still belong to the current run.
 * close stops every discovery listener, clears the queue and the name sets, and releases the
 * multicast lock when it is held.
 */
package app.adb;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

public final class NsdDiscoveryManager implements AutoCloseable {
  public WifiManager.MulticastLock multicastLock;
  public ArrayList listeners;
  public ArrayDeque pending;
  public HashSet resolvedNames;
  public HashSet lostNames;
  public NsdManager nsdManager;
  public Handler handler;
  /**
   * close increments this counter, and each resolve listener captures the value that was current
   * when its request started.
   */
  public int generation;
  public boolean running;
  /**
   * True while one resolve is outstanding; resolveNext returns early until it is cleared.
   */
  public boolean resolving;
  public MainActivity activity;

  public final void resolveNext() {
    ArrayDeque deque = this.pending;
    // Nothing starts after close, while another resolve is pending, or when the queue is empty.
    if (!this.running
        || this.resolving
        || deque.isEmpty()) {
      return;
    }

    NsdServiceInfo candidate = (NsdServiceInfo) deque.remove();
    this.resolving = true;
    // The service name plus the service type forms the key that is removed from resolvedNames if
    // the request fails to start.
    String key = candidate.getServiceName() + candidate.getServiceType();
    int capturedGeneration = this.generation;
    try {
      NsdManager nsdManager = this.nsdManager;
      NsdResolveListener listener = new NsdResolveListener();
      listener.scanner = this;
      listener.generation = capturedGeneration;
      listener.requestKey = key;
      listener.serviceInfo = candidate;
      VarHandle.storeStoreFence();
      nsdManager.resolveService(candidate, listener);
    } catch (RuntimeException e) {
      this.resolving = false;
      this.resolvedNames.remove(key);
      this.activity.showDiscoveryError();
      resolveNext();
    }
  }

  @Override
  public final void close() {
    WifiManager.MulticastLock multicastLock = this.multicastLock;
    this.running = false;
    this.resolving = false;
    // Invalidates resolve callbacks that are still in flight
    this.generation++;
    // A null token removes every pending callback and message on this handler.
    this.handler.removeCallbacksAndMessages(null);
    ArrayList list = this.listeners;
    int size = list.size();
    for (int i = 0; i < size; i++) {
      Object object = list.get(i);
      try {
        this.nsdManager.stopServiceDiscovery(
                (NsdManager.DiscoveryListener) object);
      } catch (RuntimeException runtimeException) {
        // Ignored during teardown.
      }
    }
    list.clear();
    this.pending.clear();
    this.resolvedNames.clear();
    this.lostNames.clear();
    // The multicast lock is released only when it is currently held.
    if (multicastLock.isHeld()) {
      multicastLock.release();
    }
  }

}
