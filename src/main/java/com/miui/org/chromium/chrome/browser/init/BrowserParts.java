package com.miui.org.chromium.chrome.browser.init;

import android.app.Activity;

/**
 * An interface used to initialize the Chrome application.
 */
public interface BrowserParts {
    /**
     * @return Whether the activity has been destroyed.
     */
    boolean isActivityDestroyed();

    /**
     * @return {@link Activity} instance used by the {@link BrowserParts} delegate.
     */
    Activity getActivity();

    /**
     * Called to set the content view and load the native library.
     */
    void setContentViewAndLoadLibrary();

    /**
     * Called for the startup work that happens before inflation.
     */
    void preInflationStartup();

    /**
     * Called for the startup work that happens after inflation.
     */
    void postInflationStartup();

    /**
     * Called to initialize state of controllers.
     */
    void initializeState();

    /**
     * Called when native library is initialized.
     */
    void finishNativeInitialization();

    /**
     * Called if any early preconnections can be established.
     */
    void maybePreconnect();

    /**
     * Called to initialize the compositor.
     */
    void initializeCompositor();
}
