/*
 * Handles the back and next buttons of a five-step guide (steps 0 to 4). Kind 0 steps back or, at
 * step 0, only triggers a preview; any other kind steps forward and, on the last step, records the
 * guide as done and opens the start page.
 */
package app.adb;

import android.content.DialogInterface;

import app.devicestore.DeviceStore;

import dev.tvdebloater.adbprobe.MainActivity;

public final class GuideStepListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public int step;
    public final int kind;

    public GuideStepListener(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final int kind = this.kind;
        final MainActivity activity = this.activity;
        final int step = this.step;
        switch (kind) {
            case 0: {
                final DeviceStore appComponent = MainActivity.appComponent;
                if (step > 0) {
                    activity.showGuideStep(step - 1);
                    break;
                }
                // At step 0 there is no earlier step, so only the preview is triggered.
                activity.triggerPreview();
                break;
            }
            default: {
                final DeviceStore appComponent2 = MainActivity.appComponent;
                if (step < 4) {
                    activity.showGuideStep(step + 1);
                    break;
                }
                // The flag is stored in the "ui" preferences before the page is chosen.
                activity.getSharedPreferences("ui", 0).edit().putBoolean("v4_guide_done", true).apply();
                // canOperate leads to "connection"; otherwise the page is "profile_connect" when
                // the selected profile matches a known entry and "profile_start" when it does not.
                activity.showPage(activity.canOperate ? "connection" : ProcessParser.anyEntryMatches(activity.selectedProfile) ? "profile_connect" : "profile_start");
                activity.triggerPreview();
                break;
            }
        }
    }
}
