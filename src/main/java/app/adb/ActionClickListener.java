/*
 * Reacts to a tap on an action button by building an ActionTask of kind 2 that carries the
 * activity, the selected device and the stored key code. The task runs at once, or, for the power
 * key, only after the user confirms.
 */
package app.adb;

import android.view.KeyEvent;
import android.view.View;

import app.ActionTask;
import dev.tvdebloater.adbprobe.MainActivity;

/**
 * Sends a key action to the selected device. A click is ignored while jobRunning is set.
 */
public final class ActionClickListener implements View.OnClickListener {
        public MainActivity activity;
        public int actionId;

        @Override
        public final void onClick(View v) {
            MainActivity main = activity;
            int actionId = this.actionId;
            if (main.jobRunning) return;
            DeviceConfig device = main.getSelectedDevice();
            ActionTask task = new ActionTask(2);
            task.owner = main;
            task.payload = device;
            task.index = actionId;
            // Only KEYCODE_POWER goes through showConfirm, which receives the prepared task
            // instead of running it. Every other key code runs the task directly inside onClick,
            // on the thread that delivered the click.
            if (actionId == KeyEvent.KEYCODE_POWER) main.showConfirm(
                "power",
                main.localize(
                    "power_warning"
                ),
                task
            );
            else task.run();
        }

    }
