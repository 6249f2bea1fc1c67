/*
 * Converts one value into another, with kind choosing among twenty-three conversions: cases 0 to
 * 21 plus a default for every other kind. Most pull one field out of a record or turn a
 * PackageStatus, DeviceConfig or StringTriple into another record. A few ignore their argument and
 * return a new empty container, and one returns a lazy stream. Instances go to stream operations
 * such as map, as SafetyRules.detectDevice does with kind 15, so the argument type must match the
 * kind or the cast throws ClassCastException.
 */
package app.adb;

import android.widget.EditText;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.json.JSONObject;

public final class ItemMapper implements Function {
    public final int kind;

    public ItemMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (this.kind) {
            case 0: {
                // The argument is ignored and each call returns a new empty StringBuilder, so no
                // two calls share one buffer.
                String value1 = (String) value;
                return new StringBuilder();
            }
            case 1: {
                PackageStatus snapshot = (PackageStatus) value;
                // The second string of the pair is chosen by critical alone; the other flags are
                // dropped.
                return new StringPair(snapshot.packageName, snapshot.critical ? "v77_dynamic_critical" : "v77_dynamic_unknown");
            }
            case 2: {
                StringPair item = (StringPair) value;
                return item.key;
            }
            case 3: {
                StringTriple field = (StringTriple) value;
                return field.name();
            }
            case 4: {
                PackageStatus item = (PackageStatus) value;
                return item.packageName;
            }
            case 5: {
                EditText field = (EditText) value;
                DeviceStore store = MainActivity.appComponent;
                // A null field maps to an empty string instead of failing.
                return field == null ? "" : field.getText().toString();
            }
            case 6: {
                FilterState item = (FilterState) value;
                return item.label;
            }
            case 7: {
                PackageStatus snapshot = (PackageStatus) value;
                DeviceStore store = MainActivity.appComponent;
                // Kind 7 and every kind above 21 pass systemApp as FilterState's fourth argument,
                // while kinds 14 and 17 pass critical there.
                return new FilterState(snapshot.packageName, snapshot.installed, snapshot.disabled, snapshot.systemApp);
            }
            case 8: {
                ProcessRow key = (ProcessRow) value;
                return key.name();
            }
            case 9: {
                DeviceConfig device = (DeviceConfig) value;
                DeviceStore store = MainActivity.appComponent;
                return new DeviceKey(device.id, device.identity, device.fingerprint, device.useTls);
            }
            case 10: {
                JSONObject candidate = (JSONObject) value;
                DeviceStore store = MainActivity.appComponent;
                // org.json's optString yields an empty string, not null, when target is missing.
                return candidate.optString("target");
            }
            case 11: {
                StringTriple item = (StringTriple) value;
                DeviceStore store = MainActivity.appComponent;
                StringBuilder builder = new StringBuilder();
                // Joins name and group with a colon, e.g. name x and group y give x:y.
                builder.append(item.name());
                builder.append(":");
                builder.append(item.group());
                return builder.toString();
            }
            case 12: {
                String value1 = (String) value;
                DeviceStore store = MainActivity.appComponent;
                // A new empty list on each call; the string argument is ignored.
                return new ArrayList();
            }
            case 13: {
                RecommendationRule item = (RecommendationRule) value;
                return item.vendor;
            }
            case 14: {
                PackageStatus snapshot = (PackageStatus) value;
                return new FilterState(snapshot.packageName, snapshot.installed, snapshot.disabled, snapshot.critical);
            }
            case 15: {
                Map.Entry entry = (Map.Entry) value;
                // Keys are cast to String, so a map with keys of another type fails here.
                return (String) entry.getKey();
            }
            case 16: {
                AppProfile action = (AppProfile) value;
                // Returns a lazy stream over the profile's packages, each mapped by an EventMapper
                // bound to this profile; nothing is mapped until a terminal operation runs on it.
                Stream stream = action.packages.stream();
                EventMapper mapper = new EventMapper(1);
                mapper.source = action;
                VarHandle.storeStoreFence();
                return stream.map(mapper);
            }
            case 17: {
                PackageStatus snapshot = (PackageStatus) value;
                return new FilterState(snapshot.packageName, snapshot.installed, snapshot.disabled, snapshot.critical);
            }
            case 18: {
                String deviceName = (String) value;
                // Strips leading and trailing whitespace; a null name throws NullPointerException.
                return deviceName.trim();
            }
            case 19: {
                FileEntry entry = (FileEntry) value;
                // Returns a Boolean that is true for entries that are not directories, so this
                // kind serves as a filter test in Function form.
                return !entry.isDirectory();
            }
            case 20: {
                FileEntry item = (FileEntry) value;
                return item.name();
            }
            case 21: {
                Long key = (Long) value;
                // A new empty set on each call; the Long key is ignored.
                return new HashSet();
            }
            default: {
                PackageStatus snapshot = (PackageStatus) value;
                return new FilterState(snapshot.packageName, snapshot.installed, snapshot.disabled, snapshot.systemApp);
            }
        }
    }
}
