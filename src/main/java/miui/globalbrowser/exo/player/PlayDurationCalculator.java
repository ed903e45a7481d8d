/*
 * Adds up wall-clock play time across play/pause pairs. An mStart of 0 means stopped, so repeated
 * play or pause calls are ignored.
 */
package miui.globalbrowser.exo.player;

/**
 * 用于计算播放时长
 */
public class PlayDurationCalculator {

    private long mDuration;
    private long mStart;

    public void play() {
        if (isStarted()) {
            return;
        }

        mStart = now();
    }

    public void pause() {
        if (!isStarted()) {
            return;
        }

        // For example, play at 1000 ms and pause at 4000 ms adds 3000 ms.
        mDuration += (now() - mStart);
        mStart = 0;
    }

    public long getDuration() {
        if (isStarted()) {
            return mDuration + (now() - mStart);
        }

        return mDuration;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private boolean isStarted() {
        return mStart > 0;
    }
}
