/*
 * Window-insets callback with two behaviours picked by kind: kind 0 asks a dialog's scroll
 * container to lay out again, and any other kind pads the view of a MainActivity page. In both
 * cases the insets are returned unchanged.
 */
package app.adb;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import dev.tvdebloater.adbprobe.MainActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public Object owner;

    public InsetsPaddingListener(final int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
        // Kind 0 expects owner to be a ScrollDialogBuilder and any other kind a MainActivity,
        // so the owner must be set to match or the cast fails.
        switch (this.kind) {
            case 0: {
                final ScrollDialogBuilder activityDialogBuilder = (ScrollDialogBuilder) this.owner;
                // A new layout pass makes the container measure again against the changed window;
                // a dialog without a container is skipped.
                if (activityDialogBuilder.scrollContainer != null) {
                    activityDialogBuilder.scrollContainer.requestLayout();
                    break;
                }
                break;
            }
            default: {
                final MainActivity activity = (MainActivity) this.owner;
                // The IME is included, so the bottom padding also clears an open keyboard.
                final Insets insets2 = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                // Horizontal padding is the inset plus 6dp on the gamepad page and 16dp elsewhere:
                // a 48px left inset at density 2 gives 48 + 32 = 80px.
                view.setPadding(
                        insets2.left + activity.dpToPx(activity.currentPage.equals("gamepad") ? 6 : 16),
                        insets2.top,
                        insets2.right + activity.dpToPx(activity.currentPage.equals("gamepad") ? 6 : 16),
                        insets2.bottom);
                break;
            }
        }
        // The insets are returned as received, so child views still get them.
        return insets;
    }
}
