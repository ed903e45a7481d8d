/*
 * Keeps two backgrounds but applies only the one that matches this container's role, and that role
 * is decided by the view's id.
 */
package miui.support.internal.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The support library's action bar container: the bar at the top (primary) or, for a split bar,
 * at the bottom. Its background is the one of the part it shows.
 */
public class ActionBarContainer extends FrameLayout {
    private Drawable primaryBackground;
    private Drawable splitBackground;
    private boolean split;

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed at construction, when the id has already been read from the layout attributes, so
        // changing the id later does not switch the role.
        split = getId() == miui.support.R.id.miui_support__split_action_bar;
    }

    public void setPrimaryBackground(Drawable background) {
        primaryBackground = background;
        // The other role's background is still stored, just not applied.
        if (!split) {
            setBackground(background);
        }
    }

    public void setSplitBackground(Drawable background) {
        splitBackground = background;
        if (split) {
            setBackground(background);
        }
    }
}
