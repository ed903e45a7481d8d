/*
 * A FrameLayout that holds the toolbar and keeps one flag, set through setReadyForBitmapCapture.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame at the top of the main screen that holds the toolbar. Its top margin is what the top
 * controls animator moves to slide the toolbar away.
 */
public class ToolbarControlContainer extends FrameLayout {
    /**
     * False until setReadyForBitmapCapture(true) is called.
     */
    private boolean readyForBitmapCapture;

    public ToolbarControlContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set once the current page has content, so a snapshot of the toolbar shows a real page.
     */
    public void setReadyForBitmapCapture(boolean ready) {
        readyForBitmapCapture = ready;
    }
}
