/*
 * Base for download engines: it holds the context, manager and task, and keeps an engine state
 * code that can be turned into a name or tested through the is* checks. startObserverTimer runs a
 * Timer with no delay and then once every 1000 ms. On its own thread, each tick recomputes the
 * task's progress percentage, sets speed from the bytes gained since the last tick, and notifies
 * the manager. stopObserverTimer cancels the timer and clears it so that a later start builds a
 * new one. reset zeroes the baselines that the speed and progress figures are measured from.
 */
package miui.globalbrowser.download2.engine;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.download2.manager.DownloadManager2;

public abstract class AbstractDownloadEngine implements TaskController {

    protected Context context;
    protected DownloadManager2 manager;
    protected DownloadTask task;
    /**
     * Starts at 2005, the paused code, so a new engine reports isPaused() true until a subclass
     * changes the state.
     */
    protected int state = 2005;
    protected String getStateName() {
        return stateToName(getState());
    }

    /**
     * Codes not listed fall back to their decimal text, for example 2001 becomes "2001".
     */
    protected String stateToName(int state) {
        switch (state) {
            case 2002:
                return "ENGINE_PREPARING";
            case 2004:
                return "ENGINE_PAUSING";
            case 2006:
                return "ENGINE_COMPLETED";
            case 2003:
                return "ENGINE_DOWNLOADING";
            case 2007:
                return "ENGINE_ERROR";
            case 2005:
                return "ENGINE_PAUSED";
            default:
                return String.valueOf(state);
        }
    }
    protected int getState() {
        return state;
    }
    public boolean isCompleted() {
        return state == 2006;
    }

    public boolean isDownloading() {
        return state == 2003;
    }

    public boolean isError() {
        return state == 2007;
    }

    public boolean isPaused() {
        return state == 2005;
    }

    public boolean isPausing() {
        return state == 2004;
    }

    public boolean isPreparing() {
        return state == 2002;
    }

    public AbstractDownloadEngine(final Context context, final DownloadManager2 manager, final DownloadTask task) {
        this.context = context;
        this.task = task;
        this.manager = manager;
    }

    private long lastBytes = 0;
    private int lastProgress = 0;
    private Timer observerTimer;

    protected void updateProgress(DownloadTask task2) {
        long total = task2.totalSize;
        // Float division keeps fractions: 512 of 2048 bytes gives 0.25 * 100 = 25, and the cast
        // truncates, so 99.9 becomes 99. A zero total gives 0 instead of dividing by zero.
        int progress = total != 0 ? (int) ((task2.downloadedSize / (float) total) * 100) : 0;
        // Caps the result at 100 when downloadedSize goes past totalSize.
        progress = Math.min(progress, 100);
        task.progress = progress;
        lastProgress = task2.progress;
    }

    protected void updateSpeed(DownloadTask task2) {
        // Bytes gained since the previous tick; with a 1000 ms tick this is roughly bytes per
        // second. For example, 15000 - 10000 gives 5000. A drop, such as after counters are reset,
        // is clamped to 0.
        long speed = Math.max(task.totalDownloaded - lastBytes, 0);
        task.speed = speed;
        // The progress notification goes out only when bytes arrived, while the task update is
        // sent on every tick.
        if (speed > 0) {
            manager.notifyProgressChanged(task);
        }
        manager.notifyTaskUpdated(task);
        lastBytes = task2.totalDownloaded;
    }

    /** start observer **/
    private static final long OBSERVER_DELAY = 0;
    private static final long OBSERVER_INTERVAL = 1000;
    protected void startObserverTimer() {
        LogUtil.d("MintBrowserDownload", "MultiThreadWorker.startObserverDownloadTimer() : task " + task.id);
        // The null check makes a second start a no-op while a timer is already running.
        if (observerTimer == null) {
            observerTimer = new Timer();
            observerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateProgress(task);
                    updateSpeed(task);
                }
            }, OBSERVER_DELAY, OBSERVER_INTERVAL);
        }
    }

    protected void stopObserverTimer() {
        if (observerTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is nulled to let the next
            // start create a fresh one.
            observerTimer.cancel();
            observerTimer = null;
            LogUtil.d("MintBrowserDownload", "MultiThreadWorker.stopObserverDownloadTimer() : task " + task.id);
        }
    }

    @Override
    public void reset() {
        // Clearing the baselines makes the first tick after a restart measure from zero.
        lastBytes = 0;
        lastProgress = 0;
    }

}
