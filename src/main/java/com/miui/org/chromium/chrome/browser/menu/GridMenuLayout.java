/*
 * Arranges its children in a grid of equal cells. onMeasure derives rowCount from the child count
 * and columnCount, raised to at least minimumRowCount, and measures each child to exactly one
 * cell. onLayout then places the children row by row, mirrored in RTL, using the rowCount stored
 * by the last onMeasure.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import miui.globalbrowser.common.util.LocaleUtils;

/**
 * 表格布局  每个item大小相同，平均分配容器
 */
public class GridMenuLayout extends ViewGroup {
    /**
     * Kept at 1 or more by setColumnCount, because both the measure and layout passes divide by
     * it.
     */
    protected int columnCount = 1;
    protected int rowCount;
    private int minimumRowCount = 0;

    public GridMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child i goes to column i % columnCount and row i / columnCount, and in RTL the start offset
     * is measured from the right edge. Example: a width of 400 with no padding and 4 columns gives
     * 100 px cells, and child 1 in RTL spans 200 to 300.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean isRTL = LocaleUtils.isRtl(this);

        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        final int width = r - l - getPaddingStart() - getPaddingEnd();
        final int height = b - t - getPaddingTop() - getPaddingBottom();
        int column = width / columnCount;
        int row = height / rowCount;
        if (column < 0) {
            column = 0;
        }

        if (row < 0) {
            row = 0;
        }

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            int colIndex = i % columnCount;
            int rowIndex = i / columnCount;
            int childL = getPaddingStart() + column * colIndex;
            int childT = getPaddingTop() + row * rowIndex;

            // Rows after the first pass their row index to MenuItemView children. First-row
            // children are not updated.
            if (rowIndex > 0 && childView instanceof MenuItemView) {
                MenuItemView menuItemView = (MenuItemView) childView;
                menuItemView.setRowPosition(rowIndex);
            }

            if (isRTL) {
                int rl = r - l - childL;
                childView.layout(rl - column, childT, rl, childT + row);
            } else {
                childView.layout(childL, childT, childL + column, childT + row);
            }
        }
    }

    /**
     * rowCount is the ceiling of childCount / columnCount, raised to minimumRowCount. Example: 7
     * children in 4 columns give 7 / 4 + 1 = 2 rows; with a minimumRowCount of 3 it becomes 3, and
     * the last row stays empty.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid's own size comes from the default ViewGroup measurement of the incoming specs,
        // so children never affect it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int parentWidth = getMeasuredWidth();
        final int parentHeight = getMeasuredHeight();
        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }

        if (childCount % columnCount == 0) {
            rowCount = childCount / columnCount;
        } else {
            rowCount = childCount / columnCount + 1;
        }

        if (rowCount < minimumRowCount) {
            rowCount = minimumRowCount;
        }

        final int width = parentWidth - getPaddingLeft() - getPaddingRight();
        final int height = parentHeight - getPaddingTop() - getPaddingBottom();
        int column = width / columnCount;
        int rows = height / rowCount;
        if (rows < 0) {
            rows = 0;
        }

        if (column < 0) {
            column = 0;
        }

        int cw = MeasureSpec.makeMeasureSpec(column, MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(rows, MeasureSpec.EXACTLY);

        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            child.measure(cw, ch);
        }
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        if (columnCount <= 0) {
            this.columnCount = 1;
        }
    }

    /**
     * Negative values are clamped to 0, which turns the minimum off.
     */
    public void setMinimumRowCount(int minimumRowCount) {
        this.minimumRowCount = minimumRowCount;

        if (minimumRowCount < 0) {
            this.minimumRowCount = 0;
        }
    }

}
