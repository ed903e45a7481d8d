/*
 * Singleton created when the class loads; its init starts the statistics wrapper with the
 * application. Nothing here checks which process is running, so the caller must call it only in
 * the main process.
 */
package com.miui.org.chromium.chrome.browser;

import android.app.Application;

import miui.globalbrowser.common_business.report.MiStatWrapper;

/**
 * Start-up work only the browser's main process does: the usage statistics.
 */
public class MainProcessInitializer {
    private static final MainProcessInitializer INSTANCE = new MainProcessInitializer();

    private MainProcessInitializer() {
    }

    public static MainProcessInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        MiStatWrapper.getInstance().init(application);
    }
}
