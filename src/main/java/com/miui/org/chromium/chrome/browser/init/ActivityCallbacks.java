package com.miui.org.chromium.chrome.browser.init;

import android.content.Intent;

/**
 * isActivityDestroyed also appears in InitCallbacks, so one implementation serves both interfaces.
 */
public interface ActivityCallbacks {
   boolean isActivityDestroyed();

   void onPostStart();

   void onBrowserReady();

   void runStartupTasks();

   void onResumeDelayed();

   void handleNewIntent(Intent intent);

   void onSettled();

   boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
