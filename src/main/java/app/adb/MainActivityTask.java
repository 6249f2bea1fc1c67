/*
 * Performs one of eight follow-up actions on MainActivity, chosen by the constructor's action code
 * and driven by one string argument. The actions are: show a status, restore a page's scroll,
 * start a refresh, open the apps page for one package, copy a stored shell result, drop one,
 * rebuild the batch selection, or reload the extended page. The activity and argument fields must
 * be set before run.
 */
package app.adb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.TextView;

import app.ThrowHelper;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run. Codes 0 to 6 have their own cases; any other value falls to the
     * extended-page reload.
     */
    public final int action;
    public MainActivity activity;
    public String argument;

    public MainActivityTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                String statusArg = this.argument;
                MainActivity statusActivity = this.activity;
                // Skipped once the activity is destroyed, so a late result neither clears the busy
                // flag nor touches views.
                if (!statusActivity.isDestroyed()) {
                    statusActivity.setBusy(false);
                    statusActivity.showStatus(statusArg);
                }
                break;
            }
            case 1: {
                String profileArg = this.argument;
                MainActivity profileActivity = this.activity;
                // Scroll is restored only while the page named by the argument is still showing.
                // With no saved offset, the view goes to the top (0).
                if (profileActivity.currentPage.equals(profileArg)) {
                    int savedPosition = (Integer) profileActivity.scrollOffsets.getOrDefault(profileArg, 0);
                    profileActivity.scrollView.scrollTo(0, savedPosition);
                }
                break;
            }
            case 2: {
                String quickConnectTarget = this.argument;
                MainActivity quickActivity = this.activity;
                quickActivity.startRefresh(quickConnectTarget);
                break;
            }
            case 3: {
                String loadedAddress = this.argument;
                MainActivity loadedActivity = this.activity;
                Set<String> selected = loadedActivity.selectedPackages;
                // When checkFeatureAccess returns false, the whole branch does nothing.
                if (loadedActivity.checkFeatureAccess(loadedActivity.localize("expert_mode"), 4)) {
                    // Accepts dotted names of two or more segments of letters, digits and
                    // underscores, such as com.example.app, plus the bare name "android".
                    // "launcher" or "com." go to the error path.
                    if (loadedAddress.matches(
                            "[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")
                            || loadedAddress.equals("android")) {
                        Set<String> updatePackages = Set.of(loadedAddress);
                        // Turns on expert mode and persists it. It then resets pending states and
                        // the last profile and puts the package into the search query before
                        // showing the apps page.
                        loadedActivity.expertMode = true;
                        loadedActivity.getSharedPreferences("ui", 0).edit()
                                .putBoolean("expert_mode", true).apply();
                        loadedActivity.connectMode = "manual";
                        loadedActivity.pendingStates = new LinkedHashMap<>();
                        loadedActivity.lastProfile = "";
                        loadedActivity.retryCount = 2;
                        loadedActivity.searchQuery = loadedAddress;
                        // The selection is replaced rather than extended, so afterwards only this
                        // package is selected.
                        selected.clear();
                        selected.addAll(updatePackages);
                        loadedActivity.showPage("apps");
                        if (!loadedActivity.jobRunning) {
                            loadedActivity.restoreLatest();
                        }
                    } else {
                        // Invalid names are passed to ThrowHelper.throwIllegalArgumentMessage; no
                        // activity state has been changed at that point.
                        ThrowHelper.throwIllegalArgumentMessage(
                                "PACKAGE_NAME");
                    }
                }
                break;
            }
            case 4: {
                String query = this.argument;
                MainActivity queryActivity = this.activity;
                // shellResults is keyed by the argument. With no stored result the branch does
                // nothing and shows no status.
                ShellOutput result = (ShellOutput) queryActivity.shellResults.get(query);
                if (result != null) {
                    ClipboardManager clipboard =
                            (ClipboardManager) queryActivity
                                    .getSystemService("clipboard");
                    // The clip is labelled with the localized v71_shell text and holds
                    // formatShellOutput's text. A v71_copied status follows.
                    clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                    queryActivity.localize(
                                            "v71_shell"),
                                    queryActivity.formatShellOutput(result)));
                    queryActivity.showStatus(
                            queryActivity.localize(
                                    "v71_copied"));
                }
                break;
            }
            case 5: {
                String loadPackage = this.argument;
                MainActivity loadActivity = this.activity;
                loadActivity.shellResults.remove(loadPackage);
                TextView label = loadActivity.statusLabel;
                // statusLabel is checked because it can be null; the stored result is removed
                // either way.
                if (label != null) {
                    label.setText("");
                }
                break;
            }
            case 6: {
                String resultPackage = this.argument;
                MainActivity resultActivity = this.activity;
                Set<String> discovered = resultActivity.selectedPackages2;
                if (resultActivity.checkFeatureAccess(resultActivity.localize("batch_actions"), 6)) {
                    // Changes are computed only when the applied filter is exactly
                    // "<argument>|all". Otherwise, a non-blank extendedProblem is shown as status, or
                    // the app list is reloaded.
                    if (!resultActivity.appliedFilter.equals(resultPackage.concat("|all"))) {
                        if (!resultActivity.extendedProblem.isBlank()) {
                            resultActivity.showStatus(resultActivity.extendedProblem);
                        } else {
                            resultActivity.showStatus(resultActivity.localize("working"));
                            resultActivity.loadInstalledApps();
                        }
                    } else {
                        // retainAll drops selections that are no longer candidates, then addAll
                        // adds every candidate, so the set ends holding exactly the candidates.
                        // For example, {a,b} with candidates {b,c} becomes {b}, then {b,c}.
                        LinkedHashSet<String> changes =
                                PackageActions.selectNonCritical(
                                        resultActivity.filteredList,
                                        resultActivity.packageStates);
                        discovered.retainAll(changes);
                        discovered.addAll(changes);
                        // An empty result shows no_changes_available, but refreshUi still runs so
                        // the emptied selection is displayed.
                        if (discovered.isEmpty()) {
                            resultActivity.showStatus(
                                    resultActivity.localize(
                                            "no_changes_available"));
                        }
                        resultActivity.refreshUi();
                    }
                }
                break;
            }
            default: {
                String pagePackage = this.argument;
                MainActivity pageActivity = this.activity;
                // The reload needs three things: the extended page showing, no job running, and
                // the argument still naming extendedTarget. A request for any other target is
                // ignored.
                if (pageActivity.currentPage.equals("extended")
                        && !pageActivity.jobRunning
                        && pagePackage.equals(pageActivity.extendedTarget)) {
                    pageActivity.loadInstalledApps();
                }
                break;
            }
        }
    }
}
