package com.miui.org.chromium.chrome.browser.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.omnibox.LocationBar;

/**
 * The top toolbar of a phone: the address bar over the page. In NORMAL mode it shows the page's
 * address; in EDITING mode the address bar has the focus and takes typing.
 */
public class ToolbarPhone extends ToolbarLayout {
    public enum Mode {
        NORMAL, EDITING
    }

    public ToolbarPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LocationBar getLocationBar() {
        return (LocationBar) findViewById(R.id.location_bar);
    }

    public void setMode(Mode mode) {
        LocationBar locationBar = getLocationBar();
        if (locationBar != null) {
            locationBar.setUrlBarFocus(mode == Mode.EDITING);
        }
    }

    /**
     * The toolbar's own height, without the status bar strip above it.
     */
    public int getToolbarHeightWithoutShadow() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_height_no_shadow);
    }
}
