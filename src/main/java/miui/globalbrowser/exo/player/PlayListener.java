/*
 * Callbacks for video lifecycle events: init, play, pause, buffering and completion.
 */
package miui.globalbrowser.exo.player;

/**
 * 播放状态回调
 */
public interface PlayListener {

    void onVideoInit();

    void onVideoPlay();

    void onVideoPause();

    void onVideoBuffering();

    void onVideoComplete();
}
