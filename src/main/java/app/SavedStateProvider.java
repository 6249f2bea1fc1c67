/*
 * BundleProvider whose saveState builds a Bundle from state. Kind 0 writes a ResultRegistry's
 * request codes, registered keys, launched keys and pending results under fixed keys. Any other
 * kind first writes each observed value from root and each nested provider's bundle from backupDir
 * into the DeviceStore with setValue, then turns the entries of storeFile into key and value pairs
 * for PackageUtils.bundleOf.
 */
package app;

import android.os.Bundle;

import com.android.billingclient.api.ProxyBillingActivityV2;

import collect.Maps;
import common.KeyValue;
import app.devicestore.DeviceStore;
import flow.Observer;
import saved.BundleProvider;
import util.PackageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SavedStateProvider
        implements BundleProvider {

    public Object state;
    public final int kind;

    public SavedStateProvider(int n) {
        this.kind = n;
    }

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            case 0: {
                BaseActivity activity = (ProxyBillingActivityV2) this.state;
                Bundle bundle = new Bundle();
                ResultRegistry registry = activity.resultRegistry;
                registry.getClass();
                LinkedHashMap<String, Integer> keyToCode = registry.keyToCode;
                // Codes and keys come from the same LinkedHashMap, so the two lists share its
                // order and pair up by index: a map of "a" to 5 and "b" to 7 saves codes [5, 7]
                // and keys ["a", "b"].
                bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(keyToCode.values()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(keyToCode.keySet()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.launchedKeys));
                // The Bundle copy constructor copies the mappings, so later changes to
                // pendingResults do not alter what was saved.
                bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", new Bundle(registry.pendingResults));
                return bundle;
            }
        }
        // The switch has no default, so every kind other than 0 falls through to the DeviceStore
        // path.
        DeviceStore value = (DeviceStore) this.state;
        LinkedHashMap linkedHashMap = (LinkedHashMap) value.root;
        linkedHashMap.getClass();
        // Iterate over a copy so the store can be updated while saving.
        Map map = switch (linkedHashMap.size()) {
            // An empty map becomes the shared empty map, one entry an immutable singleton map, and
            // two or more a LinkedHashMap copy that keeps insertion order.
            case 0: {
                yield Maps.EMPTY;
            }
            case 1: {
                Map.Entry entry = (Map.Entry) linkedHashMap.entrySet().iterator().next();
                Map single = Collections.singletonMap(entry.getKey(), entry.getValue());
                single.getClass();
                yield single;
            }
            default: {
                yield new LinkedHashMap<>(linkedHashMap);
            }
        };
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            // Each key receives its observer's current value at the moment of saving.
            value.setValue(((Observer) entry.getValue()).current(), key);
        }
        LinkedHashMap linkedHashMap2 = (LinkedHashMap) value.backupDir;
        linkedHashMap2.getClass();
        Map map2 = switch (linkedHashMap2.size()) {
            case 0: {
                yield Maps.EMPTY;
            }
            case 1: {
                Map.Entry entry = (Map.Entry) linkedHashMap2.entrySet().iterator().next();
                Map single = Collections.singletonMap(entry.getKey(), entry.getValue());
                single.getClass();
                yield single;
            }
            default: {
                yield new LinkedHashMap<>(linkedHashMap2);
            }
        };
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String key = (String) entry.getKey();
            value.setValue(((BundleProvider) entry.getValue()).saveState(), key);
        }
        LinkedHashMap linkedHashMap3 = (LinkedHashMap) value.storeFile;
        KeyValue[] objectArray;
        // With no entries, bundleOf receives an empty array.
        if (linkedHashMap3.isEmpty()) {
            objectArray = new KeyValue[0];
        } else {
            ArrayList<KeyValue> arrayList = new ArrayList<>(linkedHashMap3.size());
            for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap3.entrySet()) {
                String string = (String) entry.getKey();
                Object object = entry.getValue();
                arrayList.add(new KeyValue(string, object));
            }
            objectArray = arrayList.toArray(new KeyValue[0]);
        }
        // Pairs reach bundleOf in storeFile's insertion order.
        return PackageUtils.bundleOf(Arrays.copyOf(objectArray, objectArray.length));
    }
}
