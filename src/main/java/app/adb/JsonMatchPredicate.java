/*
 * A filter test chosen by kind. Kinds 0 and 1 accept journal child entries of the reference entry
 * that are not yet restored. Any other kind accepts the package status whose name equals the
 * reference's "package" value.
 */
package app.adb;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class JsonMatchPredicate implements Predicate {
    public final int kind;
    public JSONObject reference;

    public JsonMatchPredicate(int i) {
        this.kind = i;
    }

    @Override
    public final boolean test(Object o) {
        switch (this.kind) {
            case 1: {
                // Predicate: match running panel child
                JSONObject runningJson = (JSONObject) o;
                DeviceStore store = MainActivity.appComponent;
                // optString gives "" for a missing key, so an entry without parentId matches a
                // reference without id.
                return runningJson.optString("parentId").equals(this.reference.optString("id")) && !runningJson.optBoolean("restored");
            }
            case 0: {
                JSONObject child = (JSONObject) o;
                DeviceStore store = MainActivity.appComponent;
                return child.optString("parentId").equals(this.reference.optString("id")) && !child.optBoolean("restored");
            }
            default: {
                PackageStatus opt = (PackageStatus) o;
                DeviceStore store = MainActivity.appComponent;
                // The name match is exact and case-sensitive.
                return opt.packageName.equals(this.reference.optString("package"));
            }
        }
    }
}
