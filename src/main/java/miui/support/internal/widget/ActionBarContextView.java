/*
 * Sets the bar's height for the case where its menu stays inside it, and records a background for
 * the split menu part.
 */
package miui.support.internal.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The support library's edit mode bar. With its menu kept in the bar (not split to the bottom),
 * the bar takes the height given by setNoSplitMenuHeight; the split background is the one its
 * menu part shows.
 */
public class ActionBarContextView extends LinearLayout {
    private Drawable splitBackground;

    public ActionBarContextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoSplitMenuHeight(int height) {
        // The view has no layout params until a parent gives it some; until then the height is
        // applied only as a minimum height.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        } else {
            setMinimumHeight(height);
        }
    }

    public void setSplitBackground(Drawable background) {
        splitBackground = background;
    }
}
