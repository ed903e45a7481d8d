/*
 * Tracks the live cover through a static weak reference, so closeCover can finish it without
 * keeping it in memory. When a touch is released on the cover, the close broadcast goes out
 * through DefaultBrowserSettingActivity and the cover finishes.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * A see-through screen laid under the default-browser chooser window on MIUI: a touch on it, outside
 * the chooser, closes the chooser and the cover. closeCover() closes the cover from elsewhere.
 */
public class MiuiChooserCancelCoverActivity extends Activity {
    private static WeakReference<Activity> cover;

    public static void closeCover() {
        Activity activity = cover != null ? cover.get() : null;
        // A cover that is already finishing is not finished twice. The reference is dropped either
        // way.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        cover = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cover = new WeakReference<>(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP acts, so one tap closes the cover once. Returning true consumes every
        // touch.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            DefaultBrowserSettingActivity.sendCloseBroadcast();
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only while it still points to this instance. A newer cover
        // created before this one is destroyed therefore stays reachable.
        if (cover != null && cover.get() == this) {
            cover = null;
        }
    }

    public static void dismiss() {
        closeCover();
    }
}
