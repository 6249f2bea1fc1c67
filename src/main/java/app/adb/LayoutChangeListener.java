package app.adb;

import android.view.View;

/** Runs task again on every layout change of the view it is added to. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public Runnable task;

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        task.run();
    }
}
