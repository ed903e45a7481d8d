/*
 * Tracks the browser's toolbar display mode and forwards each change to a mover for the current
 * orientation, which shows or hides the bars. init must run first. It creates the portrait and
 * landscape movers over the same views, selects one for the current orientation and registers for
 * color changes. setMode and onConfigurationChanged do nothing before init. Each mode set through
 * setMode is also copied to the current tab as its tab type.
 */
package com.miui.org.chromium.chrome.browser.toolbar2;

import android.content.res.Configuration;
import android.view.View;

import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.webview.MiView;

import miui.globalbrowser.common_business.event.listener.ColorChangeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

public class ToolbarController implements ColorChangeListener{
    private ChromeActivity activity;
    // 1 = normal, 2 = top bar hidden, 3 = top and bottom bars hidden
    private int mode = 1;
    /**
     * Set by init; it keeps setMode and onConfigurationChanged from reaching null movers.
     */
    private boolean initialized = false;
    private View toolbarView;
    private ModeListener portraitMover;
    private ModeListener landscapeMover;
    private ModeListener currentMover;
    /**
     * The latest theme color, stored even in normal mode where it is not applied.
     */
    private int toolbarColor;


    public ToolbarController(ChromeActivity activity) {
        this.activity = activity;
    }

    private void selectMover(int orientation) {
        currentMover = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? landscapeMover : portraitMover;
    }

    /** Only the fullscreen modes apply the new color to the toolbar. */
    @Override
    public void onColorChanged(int newTheme) {
        toolbarColor = newTheme;
        if (mode == 2 || mode == 3) {
            toolbarView.setBackgroundColor(toolbarColor);
        }
    }

    /**
     * Counterpart to the registration made in init.
     */
    public void unregisterListener() {
        ObserverManager.unregister(ColorChangeListener.class, this);
    }

     public int getMode() {
         return mode;
     }

    public void init(View bottomBar, View navBar, View toolbar) {
        initialized = true;
        toolbarView = toolbar;
        portraitMover = new ToolbarMover(bottomBar, navBar);
        landscapeMover = new LandscapeToolbarMover(bottomBar, navBar);
        selectMover(activity.getResources().getConfiguration().orientation);
        ObserverManager.register(ColorChangeListener.class, this);
    }

    public boolean isNormalMode() {
        return mode == 1;
    }

    public boolean isFullscreen() {
        return mode == 2 || mode == 3;
    }

    /**
     * The mover is chosen again for the new orientation and the current mode is reapplied, so the
     * newly selected mover lays out the bars.
     */
    public void onConfigurationChanged(Configuration newConfig, MiView view) {
        if (!initialized) return;
        selectMover(newConfig.orientation);
        currentMover.onModeChanged(mode, view);
    }

    public void setMode(int newMode, MiView view, Tab currentTab) {
        if (!initialized) return;
        mode = newMode;
        // The mode is stored before the mover runs, so getMode and isFullscreen already report the
        // new value.
        currentMover.onModeChanged(mode, view);
        if (currentTab != null) {
            currentTab.setTabType(mode);
        }
    }

    interface ModeListener {
        void onModeChanged(int newMode, MiView view);
    }
}
