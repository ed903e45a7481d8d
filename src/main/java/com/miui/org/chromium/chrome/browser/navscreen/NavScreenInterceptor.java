/*
 * Holds one intercept flag that callers set directly; isIntercepting returns it without reading
 * the event passed in.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.view.MotionEvent;

public class NavScreenInterceptor {

    private boolean intercepting;

    public boolean isIntercepting(MotionEvent event) {
        return intercepting;
    }

    public void setIntercepting(boolean intercept) {
        intercepting = intercept;
    }
}
