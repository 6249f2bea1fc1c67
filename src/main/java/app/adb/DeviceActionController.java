/*
 * Guards package actions on one ADB connection against a device change. Each action first calls
 * checkDevice, which requires user 0 and compares a snapshot of the session's device with the
 * expected snapshot and with the supplier's current state. Only then is the command run through
 * PackageDebloater, with the reporter's name set as context during the call. The command's result
 * string decides between success and a reported error.
 */
package app.adb;

import app.ThrowHelper;

import app.adb2.BigNumUtil;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONException;

public final class DeviceActionController {
    public final AdbConnection session;
    public final Supplier stateSupplier;
    public final DeviceSnapshot expectedState;
    public final PackageDebloater executor;
    public final BillingListener reporter;

    public DeviceActionController(final AdbConnection session, final PackageDebloater executor, final DeviceSnapshot expectedState, final Supplier supplier, final BillingListener reporter) {
        this.session = session;
        this.executor = executor;
        this.expectedState = expectedState;
        this.stateSupplier = supplier;
        this.reporter = reporter;
    }

    /**
     * A null entry gives null; otherwise the connection fields are copied into a DeviceSnapshot used
     * for device comparisons.
     */
    public static DeviceSnapshot snapshotOf(final DeviceConfig appEntry) {
        DeviceSnapshot snapshot = null;
        if (appEntry != null) {
            snapshot = new DeviceSnapshot();
            snapshot.id = appEntry.id;
            snapshot.host = appEntry.host;
            snapshot.port = appEntry.port;
            snapshot.useTls = appEntry.useTls;
            snapshot.userId = appEntry.userId;
            snapshot.identity = appEntry.identity;
            // The fence orders the field writes before the snapshot reference is published to
            // other threads.
            VarHandle.storeStoreFence();
        }
        return snapshot;
    }

    public final List listEntries() {
        // Each package from the executor goes through ItemMapper(22); Stream.toList returns an
        // unmodifiable list.
        return this.executor.listPackages(session).stream().map(new ItemMapper(22)).toList();
    }

    public final void runAction(final String s, final String pkg) throws IOException, JSONException {
        this.checkDevice();
        // Any action name outside these four is rejected with ACTION before Command.valueOf could
        // run on it.
        if (!Set.of("UNINSTALL", "DISABLE", "RESTORE", "ENABLE").contains(s)) {
            ThrowHelper.throwIoUnchecked("ACTION");
            return;
        }
        final String name = this.reporter.getName();
        final PackageDebloater executor = this.executor;
        executor.setContext(name);
        final String applyAction;
        // The context name is reset to "" in finally, so a failing command never leaves it set.
        try {
            applyAction = executor.applyAction(session, Command.valueOf(s), pkg, true);
        } finally {
            executor.setContext("");
        }
        if (applyAction.equals("protected_skip")) {
            ThrowHelper.throwIoUnchecked("CRITICAL");
            return;
        }
        // Only these three results count as success; protected_skip is reported as CRITICAL above,
        // and any other result is reported with the result appended, such as
        // "STATE_CHANGED_BEFORE_COMMAND: x".
        if (Set.of("removed_result", "disabled_result", "verified").contains(applyAction)) {
            return;
        }
        ThrowHelper.throwIoUnchecked("STATE_CHANGED_BEFORE_COMMAND: ".concat(applyAction));
    }

    public final void applyChange(final ChangeResult priceDetails) throws IOException, JSONException {
        this.reporter.process(priceDetails);
    }

    /**
     * Closes the reporter first, then requires user 0 and that both the session's device snapshot
     * and the supplier's state match expectedState, compared with BigNumUtil.areEqual; only when
     * all of these hold is verifyDevice called.
     */
    public final void checkDevice() {
        this.reporter.close();
        final DeviceConfig deviceInfo = this.session.deviceInfo;
        if (deviceInfo.userId != 0 || !BigNumUtil.areEqual(this.expectedState, snapshotOf(deviceInfo))) {
            ThrowHelper.throwIoUnchecked("DEVICE_CHANGED");
            return;
        }
        if (BigNumUtil.areEqual(this.expectedState, (DeviceSnapshot) this.stateSupplier.get())) {
            this.session.verifyDevice();
            return;
        }
        ThrowHelper.throwIoUnchecked("DEVICE_CHANGED");
    }
}
