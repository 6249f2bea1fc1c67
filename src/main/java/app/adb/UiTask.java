/*
 * A Runnable whose caseIndex selects one of four jobs, each reading its inputs from the untyped
 * fields that the creator must fill before run. Case 0 builds a dialog listing a product's
 * packages with status and risk colour, adding checkboxes in advanced mode, plus dynamic-app
 * buttons and a run button. Case 1 copies the results of a package load onto the activity, but
 * only when the load key still matches. Case 2 builds a dialog of risk-aware action checkboxes,
 * using descriptions from a lazily loaded shared catalog. Any other index runs an operation over
 * an ADB connection on whatever thread runs it, then posts one result to the UI thread.
 */
package app.adb;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.crypto.AppHelpers;
import app.text.TextFormatter;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final int caseIndex;

    public UiTask(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    public MainActivity activity;
    public Object tag;
    public Object list;
    public Object extra;
    public Object extra2;
    public Serializable data;
    public Object extra3;

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: {
                MainActivity activity3 = activity;
                // These casts define the case's contract: tag is DeviceConfig, extra ProductInfo,
                // extra2 PackageEntry[], extra3 a List array, data a risk map and list StringPair
                // entries. A wrong type fails here with ClassCastException.
                DeviceConfig device = (DeviceConfig) tag;
                ProductInfo product = (ProductInfo) extra;
                PackageEntry[] items = (PackageEntry[]) extra2;
                List[] lists = (List[]) extra3;
                HashMap<String, RiskLevel> riskLevels = (HashMap<String, RiskLevel>) data;
                java.util.ArrayList<StringPair> list = (java.util.ArrayList<StringPair>) this.list;
                MainActivity activity = activity3;
                // The column is later wrapped in a ScrollView, so a long package list stays
                // reachable on a small screen.
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(
                        activity.dpToPx(18),
                        activity.dpToPx(12),
                        activity.dpToPx(18),
                        activity.dpToPx(12)
                );

                TextView summary = new TextView(activity);
                StringBuilder actionHead = new StringBuilder();
                TextFormatter.appendLocalized(activity, "operation_target", new Object[]{device.name, 0}, actionHead, "\n\n");
                String warning;
                // Titles with this prefix get two warning paragraphs after the heading. Every
                // other product gets one shorter warning.
                if (product.title.startsWith("v719_")) {
                    StringBuilder riskText = new StringBuilder();
                    TextFormatter.appendLocalized(activity, "change_warning", new Object[0], riskText, "\n\n");
                    warning = TextFormatter.appendLocalized(activity, "expert_risk", new Object[0], riskText);
                } else {
                    warning = activity.localize("v7_basic_warning");
                }
                summary.setText(actionHead.append(warning).toString());
                summary.setTextIsSelectable(true);
                body.addView(summary);

                LinkedHashSet<String> selectedPackages = new LinkedHashSet<>();
                java.util.ArrayList<CheckBox> boxes = new java.util.ArrayList<>();
                // A one-element array lets tasks created now reach the dialog, which only exists
                // once the builder has created it further down.
                android.app.AlertDialog[] dialogHolder = new android.app.AlertDialog[]{null};
                TextView selectionInfo = null;
                // The checkbox is always created because the apply listener reads it as
                // optionBoxB, even when it is never added to the layout.
                CheckBox profileGuard = new CheckBox(activity);
                // selectionInfo stays null outside advanced mode. This is harmless, because the
                // listeners that receive it as countView are only created in advanced mode.
                if (activity.settings.advancedMode) {
                    TextView advancedInfo = new TextView(activity);
                    advancedInfo.setText(activity.localize("v7_basic_selection_help"));
                    body.addView(advancedInfo);
                    ResultSupplier openPackages = new ResultSupplier();
                    openPackages.product = product;
                    openPackages.items = items;
                    openPackages.checkBox = profileGuard;
                    openPackages.lists = lists;
                    app.UiTask selectionTask = new app.UiTask(7);
                    selectionTask.target = boxes;
                    selectionTask.arg = selectedPackages;
                    app.DispatchTask dialogTask = new app.DispatchTask(4);
                    dialogTask.payload = dialogHolder;
                    selectionInfo = activity.addBulkSection(body, selectedPackages, openPackages, selectionTask, device,
                            dialogTask);
                }
                profileGuard.setText(activity.localize("cp3_gamestream"));
                // The guard option appears for one product id only. The removable list for
                // items[0] must contain that package, and its state in lists[0] must be enabled.
                if (product.id.equals("NVIDIA Shield")
                        && SafetyRules.listRemovable(product.id, items[0], true)
                                .contains("com.nvidia.nvgamecast")
                        && PackageActions.findState("com.nvidia.nvgamecast", lists[0]).enabled) {
                    body.addView(profileGuard);
                }
                for (String packageName : (List<String>) product.items) {
                    FilterState state = PackageActions.findState(packageName, lists[0]);
                    // For products in SUPPORTED_DEVICES a row is shown only when the package is
                    // enabled and removable. For any other product every package gets a row. For
                    // example, a supported product whose package is disabled gives baseline false,
                    // so the row is skipped.
                    boolean baseline = SafetyRules.SUPPORTED_DEVICES.contains(product.id)
                            && state.enabled
                            && SafetyRules.listRemovable(product.id, items[0], true)
                                    .contains(packageName);
                    if (SafetyRules.SUPPORTED_DEVICES.contains(product.id) && !baseline) {
                        continue;
                    }
                    TextView option = null;
                    StringBuilder rowText = new StringBuilder().append(packageName).append("\n");
                    // The order of checks matters. A package that is not enabled reads as not
                    // found even for an UNINSTALL product, and the hidden flag only matters for
                    // products that are not uninstalls.
                    String status = !state.enabled ? "v7_not_found"
                            : product.description.equals("UNINSTALL") ? "uninstall"
                                    : state.hidden ? "unchanged" : "disable";
                    String rowLabel = TextFormatter.appendLocalized(activity, status, new Object[0], rowText);
                    // Advanced rows are checkboxes tagged with the package name. Each is kept in
                    // boxes, which the bulk selection task walks, and in the activity's
                    // checkBoxes.
                    if (activity.settings.advancedMode) {
                        option = new CheckBox(activity);
                        CheckBox box = (CheckBox) option;
                        box.setTag(packageName);
                        SelectionCheckListener checkListener = new SelectionCheckListener();
                        checkListener.activity = activity;
                        checkListener.selectedItems = selectedPackages;
                        checkListener.key = packageName;
                        checkListener.countView = selectionInfo;
                        box.setOnCheckedChangeListener(checkListener);
                        boxes.add(box);
                        activity.checkBoxes.add(box);
                    } else {
                        option = new TextView(activity);
                    }
                    option.setText(rowLabel);
                    // A package missing from the risk map is coloured as UNKNOWN.
                    MainActivity.applyRiskColor(option, riskLevels.getOrDefault(packageName, RiskLevel.UNKNOWN));
                    option.setTextSize(14);
                    option.setPadding(0, activity.dpToPx(6), 0, activity.dpToPx(6));
                    body.addView(option);
                }
                if (!list.isEmpty()) {
                    activity.addTitle(body, activity.localize("v77_dynamic_title"));
                    for (StringPair dynamicApp : list) {
                        activity.addHint(body, dynamicApp.key + "\n" + activity.localize(dynamicApp.value));
                        String openLabel = activity.localize("open_app");
                        // Each open button gets dialogHolder rather than the dialog itself,
                        // because the dialog is only created after these buttons exist.
                        app.tasks.DispatchTask openTask = new app.tasks.DispatchTask(6);
                        openTask.first = activity;
                        openTask.second = dialogHolder;
                        openTask.third = dynamicApp;
                        activity.addWideButton(body, openLabel, openTask);
                    }
                }
                CheckBox includeComparison = new CheckBox(activity);
                includeComparison.setText(activity.localize("capture_comparison"));
                body.addView(includeComparison);
                ScrollView scroller = new ScrollView(activity);
                scroller.addView(body);
                StringBuilder title = new StringBuilder();
                TextFormatter.appendLocalized(activity, "v7_basic", new Object[0], title, " · ");
                android.app.AlertDialog.Builder builder = new ScrollDialogBuilder(activity)
                        .setTitle(title.append(activity.displayName(product.id)).toString())
                        .setView(scroller)
                        .setNegativeButton(activity.localize("cancel"), null);
                String runLabel = activity.localize("v7_run_full_basic");
                // The listener holds both option checkboxes and reads their states when the run
                // button is pressed, not when the dialog is built.
                BatchApplyListener applyListener = new BatchApplyListener();
                applyListener.activity = activity;
                applyListener.profile = device;
                applyListener.selection = product;
                applyListener.optionBoxA = includeComparison;
                applyListener.optionBoxB = profileGuard;
                android.app.AlertDialog dialog = builder.setPositiveButton(runLabel, applyListener).create();
                // The array is filled before show, so any task that holds dialogHolder sees the
                // dialog before the user can press anything.
                dialogHolder[0] = dialog;
                dialog.show();
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                String selectedPath = (String) tag;
                java.util.ArrayList entries = (java.util.ArrayList) list;
                java.util.ArrayList availableEntries = (java.util.ArrayList) extra;
                java.util.LinkedHashMap conflicts = (java.util.LinkedHashMap) extra2;
                String[] loadedModel = (String[]) extra3;
                String loadedPath = (String) data;
                // A newer load replaces extendedLoadKey. Results whose key no longer matches are
                // dropped without touching the activity.
                if (selectedPath.equals(activity.extendedLoadKey)) {
                    // List.copyOf and Map.copyOf make immutable copies and throw
                    // NullPointerException on null elements, keys or values.
                    activity.candidatePackages = List.copyOf(entries);
                    activity.filteredList = List.copyOf(availableEntries);
                    activity.packageStates = Map.copyOf(conflicts);
                    // The existing selection is narrowed to what selectNonCritical returns.
                    // Selected names missing from the new load, or judged critical, drop out.
                    activity.selectedPackages2.retainAll(PackageActions.selectNonCritical(
                            availableEntries, conflicts));
                    activity.extendedProblem = loadedModel[0];
                    // A non-blank problem clears the applied filter to empty text. Otherwise the
                    // loaded path becomes the filter: a blank problem with loadedPath set gives
                    // appliedFilter equal to loadedPath.
                    activity.appliedFilter = !activity.extendedProblem.isBlank() ? "" : loadedPath;
                    activity.refreshUi();
                }
                break;
            }
            case 2: {
                MainActivity activity2 = activity;
                java.util.ArrayList<StringTriple> actions = (java.util.ArrayList<StringTriple>) list;
                String actionPath = (String) extra;
                String groupId = (String) extra2;
                HashMap<String, RiskLevel> actionRisks = (HashMap<String, RiskLevel>) data;
                java.util.LinkedHashMap<String, RecommendationRule> groupsByAction = (java.util.LinkedHashMap<String, RecommendationRule>) extra3;
                DeviceConfig device = (DeviceConfig) tag;
                MainActivity activity = activity2;
                // With no actions, only a message is shown and no dialog is built.
                if (actions.isEmpty()) {
                    activity.showMessage(activity.localize("v71_extended"),
                            activity.localize("no_changes_available"));
                    break;
                }
                // "common" gets a fixed title. Any other path looks up the profile with that id in
                // the group's rules, and orElseThrow throws NoSuchElementException when none
                // matches, so actionPath must be a valid profile id for groupId.
                String label = actionPath.equals("common")
                        ? activity.localize("v71_common_extended")
                        : activity.profileTitle(PackageActions.getProfileRules(groupId).stream()
                                .filter(profile2 -> profile2.id.equals(actionPath))
                                .findFirst().orElseThrow());
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(
                        activity.dpToPx(16),
                        activity.dpToPx(10),
                        activity.dpToPx(16),
                        activity.dpToPx(10)
                );
                activity.addHint(body, activity.localize("v71_extended_warning"));
                if (!actionPath.equals("common")) {
                    AppProfile activeProfile = PackageActions.getProfileRules(groupId).stream()
                            .filter(profile -> profile.id.equals(actionPath))
                            .findFirst().orElseThrow();
                    if (!activeProfile.warning.isBlank()) {
                        activity.addHint(body, activity.localize(activeProfile.warning));
                    }
                }
                LinkedHashSet<String> selected = new LinkedHashSet<>();
                // Preselection happens only for non-common paths in groups outside
                // SUPPORTED_DEVICES. There, every action not marked CRITICAL starts selected,
                // including actions with no risk entry, since a null lookup is not CRITICAL.
                if (!actionPath.equals("common") && !SafetyRules.SUPPORTED_DEVICES.contains(groupId)) {
                    actions.forEach(item -> {
                        if (actionRisks.get(item.name()) != RiskLevel.CRITICAL) {
                            selected.add(item.name());
                        }
                    });
                }
                TextView selectionInfo = new TextView(activity);
                // The count is set after preselection, so it already shows the initial number of
                // selected actions.
                selectionInfo.setText(activity.localize("v7_selected_count", selected.size()));
                body.addView(selectionInfo);
                java.util.ArrayList<CheckBox> boxes = new java.util.ArrayList<>();
                // Select-all and clear share selected, boxes and selectionInfo with the per-row
                // listeners, so every control edits the same state. boxes is still empty here and
                // is filled by the loop before the dialog appears.
                UniformHeightLinearLayout list = activity.createScreenConfig();
                body.addView(list);
                BatchTask selectAll = new BatchTask(1);
                selectAll.activity = activity;
                selectAll.items = actions;
                selectAll.state = actionRisks;
                selectAll.conflictList = selected;
                selectAll.warnings = boxes;
                selectAll.countView = selectionInfo;
                activity.showActionDialog(list, "select_all", selectAll);
                ActionTask clearSelection = new ActionTask(5);
                clearSelection.activity = activity;
                clearSelection.first = selected;
                clearSelection.second = boxes;
                clearSelection.third = selectionInfo;
                activity.showActionDialog(list, "clear_selection", clearSelection);
                for (StringTriple action : actions) {
                    CheckBox checkBox = new CheckBox(activity);
                    StringBuilder actionText2 = new StringBuilder().append(action.name()).append("\n");
                    // Locale.ROOT keeps the lower-cased group usable as a localization key under
                    // locales with special casing rules, such as Turkish dotted i.
                    String actionText = TextFormatter.appendLocalized(activity, action.group().toLowerCase(Locale.ROOT),
                            new Object[0], actionText2);
                    RiskLevel risk = actionRisks.getOrDefault(action.name(), RiskLevel.UNKNOWN);
                    // Only CRITICAL and OPTIONAL have their own labels. UNKNOWN, and any other
                    // risk value, uses the unknown label.
                    actionText = TextFormatter.appendLocalized(activity, risk == RiskLevel.CRITICAL
                                    ? "v77_critical"
                                    : risk == RiskLevel.OPTIONAL ? "v77_optional"
                                            : "v77_risk_unknown",
                            new Object[0], new StringBuilder().append(actionText).append("\n"));
                    // Critical actions are shown but cannot be toggled. Combined with preselection
                    // skipping them, they can never become selected through these boxes.
                    checkBox.setEnabled(risk != RiskLevel.CRITICAL);
                    // Groups are looked up by the action's summary. When one is found, its
                    // purpose, risk and recovery texts are appended one per line.
                    RecommendationRule group = groupsByAction.get(action.summary());
                    if (group != null) {
                        StringBuilder groupText = new StringBuilder();
                        groupText.append(actionText);
                        groupText.append("\n");
                        TextFormatter.appendLocalized(activity, group.purposeKey, new Object[0], groupText, "\n");
                        TextFormatter.appendLocalized(activity, group.riskKey, new Object[0], groupText, "\n");
                        actionText = TextFormatter.appendLocalized(activity, group.recoveryKey, new Object[0], groupText);
                    }
                    // Package descriptions are read once from the bundled catalog and shared afterwards;
                    // a missing or broken catalog keeps whatever was read before the failure.
                    Map descriptions = DescriptionCache.cache;
                    // The first check runs without the lock. The second check, inside the lock,
                    // ensures only one thread parses the catalog while the others reuse its map.
                    if (descriptions == null) {
                        synchronized (DescriptionCache.class) {
                            descriptions = DescriptionCache.cache;
                            if (descriptions == null) {
                                HashMap<Object, Object> loaded = new HashMap<>();
                                try (InputStream stream = activity.getAssets().open("cleanyourtv-catalog-v719.json")) {
                                    JSONArray packages = new JSONObject(
                                            new String(stream.readAllBytes(), StandardCharsets.UTF_8))
                                            .getJSONArray("packages");
                                    for (int index = 0; index < packages.length(); index++) {
                                        JSONObject entry = packages.getJSONObject(index);
                                        loaded.put(entry.getString("package"),
                                                AppHelpers.cleanDescription(entry.optString("description")));
                                    }
                                } catch (Exception ignored) {
                                }
                                // Whatever was collected, even an empty map, is stored. A failed
                                // read is therefore never retried, and later rows simply get no
                                // description.
                                descriptions = Map.copyOf(loaded);
                                DescriptionCache.cache = descriptions;
                            }
                        }
                    }
                    // Actions absent from the catalog map to an empty string, which the blank
                    // check below skips.
                    String description = (String) descriptions.getOrDefault(action.name(), "");
                    if (!description.isBlank()) {
                        actionText += "\n" + description;
                    }
                    checkBox.setText(actionText);
                    MainActivity.applyRiskColor(checkBox, risk);
                    checkBox.setTextSize(13);
                    // The check state is set before the listener is attached, so setting the
                    // initial state does not fire the listener or change the count.
                    checkBox.setChecked(selected.contains(action.name()));
                    RiskSelectionListener checkListener = new RiskSelectionListener();
                    checkListener.activity = activity;
                    checkListener.risk = risk;
                    checkListener.selected = selected;
                    checkListener.entry = action;
                    checkListener.countView = selectionInfo;
                    checkBox.setOnCheckedChangeListener(checkListener);
                    boxes.add(checkBox);
                    body.addView(checkBox);
                }
                ScrollView scroller = new ScrollView(activity);
                scroller.addView(body);
                android.app.AlertDialog.Builder builder = new ScrollDialogBuilder(activity)
                        .setTitle(activity.localize("premium_title", label))
                        .setView(scroller)
                        .setNegativeButton(activity.localize("cancel"), null);
                String reviewLabel = activity.localize("review_changes");
                // The listener receives groupId as packageName and actionPath as apkPath. It then
                // has everything it needs to review the chosen actions.
                ConfirmClickListener confirmListener = new ConfirmClickListener();
                confirmListener.activity = activity;
                confirmListener.entries = actions;
                confirmListener.selected = selected;
                confirmListener.device = device;
                confirmListener.packageName = groupId;
                confirmListener.apkPath = actionPath;
                confirmListener.label = label;
                builder.setPositiveButton(reviewLabel, confirmListener).show();
                break;
            }
            default: {
                MainActivity activity = this.activity;
                // The contract of this case is: tag is the device, extra the probe session, extra2
                // the operation, extra3 a scheduled waiter, data a shared completion flag and list
                // the callback to run afterwards.
                DeviceConfig target = (DeviceConfig) tag;
                ProbeSession probe = (ProbeSession) extra;
                FileOperation ping = (FileOperation) extra2;
                java.util.concurrent.ScheduledFuture<?> waiter = (java.util.concurrent.ScheduledFuture<?>) extra3;
                java.util.concurrent.atomic.AtomicBoolean done = (java.util.concurrent.atomic.AtomicBoolean) data;
                Runnable onDone = (Runnable) list;
                MainActivity activity2 = activity;
                DeviceConfig target2 = target;
                String success = null;
                Exception error = null;
                boolean ok = false;
                try {
                    // try-with-resources closes the connection even when verifyDevice or fetch
                    // throws. ok becomes true only after fetch returns normally.
                    try (AdbConnection connection = activity2.actionExecutor.connect(target2, probe)) {
                        connection.verifyDevice();
                        // A one-element array gives the progress sink mutable state that lives for
                        // the whole fetch.
                        long[] lastProgress = new long[] {0L};
                        EventDbTask progressSink = new EventDbTask(2);
                        progressSink.target = activity;
                        progressSink.state = lastProgress;
                        connection.sink = progressSink;
                        success = ping.fetch(connection);
                        ok = true;
                    }
                } catch (Exception exception) {
                    // On failure, success holds a user-facing message instead of a result, and
                    // error keeps the exception for the result task.
                    error = exception;
                    // A timeout is reported before a cancellation, and either is reported before
                    // the exception's own message.
                    // A TV that failed the TV or identity check ended the session itself: no cancel.
                    success = probe.timedOut ? activity.localize("timeout_unknown")
                            : probe.finished && !PackageDebloater.sanitizeErrorMessage(exception).matches("DEVICE_CHANGED|V7_NOT_TV") ? activity.localize("cancelled")
                                    : activity.describeError(exception);
                } finally {
                    // The waiter is cancelled on every path. Passing false lets it finish if it is
                    // already running instead of interrupting it.
                    waiter.cancel(false);
                }
                // The flag is shared with other holders of the same AtomicBoolean, so only the
                // first to flip it posts a result. If it is already true, this run shows nothing.
                if (done.compareAndSet(false, true)) {
                    String output = success;
                    // The result goes through runOnUiThread because views may only be touched on
                    // the UI thread.
                    ResultDialogTask resultTask = new ResultDialogTask(0);
                    resultTask.activity = activity;
                    resultTask.success = ok;
                    resultTask.target = onDone;
                    resultTask.data = output;
                    resultTask.extra = error;
                    activity.runOnUiThread(resultTask);
                }
                break;
            }
        }
    }

}
