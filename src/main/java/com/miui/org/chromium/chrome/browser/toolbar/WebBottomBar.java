/*
 * Bottom bar for web pages built on BaseToolBar. onAttributesSet inflates the layout, finds the
 * back, forward, tab count, bookmark, tab switcher and download views, and makes this bar the
 * click listener for each button. The forward button serves three actions by swapping its view id
 * among pending, forward and refresh. updateForTab picks the id from the tab's loading, read-mode
 * and history state, and updateTabButtons then maps the id to an icon pair. onLoadStarted switches
 * straight to the pending id, and onLoadFinished recomputes everything from the current tab. The
 * inherited nightMode and incognito flags choose icon variants and the tab count color.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.common.util.LocaleUtils;
import miui.globalbrowser.ui.widget.ToolBarItem;

public class WebBottomBar extends BaseToolBar {
    @Override
    public void onLoadStarted() {
        // Applies the same id and icons as the loading branch of updateForTab, without reading a
        // tab.
        forwardButton.setId(R.id.controller_pending);
        forwardButton.setOnClickListener(this);
        forwardButton.setEnabled(true);
        forwardButton.setIcons(nightMode, 2131231416, 2131231417);
        forwardButton.setRedDotVisible(false, nightMode);

        // Back is enabled for the whole load; updateForTab later sets it from canNavigateBack.
        backButton.setEnabled(true);
        backButton.setRedDotVisible(false, nightMode);
    }

    @Override
    public void onLoadFinished() {
        updateForTab(getCurrentTab());
    }

    public WebBottomBar(Context context) {
        this(context, null);
    }

    public WebBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LocaleUtils.init();
    }

    @Override
    protected void onAttributesSet(AttributeSet attrs) {
        // Inflation must come first, because every findViewById below reads the inflated children.
        LayoutInflater.from(getContext()).inflate(2131492921, this);
        setClickable(true);

        backButton = (ToolBarItem) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        // Back and forward start disabled until updateForTab enables them from a tab.
        backButton.setEnabled(false);

        forwardButton = (ToolBarItem) findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(this);
        forwardButton.setEnabled(false);

        tabCountView = (TextView) findViewById(R.id.tab_count);
        bookmarkButton = (ToolBarItem) findViewById(R.id.bookmark_selector);
        bookmarkButton.setOnClickListener(this);
        tabsButton = (ToolBarItem) findViewById(R.id.tab_switcher_button);
        tabsButton.setOnClickListener(this);
        downloadButton = (ToolBarItem) findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);

        // The base class's handling runs only after every button field here is assigned.
        super.onAttributesSet(attrs);
    }

    /**
     * Does nothing for a null tab. A load in progress wins over the forward and read-mode checks.
     * The id set here must be in place before updateTabButtons reads it to choose icons.
     */
    public void updateForTab(Tab tab) {
        if (tab == null) {
            return;
        }

        backButton.setRedDotVisible(false, nightMode);
        forwardButton.setRedDotVisible(false, nightMode);

        // Traces: loading gives pending and enabled. Not loading with read mode not ready gives
        // forward, enabled only with forward history. Read mode ready with forward history also
        // gives forward, enabled.
        if (tab.isLoadInProgress()) {
            forwardButton.setId(R.id.controller_pending);
            forwardButton.setEnabled(true);
        } else if ((!tab.isReadModeReady()) || tab.canNavigateForward()) {
            forwardButton.setId(R.id.forward_button);
            // In this branch forward is enabled only while the tab can navigate forward.
            forwardButton.setEnabled(tab.canNavigateForward());
        } else {
            // Reached only when the tab is not loading, read mode is ready and there is no forward
            // history.
            forwardButton.setId(R.id.controller_refresh);
            forwardButton.setEnabled(true);
        }

        backButton.setEnabled(tab.canNavigateBack());
        updateTabButtons(tab);
    }

    private void updateTabButtons(Tab tab) {
        if (tab == null) {
            return;
        }

        // The forward button's current id decides which icons it shows.
        if (forwardButton.getId() == R.id.controller_pending) {
            // Any id other than pending or refresh gets the forward icon pair.
            forwardButton.setIcons(nightMode, 2131231416, 2131231417);
        } else if (forwardButton.getId() == R.id.controller_refresh) {
            forwardButton.setIcons(nightMode, 2131231412, 2131231413);
        } else {
            forwardButton.setIcons(nightMode, 2131231402, 2131231407);
        }

        updateSelectorIcons();
    }

    /**
     * Bookmark icons follow the incognito flag. Both pairs also follow the night mode flag.
     */
    private void updateSelectorIcons() {
        if (incognito) {
            bookmarkButton.setIcons(nightMode, 2131231419, 2131231420);
        } else {
            bookmarkButton.setIcons(nightMode, 2131231418, 2131231421);
        }
    }

    @Override
    protected void onIncognitoChanged() {
        updateSelectorIcons();
    }

    public void setNightMode(boolean enabled) {
        // Nothing changes unless the flag differs. Then every button and the tab count color
        // switch together.
        if (this.nightMode != enabled) {
            this.nightMode = enabled;
            backButton.setNightMode(enabled);
            forwardButton.setNightMode(enabled);
            tabsButton.setNightMode(enabled);
            downloadButton.setNightMode(enabled);
            bookmarkButton.setNightMode(enabled);
            tabCountView.setTextColor(ContextCompat.getColor(getContext(), enabled ? 2131100595 : 2131100594));
        }
    }

    /**
     * Returns the button's x and y in its parent's coordinates, or null when no download button
     * was found.
     */
    public float[] getDownloadMenuPosition() {
        if (downloadButton == null) {
            return null;
        }
        return new float[]{downloadButton.getX(), downloadButton.getY()};
    }

    /**
     * Returns width and height in pixels, or null when no download button was found.
     */
    public int[] getDownloadMenuSize() {
        if (downloadButton == null) {
            return null;
        }
        return new int[]{downloadButton.getWidth(), downloadButton.getHeight()};
    }

    public void setDownloadTabReddotVisible(boolean visible) {
        downloadButton.setRedDotVisible(visible, nightMode);
    }

    public void onHidden() {
    }

    protected void setLoadProgress(float progress) {
        // Expects a 0–1 fraction, which is truncated to a whole percent: 0.42 gives 42, and 0.999
        // gives 99.
        super.setProgress((int) (progress * 100f));
    }

    public void onConfigChanged(Configuration configuration) {
    }

}
