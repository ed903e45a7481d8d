/*
 * Grid menu for the pad read mode panel, built like the phone menu but inflating the pad grid. In
 * portrait, measuring is left to GridMenuLayout, while onLayout places the cells itself using the
 * pad cell width. In other orientations, both measuring and layout are done here with the regular
 * cell width. setWindowOrientation stores the orientation that picks these branches and, in either
 * case, gives the view the landscape menu height and three columns.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.org.chromium.chrome.browser.menu.GridMenuLayout;

public class ReadModeCustomMenuViewPad extends GridMenuLayout {
    private View rootView;
    private LinearLayout.LayoutParams rowParams;
    private Context context;
    /**
     * Stays 0 until setWindowOrientation runs, so the non-portrait branches are used until then.
     */
    private int orientation;
    public ReadModeCustomMenuViewPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Inflating with this view as the attached root returns this view, so rootView is the menu
        // itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.readmode_menu_grid_pad, this);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int childrenCount = getChildCount();
            if (childrenCount == 0)
                return;
            int w = r - l - getPaddingLeft() - getPaddingRight();
            int h = b - t - getPaddingTop() - getPaddingBottom();
            int actualWidth = context.getResources().getDimensionPixelOffset(
                    R.dimen.readmode_menu_cell_width_pad);
            // In this branch rowCount is whatever the inherited measure left in it; every row gets
            // an equal share of the inner height.
            int actualHeight = h / rowCount;
            if (actualWidth < 0) {
                actualWidth = 0;
            }
            if (actualHeight < 0) {
                actualHeight = 0;
            }

            // Splits the leftover width into columnCount + 1 equal gaps. With w=900, a 240 px cell
            // and 3 columns, the gap is (900-720)/4=45, so column 1 starts at padding + 240 + 90.
            // If the cells are wider than w, the gap goes negative and the cells shift left.
            int horizontalSpace = (w - columnCount * actualWidth) / (columnCount + 1);
            for (int i = 0; i < childrenCount; ++i) {
                View child = getChildAt(i);
                final int column = i % columnCount;
                final int row = i / columnCount;
                int left = getPaddingLeft() + column * actualWidth + horizontalSpace * (column + 1);
                int top = getPaddingTop() + row * actualHeight;
                child.layout(left, top, left + actualWidth, top + actualHeight);
            }
        } else {
            int childrenCount = getChildCount();
            if (childrenCount == 0)
                return;
            int w = r - l - getPaddingLeft() - getPaddingRight();
            int h = b - t - getPaddingTop() - getPaddingBottom();
            int actualWidth = context.getResources().getDimensionPixelOffset(
                    R.dimen.readmode_menu_cell_width);
            // rowCount here comes from the last pass through this class's custom onMeasure branch.
            int actualHeight = h / rowCount;
            if (actualWidth < 0) {
                actualWidth = 0;
            }
            if (actualHeight < 0) {
                actualHeight = 0;
            }

            int horizontalSpace = (w - columnCount * actualWidth) / (columnCount + 1);
            for (int i = 0; i < childrenCount; ++i) {
                View child = getChildAt(i);
                final int column = i % columnCount;
                final int row = i / columnCount;
                int left = getPaddingLeft() + column * actualWidth + horizontalSpace * (column + 1);
                int top = getPaddingTop() + row * actualHeight;
                child.layout(left, top, left + actualWidth, top + actualHeight);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(
                    getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
            int modeHeight = getMeasuredHeight();
            int childrenCount = getChildCount();
            if (childrenCount == 0)
                return;
            final int childrenCountToLock = columnCount;
            // Rounds up, so 7 children in 3 columns give 3 rows.
            rowCount = (childrenCount % childrenCountToLock == 0) ? childrenCount
                    / childrenCountToLock : childrenCount / childrenCountToLock + 1;
            int actualWidth = context.getResources().getDimensionPixelOffset(R.dimen.readmode_menu_cell_width);
            int actualHeight = (modeHeight - getPaddingTop() - getPaddingBottom()) / rowCount;
            if (actualHeight < 0) {
                actualHeight = 0;
            }
            if (actualWidth < 0) {
                actualWidth = 0;
            }
            // Every child gets the same exact cell size, whatever it asks for.
            int childWidthSpec = MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY);
            for (int i = 0; i < childrenCount; ++i) {
                View child = getChildAt(i);
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    public void setWindowOrientation(int orientation) {
        this.orientation = orientation;
        // Both orientations get the same height and column count. Only the stored orientation
        // differs, and it selects the measure and layout branches.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelOffset(R.dimen.readmode_menu_height_landscape));
            rootView.setLayoutParams(rowParams);
            setColumnCount(3);
        } else {
            rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelOffset(R.dimen.readmode_menu_height_landscape));
            rootView.setLayoutParams(rowParams);
            setColumnCount(3);
        }

    }
}
