/*
 * Posted with a device and its shell output. Case 0 hands both to showShellResult. Any other
 * caseIndex refreshes the buttons and may update the status label.
 */
package app.adb;

import android.widget.TextView;

import dev.tvdebloater.adbprobe.MainActivity;

public final class RefreshTask implements Runnable {
    public final int caseIndex;

    public RefreshTask(int caseIndex) {
        this.caseIndex = caseIndex;
    }

        public MainActivity activity;
        public DeviceConfig target;
        public ShellOutput result;

        @Override
        public final void run() {
            switch (caseIndex) {
        case 0:
            MainActivity.showShellResult(activity, target, result);
            break;
        default:
            MainActivity activity2 = activity;
            DeviceConfig shellTarget = target;
            ShellOutput output = result;
            activity2.updateButtons();
            // Output is written only while the shell page shows the same device id that produced
            // it, so a late result never lands under another device.
            if (activity2.currentPage.equals("shell")
                    && activity2.selectedDevice != null
                    && activity2.selectedDevice.id.equals(shellTarget.id)) {
                TextView statusLabel = activity2.statusLabel;
                if (statusLabel != null) {
                    statusLabel.setText(activity2.formatShellOutput(output));
                }
            }
            break;
            }
        }

}
