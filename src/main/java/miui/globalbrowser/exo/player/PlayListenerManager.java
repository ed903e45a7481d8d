/*
 * Fans every PlayListener callback out to each registered listener, so a single instance can serve
 * as a player's listener. Listeners sit in a WeakHashMap-backed set, so one that is not strongly
 * referenced elsewhere may silently disappear. Adding the same listener twice keeps one entry, and
 * call order among listeners is unspecified. Owners must keep their own references to keep
 * receiving events.
 */
package miui.globalbrowser.exo.player;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 全局的播放监听器，可用来监听某个视频的全局状态
 */
public class PlayListenerManager implements PlayListener {

    private Set<PlayListener> mPlayListeners = Collections.newSetFromMap(new WeakHashMap<PlayListener, Boolean>());

    public void addPlayListener(PlayListener listener) {
        mPlayListeners.add(listener);
    }

    @Override
    public void onVideoInit() {
        for (PlayListener listener : mPlayListeners) {
            listener.onVideoInit();
        }
    }

    @Override
    public void onVideoPlay() {
        for (PlayListener listener : mPlayListeners) {
            listener.onVideoPlay();
        }
    }

    @Override
    public void onVideoPause() {
        for (PlayListener listener : mPlayListeners) {
            listener.onVideoPause();
        }
    }

    @Override
    public void onVideoBuffering() {
        for (PlayListener listener : mPlayListeners) {
            listener.onVideoBuffering();
        }
    }

    @Override
    public void onVideoComplete() {
        for (PlayListener listener : mPlayListeners) {
            listener.onVideoComplete();
        }
    }
}
