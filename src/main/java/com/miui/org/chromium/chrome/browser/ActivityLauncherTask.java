/*
 * Opens a screen from a ChromeActivity when run: the private folder activity if privateMode is
 * set, otherwise the new-tab intent from IntentUtils. Both fields are final and set at
 * construction, so the target is fixed when the task is created, not when it runs.
 */
package com.miui.org.chromium.chrome.browser;

import android.content.Intent;

import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.privatefolder.PrivateFolderActivity;

class ActivityLauncherTask implements Runnable {
    final ChromeActivity activity;
    final boolean privateMode;

    ActivityLauncherTask(ChromeActivity activity, boolean privateMode) {
        this.activity = activity;
        this.privateMode = privateMode;
    }

    @Override
    public void run() {
        Intent i;
        if (privateMode) {
            i = new Intent(activity, PrivateFolderActivity.class);
        } else {
            i = IntentUtils.newTabIntent(activity);
        }
        activity.startActivity(i);
    }
}
