package com.miui.org.chromium.chrome.browser.init;

import android.content.Intent;

/** Allows an object to listen to specific lifecycle callbacks of ChromeActivity. */
public interface ChromeActivityNativeDelegate {
    /** @see Activity#onStart() */
    void onStartWithNative();

    /** @see Activity#onResume() */
    void onResumeWithNative();

    /** @see Activity#onPause() */
    void onPauseWithNative();

    /** @see Activity#onStop() */
    void onStopWithNative();

    /** @see Activity#onNewIntent(Intent) */
    void onNewIntentWithNative(Intent intent);

    /** @see Activity#onActivityResult(int, int, Intent) */
    boolean onActivityResultWithNative(int requestCode, int resultCode, Intent data);

    /** @see ChromeActivity#isActivityDestroyed() */
    boolean isActivityDestroyed();

    /**
     * Called when the activity is created with native.
     */
    void onCreateWithNative();
}
