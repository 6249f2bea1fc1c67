/*
 * Refreshes the activity's UI on any editor action from the text field. Returns true, marking the
 * action as handled whatever its id.
 */
package app.adb;

import android.view.KeyEvent;
import android.widget.TextView;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

public final class EnterKeyListener implements TextView.OnEditorActionListener {
    public MainActivity activity;

    @Override
    public final boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        DeviceStore store = MainActivity.appComponent;
        activity.refreshUi();
        return true;
    }
}
