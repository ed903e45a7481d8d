package com.miui.org.chromium.chrome.browser.activity.state;

/**
 * Told when the screen of a browser activity turns.
 */
public interface ActivityStateListener {
    /**
     * @param orientation the display rotation now (Surface.ROTATION_*).
     */
    void onRotationChanged(int orientation);
}
