/*
 * Plays one media item in a PlayView, using the url and title held statically in PlayerData. A
 * FullScreenController is attached to the view. PlayView follows the activity lifecycle: pause and
 * resume go to it, and it is released in onDestroy. On rotation the window enters full screen in
 * landscape and leaves it otherwise.
 */
package com.miui.org.chromium.chrome.browser.detail;

import android.content.res.Configuration;
import android.view.WindowManager;

import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.exo.player.FullScreenController;
import miui.globalbrowser.exo.player.PlayConfig;
import miui.globalbrowser.exo.player.PlayView;

public class PlayerActivity extends BasePlayerActivity {
    private PlayView playView;
    private FullScreenController fullScreenController;

    @Override
    protected void initPlayer() {
        playView = findViewById(R.id.play_view);
        fullScreenController = new FullScreenController(this);
        if (null != playView) {
            playView.setFullScreenController(fullScreenController);
        }

        // The PlayConfig carries the url and title from PlayerData into the view.
        PlayConfig playerControllerListener = new PlayConfig();
        playerControllerListener.setUrl(PlayerData.getUrl());
        playerControllerListener.setTitle(PlayerData.getTitle());
        playView.setPlayConfig(playerControllerListener);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_play;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The view is told about every orientation change, even one that arrives while the
        // activity is finishing.
        playView.onOrientationChanged();
        if (ActivityUtils.isFinishedOrDestroyed(this)) {
            return;
        }
        // Landscape sets FLAG_FULLSCREEN to hide the status bar; portrait and any other
        // orientation clear the flag.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (fullScreenController != null) {
            fullScreenController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released after the superclass teardown and before the full-screen
        // controller.
        playView.release();

        if (fullScreenController != null) {
            fullScreenController.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        playView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        playView.resume();
    }
}
