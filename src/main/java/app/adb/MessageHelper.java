/*
 * Localizes a message key with no format arguments and shows the result as the held activity's
 * status.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

public final class MessageHelper {
    public MainActivity activity;

    public void showMessage(String messageKey) {
        MainActivity currentActivity = this.activity;
        currentActivity.showStatus(currentActivity.localize(messageKey, new Object[0]));
    }
}
