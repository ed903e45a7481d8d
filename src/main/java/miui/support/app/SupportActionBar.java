/*
 * Replaces an action bar's own title with a caller-supplied TextView shown as the bar's custom
 * view, and forwards background changes to the bar.
 */
package miui.support.app;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * The support library's action bar over an androidx ActionBar, its title in its own TextView.
 */
public class SupportActionBar {
    private final ActionBar actionBar;
    private final TextView titleView;

    SupportActionBar(ActionBar actionBar, TextView titleView) {
        this.actionBar = actionBar;
        this.titleView = titleView;
        // The built-in title is hidden and custom views are enabled, so only titleView shows a
        // title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(titleView);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        actionBar.setBackgroundDrawable(drawable);
    }
}
