/*
 * A vertical LinearLayout whose only addition is a minimum height that the page sets from the
 * header's end position.
 */
package miui.globalbrowser.homepage.view.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The column inside the quick-link scroll view that holds the grid panels one below the other.
 * It is at least as tall as the point where the content below the header starts.
 */
public class QuickLinkContainerView extends LinearLayout {
    public QuickLinkContainerView(Context context) {
        this(context, null);
    }

    public QuickLinkContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * setMinimumHeight keeps the column at least webViewTop tall even when the panels inside are
     * shorter.
     */
    public void setWebViewTop(int webViewTop) {
        setMinimumHeight(webViewTop);
    }
}
