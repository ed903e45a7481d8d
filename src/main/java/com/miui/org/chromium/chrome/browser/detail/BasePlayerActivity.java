/*
 * Template for player screens: subclasses supply the layout id and the player, and this class
 * fixes the order they are used in.
 */
package com.miui.org.chromium.chrome.browser.detail;

/**
 * A detail screen that plays its media: the address and title parsed from the intent become the
 * PlayerData that the player reads, then the subclass builds its player.
 */
public abstract class BasePlayerActivity extends BaseDetailActivity {

    protected abstract int getLayoutResId();

    protected abstract void initPlayer();

    @Override
    protected int getLayoutId() {
        return getLayoutResId();
    }

    @Override
    protected void initContentView() {
        // Set first, so initDetailView and initPlayer both read this screen's media.
        PlayerData.set(mMediaModel.getUrl(), mMediaModel.getTitle());
        initDetailView();
        initPlayer();
    }
}
