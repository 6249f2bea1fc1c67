/*
 * LinearLayout that gives every visible child the height of its tallest visible child. After the
 * normal measure it re-measures each visible child at its measured width and the maximum height,
 * then recomputes its own height from those uniform heights. Gone children are skipped in every
 * pass.
 */
package app.adb;

import android.view.View;
import android.widget.LinearLayout;

import dev.tvdebloater.adbprobe.MainActivity;

public final class UniformHeightLinearLayout extends LinearLayout {
    public UniformHeightLinearLayout(final MainActivity activity, final boolean vertical) {
        super(activity);
        this.setOrientation(vertical ? VERTICAL : HORIZONTAL);
        this.setBaselineAligned(false);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Gone children keep 0 in this array, so they never raise the maximum.
        final int[] array = new int[this.getChildCount()];
        for (int i = 0; i < this.getChildCount(); ++i) {
            if (this.getChildAt(i).getVisibility() != View.GONE) {
                array[i] = this.getChildAt(i).getMeasuredHeight();
            }
        }
        int maxChildHeight = 0;
        for (final int max : array) {
            maxChildHeight = Math.max(maxChildHeight, max);
        }
        int totalHeight = this.getPaddingTop() + this.getPaddingBottom();
        for (int j = 0; j < this.getChildCount(); ++j) {
            final View child = this.getChildAt(j);
            if (child.getVisibility() != View.GONE) {
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Width stays exactly as first measured; only the height is forced.
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY));
                // Orientation 1 is vertical: heights add up, as padding 8 + 8 with children of 40
                // and 60 gives 16 + 60 + 60 = 136. Horizontal keeps only the largest padding +
                // height + margins.
                if (this.getOrientation() == 1) {
                    totalHeight = totalHeight + maxChildHeight + layoutParams.topMargin + layoutParams.bottomMargin;
                } else {
                    totalHeight = Math.max(totalHeight, this.getPaddingTop() + this.getPaddingBottom() + maxChildHeight + layoutParams.topMargin + layoutParams.bottomMargin);
                }
            }
        }
        // The width keeps super's result and its state; the height is at least the suggested
        // minimum and is resolved against the parent's spec.
        this.setMeasuredDimension(this.getMeasuredWidthAndState(), View.resolveSizeAndState(Math.max(this.getSuggestedMinimumHeight(), totalHeight), heightMeasureSpec, 0));
    }
}
