/*
 * Eager singleton whose onStartup is synchronized and guarded by a flag. Only the first call in
 * the process reports, even if several screens call it.
 */
package miui.globalbrowser.common_business.startup;

import android.app.Activity;
import android.content.Intent;

import miui.globalbrowser.common_business.report.BrowserReportUtils;

/**
 * The browser's start, as its first screen reports it: once per process, the start is reported
 * with how the screen was opened (the launching intent's action, "none" without one).
 */
public class StartupManager {
    private static final StartupManager INSTANCE = new StartupManager();

    private boolean started;

    public static StartupManager getInstance() {
        return INSTANCE;
    }

    public synchronized void onStartup(Activity activity) {
        if (started) {
            return;
        }
        started = true;
        Intent intent = activity.getIntent();
        // A start from the launcher gives "android.intent.action.MAIN"; a null intent or a null
        // action gives "none".
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "none";
        BrowserReportUtils.report("app_startup", "launch_action", action);
    }
}
