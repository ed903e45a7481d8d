/*
 * Grid menu for the phone read mode panel: a GridMenuLayout whose cells are inflated from a grid
 * layout into itself. setWindowOrientation stores the orientation, resizes this view, sets the
 * exit label's bottom margin, picks a day or night background and sets 3 or 4 columns. In
 * portrait, measuring and layout are left to GridMenuLayout. In any other orientation, onMeasure
 * computes rowCount and sizes every child to one fixed cell, and onLayout uses that rowCount to
 * spread the cells with equal gaps.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.menu.GridMenuLayout;

public class ReadModeCustomMenuView extends GridMenuLayout {
    /**
     * Inflating with this view as the attached root returns this view, so setLayoutParams on
     * rootView sizes the menu itself.
     */
    private View rootView;
    private LinearLayout.LayoutParams rowParams;
    private FrameLayout.LayoutParams footerParams;
    private Context context;
    private View footerView;
    private View backgroundView;
    /**
     * Stays 0 until setWindowOrientation runs. 0 differs from ORIENTATION_PORTRAIT, so the custom
     * measure and layout path is used until then.
     */
    private int orientation;

    public ReadModeCustomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.readmode_menu_grid, this);
        backgroundView = rootView.findViewById(R.id.readmode_panel_exit);
        footerView = rootView.findViewById(R.id.readmode_label_exit);
        // A single params object: setWindowOrientation changes only its bottom margin and
        // reapplies it to footerView.
        footerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.gravity = Gravity.BOTTOM;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.onLayout(changed, l, t, r, b);
        } else {
            // With no children there is nothing to place, and the early return also skips the
            // later row-height division.
            int childrenCount = getChildCount();
            if (childrenCount == 0)
                return;
            int w = r - l - getPaddingLeft() - getPaddingRight();
            int h = b - t - getPaddingTop() - getPaddingBottom();
            int actualWidth = context.getResources().getDimensionPixelOffset(R.dimen.readmode_menu_cell_width);
            // rowCount comes from the last pass through onMeasure's custom branch; every cell gets
            // an equal share of the inner height.
            int actualHeight = h / rowCount;
            if (actualWidth < 0) {
                actualWidth = 0;
            }
            if (actualHeight < 0) {
                actualHeight = 0;
            }

            // Splits the leftover width into columnCount + 1 equal gaps. With w=1000, a 200 px
            // cell and 4 columns, the gap is 200/5=40, so column 2 starts at padding + 400 + 120.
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
            // Rounds up: 7 children in 4 columns give 2 rows, and 8 children also give 2.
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
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelOffset(R.dimen.readmode_menu_height_portrait));
            rootView.setLayoutParams(rowParams);
            // The exit label is pinned to the bottom by the gravity set in initViews. Only its
            // bottom margin changes with orientation.
            footerParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelOffset(
                    R.dimen.readmode_menu_label_margin_portrait));
            footerView.setLayoutParams(footerParams);
                // The night preference is read at call time, so the background follows a
                // night-mode change only when this method is called again, for example from the
                // bottom bar's theme callback.
                backgroundView.setBackgroundResource(BrowserPreferences.getInstance().isNightReadMode()
                                ? R.drawable.readmode_menu_bg_night
                        : R.drawable.readmode_menu_bg);
            // Portrait uses 3 columns and every other orientation uses 4; the custom landscape
            // measure turns this into a row count.
            setColumnCount(3);
        }else {
            rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelOffset(R.dimen.readmode_menu_height_landscape));
            rootView.setLayoutParams(rowParams);
            footerParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelOffset(
                    R.dimen.readmode_menu_label_margin_landscape));
            footerView.setLayoutParams(footerParams);
                backgroundView.setBackgroundResource(BrowserPreferences.getInstance().isNightReadMode()
                        ? R.drawable.readmode_menu_bg_land_night
                        : R.drawable.readmode_menu_bg_land);
            setColumnCount(4);
        }

    }
}
