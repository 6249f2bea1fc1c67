/*
 * Moves a status key onto the UI thread: accept packs the activity, session and key into
 * DispatchTask(1) and posts it with runOnUiThread, so it may be called from a background thread.
 */
package app.adb;

import android.app.Activity;

import app.tasks.DispatchTask;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.function.Consumer;

public final class ActivityStringConsumer implements Consumer<String> {
    public MainActivity activity;
    public ProbeSession state;

    @Override
    public final void accept(String statusKey) {
        Activity host = activity;
        ProbeSession session = state;
        String text = statusKey;
        DispatchTask task = new DispatchTask(1);
        task.first = host;
        task.second = session;
        task.third = text;
        host.runOnUiThread(task);
    }
}
