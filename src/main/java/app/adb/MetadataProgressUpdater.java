package app.adb;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.crypto.ProductResponse;

import dev.tvdebloater.adbprobe.MainActivity;

public final class MetadataProgressUpdater implements Runnable {
    public ProductResponse holder;
    public String deviceId;
    public int current;
    public int total;
    public String packageName;

    @Override
    public void run() {
        MainActivity activity = (MainActivity) holder.activity;
        // Updates are dropped if the activity is destroyed, no device is selected or its id
        // differs from deviceId, the apps page is not shown, or jobRunning is set.
        if (activity.isDestroyed() || activity.selectedDevice == null
            || !activity.selectedDevice.id.equals(deviceId)
            || !activity.currentPage.equals("apps") || activity.jobRunning) return;
        activity.emptyLabel.setText(activity.localize("metadata_progress", current, total));
        if (activity.contentContainer == null) return;
        // While a search is active, the whole list is rebuilt rather than one row patched.
        if (!activity.searchQuery.isBlank()) {
            activity.renderContent(activity.contentContainer);
            return;
        }
        View view = activity.contentContainer.findViewWithTag(packageName);
        // The row is assumed to hold an ImageView at child 0 and a LinearLayout of two TextViews
        // at child 1. packageName is used as the view tag and as the key for the icon and label.
        if (view instanceof LinearLayout row) {
            ((ImageView) row.getChildAt(0)).setImageDrawable(activity.appLabels.iconFor(packageName));
            LinearLayout texts = (LinearLayout) row.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(activity.appLabels.labelFor(packageName));
            ((TextView) texts.getChildAt(1)).setText(packageName);
        }
    }
}
