/*
 * Steps that AppInitializer's start-up and layout sequences call on the activity, in sequence
 * order.
 */
package com.miui.org.chromium.chrome.browser.init;

public interface InitCallbacks {
   void onDeferredInit();

   void onCoreInit();

   void onFirstDraw();

   boolean isActivityDestroyed();

   void onLayoutReady();

   void initialize();

   void onSecondaryInit();

   void onLateInit();
}
