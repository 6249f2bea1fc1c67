/*
 * Reacts to a dialog button for the main activity in one of three ways chosen by mode: undoing one
 * entry, showing a technical reason, or opening the apps page searched for a rule's package.
 */
package app.adb;

import android.content.DialogInterface;

import app.text.TextFormatter;
import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * Mode decides how payload is read: 0 expects a JSONObject, 1 a String, anything else a
 * RecommendationRule; a mismatched payload throws ClassCastException on click.
 */
public final class PayloadClickHandler implements DialogInterface.OnClickListener {
  public final int mode;
  public MainActivity activity;
  public Object payload;

  public PayloadClickHandler(int mode) {
    this.mode = mode;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0 -> {
        MainActivity owner = activity;
        JSONObject item = (JSONObject) payload;
        DeviceStore deviceStore = MainActivity.appComponent;
        // List.of rejects a null element, so payload must be non-null here.
        owner.undoEntries(List.of(item));
        return;
      }
      case 1 -> {
        MainActivity owner = activity;
        String reason = (String) payload;
        DeviceStore deviceStore = MainActivity.appComponent;
        String title = owner.localize("details");
        StringBuilder body = new StringBuilder();
        TextFormatter.appendLocalized(owner, "technical_reason", new Object[0], body, "\n");
        // The localized technical_reason text comes first, then the raw reason.
        body.append(reason);
        owner.showMessage(title, body.toString());
        return;
      }
      default -> {
        MainActivity owner = activity;
        RecommendationRule record = (RecommendationRule) payload;
        // Both fields are assigned before showPage is called, so they are in place when the page
        // is shown; which is ignored.
        owner.retryCount = 2;
        owner.searchQuery = record.packageName;
        owner.showPage("apps");
        return;
      }
    }
  }
}
