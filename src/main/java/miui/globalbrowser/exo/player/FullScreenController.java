/*
 * Switches an Activity between forced landscape, treated as full screen, and forced portrait,
 * reading the current configuration to decide which way to go. The host must forward
 * onConfigurationChanged and call onDestroy. On returning to portrait, a task runs after 3 seconds
 * and releases the lock to the user's orientation setting. Entering landscape cancels that task.
 */
package miui.globalbrowser.exo.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;

import miui.globalbrowser.common.util.ActivityUtils;

public class FullScreenController {

    private Activity mActivity;

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so this object
     * must be created on such a thread, normally the main one.
     */
    private Handler mHandler = new Handler();

    public FullScreenController(Activity activity) {
        mActivity = activity;
    }

    private Runnable mResetTask = new Runnable() {
        @Override
        public void run() {
            // Orientation is checked again because the device may have turned back to landscape
            // during the delay.
            if (!isFullScreen()) {
                resetSensor();
            }
        }
    };


    public void controllerVisiable(boolean isShow) {

    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHandler.removeCallbacks(mResetTask);
        } else {
            mHandler.postDelayed(mResetTask, 3 * 1000);
        }
    }


    private void resetSensor() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void toFullScreen() {
        /**
         * 在全屏情况下 通知系统强制横屏
         */
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void toSmallScreen() {
        /**
         * 恢复成竖屏
         */
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public boolean isFullScreen() {
        return mActivity.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void fullScreenChange() {
        // In multi-window mode no orientation is forced, and the call does nothing.
        if (ActivityUtils.isInMultiWindowMode(mActivity)) {
            return;
        }

        if (!isFullScreen()) {
            toFullScreen();
        } else {
            toSmallScreen();
        }
    }

    public void onDestroy() {
        // Drops a pending reset so it cannot touch the Activity after it is destroyed.
        mHandler.removeCallbacks(mResetTask);
    }
}
