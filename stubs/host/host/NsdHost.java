/*
 * Host stand-in: the network service discovery that a phone's system provides and Robolectric
 * lacks (its NsdManager records the app's requests and answers none). This plays the network's
 * part: the services announced on it (announce), found for every discovery the app runs for their
 * type and resolved when the app asks, or a discovery that cannot start (failing). HostStart calls
 * answer() whenever it lets the app run; the app's own code does everything else.
 */
package host;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class NsdHost {
    /** The service types of ADB that phones look for (wireless debugging's and plain adb's). */
    public static final List<String> ADB_TYPES = List.of("_adb._tcp", "_adb-tls-connect._tcp", "_adb-tls-pairing._tcp");

    /** Announced services as they resolve: name, type, host 127.0.0.1 and port. */
    public final List<NsdServiceInfo> announced = new ArrayList<>();
    /** Discovery can't start (e.g. no network): every new discovery gets onStartDiscoveryFailed. */
    public boolean failing;
    /** The discoveries that got their start answer, and per service those that found it. */
    private final Set<Object> started = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Set<Object>> found = new ArrayList<>();
    private final Set<Object> resolved = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Announces a service of type (e.g. "_adb-tls-pairing._tcp") on 127.0.0.1:port. */
    public void announce(String name, String type, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        announced.add(info);
        found.add(Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** Answers what the app has asked for since the last call. */
    public void answer(Context context) {
        NsdManager nsd = context.getSystemService(NsdManager.class);
        for (String type : ADB_TYPES) {
            // The shadow has no list for a type that nobody looks for.
            List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners(type);
            for (NsdManager.DiscoveryListener listener : listeners == null ? List.<NsdManager.DiscoveryListener>of() : listeners) {
                if (started.add(listener) && failing) listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
                if (failing) continue;
                for (int i = 0; i < announced.size(); i++) {
                    // Found services carry their name and type (with the trailing dot), not yet an address.
                    if (announced.get(i).getServiceType().equals(type) && found.get(i).add(listener)) {
                        listener.onServiceFound(discovered(announced.get(i)));
                    }
                }
            }
        }
        for (NsdServiceInfo service : announced) {
            List<NsdManager.ResolveListener> listeners = shadowOf(nsd).getResolveListeners(discovered(service));
            for (NsdManager.ResolveListener listener : listeners == null ? List.<NsdManager.ResolveListener>of() : listeners) {
                if (resolved.add(listener)) listener.onServiceResolved(service);
            }
        }
    }

    private static NsdServiceInfo discovered(NsdServiceInfo service) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(service.getServiceName());
        info.setServiceType(service.getServiceType() + ".");
        return info;
    }
}
