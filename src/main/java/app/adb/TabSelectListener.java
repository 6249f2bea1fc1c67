/*
 * Handles a tab tap by storing the tab index in retryCount, re-rendering the content area, then
 * recolouring the buttons in the row.
 */
package app.adb;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import dev.tvdebloater.adbprobe.MainActivity;

public final class TabSelectListener implements View.OnClickListener {
    public MainActivity activity;
    public int index;
    public LinearLayout container;

    @Override
    public void onClick(View view) {
        // Taps are ignored while jobRunning is set.
        if (activity.jobRunning) {
            return;
        }
        activity.retryCount = index;
        activity.renderContent(activity.contentContainer);
        // Every child must be a Button; only the tapped index gets dark text on the accent
        // background, and the others get light text on a dark background.
        for (int i = 0; i < container.getChildCount(); i++) {
            Button b = (Button) container.getChildAt(i);
            b.setTextColor(i == index ? 0xFF10171C : 0xFFA6BAC6);
            b.setBackground(activity.createBackground(i == index ? 0xFF38DBC4 : 0xFF1B2832));
        }
    }
}
