/*
 * Keeps exactly one of two bottom bars visible, chosen by whether home is selected; the view
 * passed to the constructor is not stored, and reset changes nothing.
 */
package com.miui.org.chromium.chrome.browser;

import android.view.View;

import com.miui.org.chromium.chrome.browser.toolbar.WebBottomBar;

import miui.globalbrowser.homepage.HomeBottomBar;

public class BottomBarSwitcher {
    private WebBottomBar webBottomBar;
    private miui.globalbrowser.homepage.HomeBottomBar homeBottomBar;

    public BottomBarSwitcher(View view, WebBottomBar webBottomBar, miui.globalbrowser.homepage.HomeBottomBar homeBottomBar) {
        this.webBottomBar = webBottomBar;
        this.homeBottomBar = homeBottomBar;
    }

    /**
     * Each branch sets both bars, so any earlier state is overwritten.
     */
    public void setHomeSelected(boolean selected) {
        if (selected) {
            homeBottomBar.setVisibility(View.VISIBLE);
            webBottomBar.setVisibility(View.GONE);
        } else {
            homeBottomBar.setVisibility(View.GONE);
            webBottomBar.setVisibility(View.VISIBLE);
        }
    }

    public void reset() {
        // Do nothing
    }
}
