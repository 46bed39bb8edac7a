/*
 * A ViewGroup that places up to columnCount children side by side in equal-width cells, with the
 * row height derived from the width and a ratio. onMeasure sizes each cell and the row from the
 * width given by the parent, and onLayout positions children left to right; children beyond
 * columnCount are neither measured nor laid out.
 */
package de.melratix.androidapp.view.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GridRow extends ViewGroup {

    private final int columnCount;

    private final float ratio_height;

    private final float ratio;

    /**
     * With columns 3 and ratio 1.5 each cell gets a third of the width and the height is width
     * times 0.5, so a 300 px row has 100 px cells 150 px tall.
     */
    public GridRow(final Context context, final int columns, final double ratio) {
        super(context);

        this.columnCount = columns;
        this.ratio_height = (float) (ratio / columns);
        this.ratio = (float) (1.0 / columns);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the width size is read; the parent's height spec is ignored, so the row always
        // measures exactly finalHeight tall.
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int finalHeight = Math.round(originalWidth * ratio_height);
        final int finalWidth = Math.round(originalWidth * ratio);

        final int finalWidthSpec = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY);
        final int widthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
        final int finalHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < this.columnCount; i++) {
            final View child = getChildAt(i);
            if (child == null) {
                // No more children to measure
                break;
            }
            child.measure(widthSpec, finalHeightSpec);
        }

        super.onMeasure(finalWidthSpec, finalHeightSpec);

    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
                            final int b) {

        final int top = getTop();

        final int childWidth = (int) (((float) (r - l)) / this.columnCount);

        int left = 0;

        for (int i = 0; i < this.columnCount; i++) {
            final View child = getChildAt(i);
            if (child == null) {
                // No more children to lay out
                break;
            }
            child.layout(left, t - top, left + childWidth, b - top);
            left = left + childWidth;
        }

    }

}
