/*
 * Draws a row of page dots for the user guide: setItemCount adds one image per page and selects
 * the first, and setChildSelected then marks one dot selected as the pager moves.
 */
package com.miui.org.chromium.chrome.browser.userguide;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * @Description: 用户引导页指示器.
 */
public class GuideIndicator extends LinearLayout {
    public GuideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Appends count dots to any children already present; a count of zero or less adds none and
     * selects nothing.
     */
    public void setItemCount(int count) {
        for (int i = 0; i < count; i++) {
            ImageView mGuideIndicatorItem = new ImageView(getContext());
            mGuideIndicatorItem.setImageResource(R.drawable.guide_indicator_item);
            addView(mGuideIndicatorItem);
        }
        if (count > 0) {
            setChildSelected(0);
        }
    }

    /**
     * An index outside the children's range leaves every dot unselected.
     */
    public void setChildSelected(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView child = (ImageView) getChildAt(i);
            if (i == index) {
                child.setSelected(true);
            } else {
                child.setSelected(false);
            }
        }
    }
}
