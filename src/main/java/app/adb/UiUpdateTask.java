/*
 * A Runnable that applies one screen update on the activity, chosen by kind. It can show a journal
 * entry parsed from JSON, show a package list, end a busy state with a message or error, or clear
 * the selection after a batch and summarize the results. payload must match the kind: a
 * JSONObject, a List, a String, or an array of Lists whose first element is summarized.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable posted for a screen update. kind picks the update, and payload's type depends on it.
 */
public final class UiUpdateTask implements Runnable {
  public MainActivity activity;
  public boolean flag;
  public Object payload;
  public final int kind;

  public UiUpdateTask(int kind) {
    this.kind = kind;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    switch (kind) {
      case 0 -> {
        JSONObject response = (JSONObject) payload;
        // With flag set, the JSON describes one shell run and is rendered as a ShellOutput;
        // otherwise it holds a list of per-package results.
        if (flag) {
          ShellOutput result = new ShellOutput(response.optString("target"));
          try {
            String stdout = response.optString("stdout");
            Charset charset = StandardCharsets.UTF_8;
            // stdout goes to channel 1 and stderr to channel 2, both encoded as UTF-8. Missing
            // keys yield empty strings from optString.
            result.append(1, stdout.getBytes(charset));
            result.append(2, response.optString("stderr").getBytes(charset));
          } catch (Exception e) {
            // Keep whatever output was appended
          }
          // exitCode stays null when the key is absent or holds JSON null, so a missing code is
          // distinct from 0.
          result.exitCode =
              response.has("exitCode") && !response.isNull("exitCode")
                  ? Integer.valueOf(response.optInt("exitCode"))
                  : null;
          result.legacy = response.optBoolean("legacy");
          result.truncated = response.optBoolean("truncated");
          result.failure = response.optString("failure");
          activity.showMessage(activity.localize("journal"), activity.formatShellOutput(result));
        } else {
          ArrayList list = new ArrayList<>();
          JSONArray results = response.optJSONArray("results");
          if (results != null) {
            for (int i = 0; i < results.length(); i++) {
              JSONObject item = results.optJSONObject(i);
              if (item != null) {
                // A result entry without a "result" field is shown as pending.
                list.add(
                    new ChangeResult(
                        item.optString("package"),
                        item.optString("action"),
                        null,
                        null,
                        item.optString("result", "pending"),
                        item.optString("detail")));
              }
            }
          }
          // When no result entry is parsed, the localized status is shown instead, with "unknown"
          // as the fallback key.
          activity.showMessage(
              activity.localize("journal"),
              list.isEmpty()
                  ? activity.localize(response.optString("status", "unknown"))
                  : activity.buildSummaryText(list));
        }
      }
      case 1 ->
          activity.showPackages((List) payload, flag);
      case 2 -> {
        String message = (String) payload;
        // A destroyed activity gets no update. Otherwise busy is cleared first, and flag chooses
        // an error dialog over a plain message.
        if (!activity.isDestroyed()) {
          activity.setBusy(false);
          if (flag) {
            activity.showErrorDialog(message);
          } else {
            activity.showMessage(message);
          }
        }
      }
      default -> {
        List[] lists = (List[]) payload;
        activity.selectedPackages.clear();
        activity.expandedItems.clear();
        activity.refreshUi();
        // Content is re-rendered only when the apps page is the current one. flag chooses whether
        // the summary is titled basic or recovery.
        if (activity.currentPage.equals("apps")) {
          activity.renderContent(activity.contentContainer);
        }
        activity.showMessage(
            activity.localize(flag ? "v7_basic" : "v7_recovery"),
            activity.buildSummaryText(lists[0]));
      }
    }
  }
}
