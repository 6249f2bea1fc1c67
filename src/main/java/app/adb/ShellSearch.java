/*
 * Launches a search activity on the device and checks whether it came to the foreground, sharing
 * one deadline across every shell command. Each command's timeout comes from remainingTimeout,
 * which caps it by the time left and throws SEARCH_TIMEOUT once the deadline has passed.
 * ensureShell is called between steps so a cancelled task stops them.
 */
package app.adb;

import app.ThrowHelper;
import app.crypto.AppHelpers;
import lombok.SneakyThrows;
import app.VoiceCommandRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Starts and checks search activities on the device, all within one deadline. */
public final class ShellSearch {

    public AppActionTask shell;
    /**
     * Measured in System.nanoTime units, not wall-clock time.
     */
    public long deadline;
    public AdbConnection connection;

    @SneakyThrows
    public final boolean verifyComponent(ComponentKey component, String pattern) throws IOException, InterruptedException {
        ensureShell();
        var connection = this.connection;
        var shell = this.shell;
        var foreground = VoiceCommandRunner.runCommand(connection, shell,
                "dumpsys activity activities | grep -E 'mResumedActivity|topResumedActivity'",
                remainingTimeout(2_000)).stdout();
        // The component must contain '/'; without it, indexOf returns -1 and substring throws.
        var slash = component.component.indexOf('/');
        var packageName = component.component.substring(0, slash);
        // Needs a "u<userId>" token, whitespace, the package name and '/'; for user 0 and package
        // p, "u0 p/.Main" matches.
        var foregroundRootMatches = Pattern.compile("\\bu" + connection.deviceInfo.userId +
                "\\s+" + Pattern.quote(packageName) + "/").matcher(foreground).find();
        if (!foregroundRootMatches) {
            return false;
        }
        try {
            var xml = OfferEligibility.dumpVoiceUi(connection, shell);
            ensureShell();
            return OfferEligibility.hasMatchingField(component.component.substring(0, slash), pattern, xml);
        } catch (Exception e) {
            ensureShell();
            // Parse or speech errors and a timeout count as a failed check; any other exception is
            // rethrown.
            if (AppHelpers.isParseOrSpeechError(e) || "SEARCH_TIMEOUT".equals(e.getMessage())) return false;
            throw e;
        }
    }

    public final boolean startSearch(ComponentKey component, String query) throws IOException, InterruptedException {
        ensureShell();
        var connection = this.connection;
        connection.verifyDevice();
        var shell = this.shell;
        var userId = connection.deviceInfo.userId;
        var componentName = component.component;
        // The key's first value is the intent action.
        var action = component.action;
        // Only the three search actions, user ids 0 to 99999 and queries without NUL are accepted.
        if (!AppHelpers.isValidComponent(componentName) || !Set.of("android.search.action.GLOBAL_SEARCH",
                "android.intent.action.SEARCH", "android.intent.action.WEB_SEARCH").contains(action) ||
                userId < 0 || userId > 99_999 || query.indexOf('\0') >= 0) {
            ThrowHelper.throwIllegalArgumentMessage("SEARCH_INVALID_ARGUMENT");
            return false;
        }
        // The query goes into both the query and user_query extras, each shell-quoted.
        var result = VoiceCommandRunner.runCommand(connection, shell, "am start --user " + userId + " -a " + action + " -n " + AdbClient.shellQuote(componentName) +
                " --es query " + AdbClient.shellQuote(query) + " --es user_query " + AdbClient.shellQuote(query) + " --ez select_query false",
                remainingTimeout(4_000));
        ensureShell();
        // Success needs exit code 0, no "Error:" in either stream, and a stdout line reading
        // "Status: ok" or starting an intent whose action begins with android.
        return result.exitCode() == 0 && !result.stderr().contains("Error:") && !result.stdout().contains("Error:") &&
                Pattern.compile("(?m)^(?:Status:\\s*ok\\s*|Starting: Intent .*act=android\\.[^\\r\\n]+)$").matcher(result.stdout()).find();
    }

    public final long remainingTimeout(long maxMs) {
        ensureShell();
        // Integer division drops the sub-millisecond part: with 2.5 s left, a 4000 ms cap gives
        // 2500, but under 1 ms left counts as expired.
        var remainingMs = (deadline - System.nanoTime()) / 1_000_000L;
        if (remainingMs > 0L) return Math.min(maxMs, remainingMs);
        ThrowHelper.throwIoUnchecked("SEARCH_TIMEOUT");
        return 0L;
    }

    public final ArrayList<String> resolveActivities(String action, String packageName) throws IOException, InterruptedException {
        var shell = this.shell;
        ensureShell();
        var connection = this.connection;
        var suffix = " --brief --user " + connection.deviceInfo.userId + " -a " + action +
                (packageName == null ? "" : " -p " + AdbClient.shellQuote(packageName));
        var resolve = VoiceCommandRunner.runCommand(connection, shell, "cmd package resolve-activity" + suffix,
                remainingTimeout(3_000));
        // The LinkedHashSet drops duplicate lines but keeps their order.
        var activities = new LinkedHashSet<String>(AppHelpers.parseValidLines(resolve.stdout()));
        // query-activities is tried only when no package filter was given and resolve-activity
        // found nothing.
        if (packageName == null && activities.isEmpty()) {
            ensureShell();
            activities.addAll(AppHelpers.parseValidLines(VoiceCommandRunner.runCommand(connection, shell,
                    "cmd package query-activities" + suffix, remainingTimeout(3_000)).stdout()));
        }
        return new ArrayList<>(activities);
    }

    public final void ensureShell() {
        shell.runIfNotCancelled();
    }
}
