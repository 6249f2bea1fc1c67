/*
 * Limits a dialog's scroll area so its height never exceeds the visible screen height minus a
 * title reserve, the button bar and a fixed margin. On each measure it asks the
 * ScrollDialogBuilder for the visible height and the dp conversion, and reads the dialog's buttons
 * when the dialog exists. The result is passed to ScrollView as an AT_MOST height, so shorter
 * content still wraps.
 */
package app.adb;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

public final class AdaptiveScrollView extends ScrollView {
    public final ScrollDialogBuilder helper;

    public AdaptiveScrollView(final ScrollDialogBuilder helper, final Context context) {
        super(context);
        this.helper = helper;
    }

    // Caps the height so the title, the button bar and the margins still fit on screen.
    @Override
    public final void onMeasure(final int frameWidth, final int heightMeasureSpec) {
        final ScrollDialogBuilder helper = this.helper;
        final int visibleHeight = helper.getVisibleHeight();
        // Title reserve is 88dp scaled by the font scale, capped at 1.8: scale 1.0 gives 88dp,
        // scale 2.0 gives 158.4dp.
        final int n = helper.dpToPx(Math.min(1.8f, this.getResources().getConfiguration().fontScale) * 88.0f);
        int n2 = 0;
        if (helper.dialog != null) {
            View button;
            // -1 is the positive button; the negative button (-2) is the fallback when no positive
            // button exists.
            if ((button = helper.dialog.getButton(-1)) == null) {
                button = helper.dialog.getButton(-2);
            }
            int measuredHeight;
            // The real button-bar height is used only once that bar has been measured; before
            // that, or with no dialog, 56dp per button (same font-scale cap) times buttonCount is
            // used.
            if (button != null && button.getParent() instanceof View && ((View) button.getParent()).getMeasuredHeight() > 0) {
                measuredHeight = ((View) button.getParent()).getMeasuredHeight();
            } else {
                measuredHeight = helper.dpToPx(Math.min(1.8f, helper.context.getResources().getConfiguration().fontScale) * 56.0f) * helper.buttonCount;
            }
            n2 = measuredHeight;
        } else {
            n2 = helper.dpToPx(Math.min(1.8f, helper.context.getResources().getConfiguration().fontScale) * 56.0f) * helper.buttonCount;
        }
        final int dpToPx = helper.dpToPx(24.0f);
        // A non-UNSPECIFIED parent spec also caps the height at its size; Integer.MIN_VALUE is
        // AT_MOST. Example: visible 2000px, reserve 264, buttons 168, margin 72 gives 1496px, and
        // a 1200px parent spec brings it to 1200. Every term is clamped at zero, so the height is
        // never negative.
        super.onMeasure(
                frameWidth,
                MeasureSpec.makeMeasureSpec(
                        Math.max(
                                0, MeasureSpec.getMode(heightMeasureSpec) != 0
                                        ? Math.min(
                                        Math.max(0, Math.min(visibleHeight, visibleHeight - Math.max(0, n) - Math.max(0, n2) - Math.max(0, dpToPx))),
                                        MeasureSpec.getSize(heightMeasureSpec))
                                        : Math.max(0, Math.min(visibleHeight, visibleHeight - Math.max(0, n) - Math.max(0, n2) - Math.max(0, dpToPx)))),
                        Integer.MIN_VALUE));
    }
}
