/*
 * Updates the main screen for a speech session. Actions 0 and 1 only post a copy of this task to
 * the UI thread, as action 2 or 3, carrying the same activity and session. Action 2 enables cancel
 * and shows the listening status. Action 3 and any higher value disable cancel and show working.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

// Shows on the UI thread whether a speech session is listening or working.
public final class ListeningStateTask implements Runnable {
    public final int action;
    public MainActivity activity;
    public SpeechSession session;

    public ListeningStateTask(int action) { this.action = action; }

    @Override public final void run() {
        switch (this.action) {
    case 0: { ListeningStateTask update = new ListeningStateTask(2); update.activity = activity; update.session = session; activity.runOnUiThread(update); return; }
    case 1: { ListeningStateTask update = new ListeningStateTask(3); update.activity = activity; update.session = session; activity.runOnUiThread(update); return; }
    // Both display branches act only while this session is still activeWorker and the activity is
    // alive, so a late update from an older session changes nothing.
    case 2: if (activity.activeWorker == session && !activity.isDestroyed()) {
                if (activity.cancelButton != null) activity.cancelButton.setEnabled(true);
                activity.showStatus(activity.localize("v71_listening"));
            }
                return;
    default: if (activity.activeWorker == session && !activity.isDestroyed()) {
                if (activity.cancelButton != null) activity.cancelButton.setEnabled(false);
                activity.showStatus(activity.localize("working"));
            }
        }
    }
}
