/*
 * Runs pairing with the assigned host, port, code and session, and turns success or any exception
 * into text and a flag for ResultDialogTask 0, which is posted to the UI thread. Exceptions are
 * caught here, not thrown from run.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

/** Pairs with a device off the UI thread, then posts the outcome to the UI thread. */
public final class PairTask implements Runnable {
    public MainActivity activity;
    public String host;
    public int port;
    public String pairingCode;
    public ProbeSession session;

    @Override
    public final void run() {
        var a = activity;
        var h = host;
        var p = port;
        var id = pairingCode;
        var c = session;
        var success = false;
        String resultText;
        try {
            a.actionExecutor.pair(h, p, id, c);
            success = true;
            resultText = a.localize("paired");
        } catch (Exception exception) {
            resultText = a.describeError(exception);
        }
        var report = new ResultDialogTask(0);
        report.activity = a;
        report.success = success;
        report.data = resultText;
        a.runOnUiThread(report);
    }
}
