/*
 * Supplier that chooses its work by kind: 0 collects device names from a MainActivity, 1 to 3
 * snapshot that activity's selected device, and any other kind maps package names from a List.
 * target must hold the type the kind expects, or the cast throws ClassCastException.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.List;
import java.util.function.Supplier;

public final class SwitchSupplier implements Supplier<Object> {
    public Object target;
    public final int kind;

    public SwitchSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        int id = kind;
        Object data = target;
        return switch (id) {
            case 0 -> MainActivity.collectDeviceNames((MainActivity) data);
            case 1 -> DeviceActionController.snapshotOf(((MainActivity) data).selectedDevice);
            case 2 -> DeviceActionController.snapshotOf(((MainActivity) data).selectedDevice);
            case 3 -> DeviceActionController.snapshotOf(((MainActivity) data).selectedDevice);
            default -> MainActivity.mapPackageNames((List) data);
        };
    }
}
