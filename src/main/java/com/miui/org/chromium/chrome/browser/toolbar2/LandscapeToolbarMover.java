/*
 * Toolbar mover for landscape orientation that adds no behavior and inherits all of
 * ToolbarMover's.
 */
package com.miui.org.chromium.chrome.browser.toolbar2;

import android.view.View;

public class LandscapeToolbarMover extends ToolbarMover {

    LandscapeToolbarMover(View topView, View bottomView) {
        super(topView, bottomView);
    }

}
