/*
 * Builds AlertDialogs whose message and custom view share one scrolling area. setMessage and
 * setView only store their arguments. At create time both are placed in a vertical layout inside
 * an AdaptiveScrollView, which is the only view handed to the base builder. Button setters count
 * buttons, dpToPx and getVisibleHeight give pixel sizes, and every created dialog gets a
 * DialogShowListener holding this builder.
 */
package app.adb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.invoke.VarHandle;

public final class ScrollDialogBuilder extends AlertDialog.Builder {
    public final Context context;
    public AdaptiveScrollView scrollContainer;
    public View customView;
    public AlertDialog dialog;
    public CharSequence message;
    /**
     * Incremented by each positive, negative or neutral button call. Calling the same setter twice
     * counts twice.
     */
    public int buttonCount;

    public ScrollDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * setPositiveButton routes here, so both entry points count the button exactly once.
     */
    public void addPositiveButton(CharSequence label, DialogInterface.OnClickListener handler) {
        this.buttonCount++;
        super.setPositiveButton(label, handler);
    }

    @Override
    public AlertDialog create() {
        // With neither a message nor a custom view, no layout or scroll container is built and
        // scrollContainer stays null.
        if (this.message != null || this.customView != null) {
            LinearLayout content = new LinearLayout(this.context);
            content.setOrientation(LinearLayout.VERTICAL);
            // 24dp of side padding is added only with a message, and 8dp top and bottom only
            // without a custom view. At density 2.0, 24dp is 48px.
            int leftPadding = this.message != null ? this.dpToPx(24.0f) : 0;
            int topPadding = this.customView == null ? this.dpToPx(8.0f) : 0;
            int rightPadding = this.message != null ? this.dpToPx(24.0f) : 0;
            int bottomPadding = this.customView == null ? this.dpToPx(8.0f) : 0;
            content.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            if (this.message != null) {
                TextView messageView = new TextView(this.context);
                messageView.setText(this.message);
                messageView.setTextSize(16.0f);
                messageView.setTextIsSelectable(true);
                messageView.setPadding(0, this.dpToPx(4.0f), 0, this.dpToPx(8.0f));
                content.addView(messageView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            View customContent = this.customView;
            if (customContent != null) {
                // A ScrollView is unwrapped so its content goes into the shared scroll container.
                if (customContent instanceof ScrollView) {
                    ViewGroup scrollView = (ScrollView) customContent;
                    // An empty ScrollView is not unwrapped and is added as it is.
                    if (scrollView.getChildCount() > 0) {
                        customContent = scrollView.getChildAt(0);
                        scrollView.removeView(customContent);
                    }
                }
                // A view may have only one parent, and addView throws IllegalStateException
                // otherwise, so the view is detached from any current parent first.
                ViewParent parent = customContent.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(customContent);
                }
                content.addView(customContent, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            this.scrollContainer = new AdaptiveScrollView(this, this.context);
            // With fillViewport off, the content keeps its own height rather than being stretched
            // to fill the container.
            this.scrollContainer.setFillViewport(false);
            this.scrollContainer.addView(content);
            super.setView(this.scrollContainer);
        }
        // The dialog is kept in a field as well as returned.
        AlertDialog created = this.dialog = super.create();
        DialogShowListener showListener = new DialogShowListener();
        showListener.dialog = this;
        VarHandle.storeStoreFence();
        created.setOnShowListener(showListener);
        return this.dialog;
    }

    public int dpToPx(float dp) {
        // Rounds dp times density, e.g. 8dp at density 1.5 gives 12px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int getVisibleHeight() {
        Rect frame = new Rect();
        // With an Activity context, the window's visible display frame is used. A zero-height
        // frame, or any other context, falls back to the full display height in pixels.
        if (this.context instanceof Activity) {
            ((Activity) this.context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            if (frame.height() > 0) {
                return frame.height();
            }
        }
        return this.context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence text) {
        this.message = text;
        return this;
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener handler) {
        this.buttonCount++;
        super.setNegativeButton(label, handler);
        return this;
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener handler) {
        this.buttonCount++;
        super.setNeutralButton(label, handler);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener handler) {
        this.addPositiveButton(label, handler);
        return this;
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        this.customView = view;
        return this;
    }
}
