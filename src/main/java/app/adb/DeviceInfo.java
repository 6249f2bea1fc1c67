/*
 * Collects a device snapshot over an ADB connection: five build properties, /data disk usage from
 * df, and memory from /proc/meminfo. collect first fills defaults (empty strings, and -1 for each
 * size) and then overwrites them, so a size that can't be read stays -1. Sizes are stored in
 * bytes, converted from kilobytes.
 */
package app.adb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceInfo {
    public String sdk;
    public String manufacturer;
    public String fingerprint;
    public long memAvailableBytes;
    public long memTotalBytes;
    public long diskTotalBytes;
    public long diskFreeBytes;
    public String release;
    public String model;
    public long collectedAt;

    public static long[] readDiskStats(AdbConnection connection) {
        CommandResult result = connection.execShell("df -k /data", 20_000L);
        // A failed df gives -1 for both the total and the free size.
        if (result.exitCode() != 0) return new long[]{-1, -1};
        for (String line : result.stdout().split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            // Columns are counted from the end, and the row must have a percent column second to
            // last. Example: "/dev/block/dm-5 10240000 4000000 6240000 40% /data" gives a total of
            // 10240000*1024 and free space of 6240000*1024.
            if (parts.length >= 6 && parts[parts.length - 2].endsWith("%")) {
                try {
                    return new long[]{
                            Long.parseLong(parts[parts.length - 5]) * 1024,
                            Long.parseLong(parts[parts.length - 3]) * 1024
                    };
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new long[]{-1, -1};
    }

    public static long readMemInfoKb(String text, String key) {
        // Multiline mode anchors the key to a line start, and the key goes into the regex
        // unescaped; "MemTotal:   2048000 kB" gives 2048000*1024.
        Matcher match = Pattern.compile("(?m)^" + key + ":\\s+(\\d+)\\s+kB").matcher(text);
        return match.find() ? Long.parseLong(match.group(1)) * 1024 : -1;
    }

    public static DeviceInfo collect(AdbConnection connection) {
        var info = new DeviceInfo();
        info.manufacturer = "";
        info.model = "";
        info.release = "";
        info.sdk = "";
        info.fingerprint = "";
        info.diskFreeBytes = -1L;
        info.diskTotalBytes = -1L;
        info.memAvailableBytes = -1L;
        info.memTotalBytes = -1L;
        info.manufacturer = connection.readProperty("ro.product.manufacturer");
        info.model = connection.readProperty("ro.product.model");
        info.release = connection.readProperty("ro.build.version.release");
        info.sdk = connection.readProperty("ro.build.version.sdk");
        info.fingerprint = connection.readProperty("ro.build.fingerprint");
        var disk = readDiskStats(connection);
        info.diskTotalBytes = disk[0];
        info.diskFreeBytes = disk[1];
        var mem = connection.execShell("cat /proc/meminfo", 20_000L);
        String output = mem.stdout();
        // If cat fails, both memory fields keep -1.
        if (mem.exitCode() == 0) {
            info.memTotalBytes = readMemInfoKb(output, "MemTotal");
            info.memAvailableBytes = readMemInfoKb(output, "MemAvailable");
        }
        info.collectedAt = System.currentTimeMillis();
        return info;
    }

}
