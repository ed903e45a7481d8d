/*
 * resume sets a flag, and pause flushes CookieManager only while the flag is set, clearing it. The
 * flush therefore runs once per resume, and a pause without a resume does nothing.
 */
package miui.globalbrowser.common_business.lifecycle;

import android.app.Activity;
import android.webkit.CookieManager;

/**
 * Work a web screen does as it comes to the front and leaves it: cookies set while it showed are
 * written to disk when it leaves, so they survive the process being killed in the background.
 */
public class LifecycleHelper {
    private final Activity activity;
    private boolean resumed;

    public LifecycleHelper(Activity activity) {
        this.activity = activity;
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        if (!resumed) {
            return;
        }
        resumed = false;
        CookieManager.getInstance().flush();
    }
}
