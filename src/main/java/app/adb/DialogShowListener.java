/*
 * When the dialog appears, runs a UiTask once against the dialog builder, passing an int pair that
 * starts at {-1, -1}. It then registers the same task on the window's decor view so the task runs
 * again on each layout change. The same array goes to every run. If the window is null, only the
 * first run happens.
 */
package app.adb;

import android.content.DialogInterface;
import android.view.View;

import app.UiTask;

import java.lang.invoke.VarHandle;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public ScrollDialogBuilder dialog;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ScrollDialogBuilder scrollDialogBuilder = this.dialog;
        int[] layout = new int[]{-1, -1};
        UiTask uiTask = new UiTask(1);
        uiTask.target = scrollDialogBuilder;
        uiTask.arg = layout;
        VarHandle.storeStoreFence();
        uiTask.run();
        if (scrollDialogBuilder.dialog.getWindow() != null) {
            View decorView = scrollDialogBuilder.dialog.getWindow().getDecorView();
            LayoutChangeListener listener = new LayoutChangeListener();
            listener.task = uiTask;
            VarHandle.storeStoreFence();
            decorView.addOnLayoutChangeListener(listener);
        }
    }
}
