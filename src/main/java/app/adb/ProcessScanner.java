package app.adb;

import app.ThrowHelper;
import app.devicestore.DeviceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the TV's processes, free memory and a tool's usage text for the RAM and cache jobs
 * (MainActivity.adbBridge). Process rows are ProcessRow(pid, user, name, command line, oom) as
 * ProcessParser.parseProcessList builds them.
 */
public final class ProcessScanner {
    /** The store the RAM job journals to. */
    public DeviceStore journal;

    /** MemAvailable in bytes, or -1 when /proc/meminfo cannot be read. */
    public static long readAvailableMemory(AdbConnection connection) {
        CommandResult result = connection.execShell("cat /proc/meminfo", 20_000L);
        if (result.exitCode() != 0) return -1;
        return DeviceInfo.readMemInfoKb(result.stdout(), "MemAvailable");
    }

    /** The app processes of every user; a failed ps fails with PROCESS_FORMAT. */
    public static ArrayList<ProcessRow> listProcesses(AdbConnection connection) {
        CommandResult result = connection.execShell("ps -A -o USER,PID,ARGS", 20_000L);
        if (result.exitCode() != 0) {
            ThrowHelper.throwIoUnchecked("PROCESS_FORMAT");
            return null;
        }
        return ProcessParser.parseProcessList(result.stdout());
    }

    /** The processes of packageName that run for the connection's user. */
    public List<ProcessRow> findProcesses(AdbConnection connection, String packageName) {
        int userId = connection.deviceInfo.userId;
        List<ProcessRow> found = new ArrayList<>();
        for (ProcessRow process : listProcesses(connection)) {
            if (process.name().equals(packageName) && process.userId() == userId) found.add(process);
        }
        return found;
    }

    /** What tool prints for "help" (its list of commands), stdout and stderr together. */
    public static String usageOf(AdbConnection connection, String tool) {
        return connection.execShell(tool + " help 2>&1", 20_000L).stdout();
    }
}
