/*
 * Holds hardware details of a device and runs a shell script to read them, with a 20-second limit
 * per command.
 */
package app.adb;

import app.ThrowHelper;

public final class HardwareInfo {
    public String socModel;
    public long uptimeSeconds;
    public DeviceInfo deviceInfo;
    public int coreCount;
    public String networkInterfaces;
    public String abiList;
    public String defaultRoute;
    public String displaySize;

    public static String runCommand(AdbConnection connection, String script) {
        CommandResult execResult = connection.execShell(script, 20000L);
        // A finished connection state is treated as cancellation. Otherwise, a nonzero exit yields
        // "" and a zero exit yields the trimmed output.
        if (!connection.state.finished) {
            return execResult.exitCode() == 0 ? execResult.stdout().trim() : "";
        }
        ThrowHelper.throwIoUnchecked("CANCELLED");
        // This null is returned only if throwIoUnchecked returns.
        return null;
    }
}
