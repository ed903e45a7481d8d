/*
 * Uncaught-exception handler that first lets WebViewMissChecker claim WebView start failures, and
 * otherwise reports the error and chains to the default handler captured at construction.
 */
package com.miui.org.chromium.chrome.browser.crash;

import android.content.Context;

import com.miui.org.chromium.chrome.browser.init.WebViewMissChecker;

import miui.globalbrowser.common.util.ExceptionReporter;

/**
 * The process's handler for uncaught errors. A WebView that is missing or fails to start is sent
 * to WebViewMissChecker, which shows the crash screen that guides the user to install or update
 * it; any other error is reported and handed to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        this.context = context;
        // Captured when constructed, so this must be created before it is installed as default;
        // the check in uncaughtException keeps it from calling itself if it was already installed.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * True when a frame of the stack belongs to a class whose name contains the given text.
     */
    public static boolean containsClass(StackTraceElement[] stack, String className) {
        if (stack == null || className == null) {
            return false;
        }
        for (StackTraceElement element : stack) {
            // A substring match on the class name: WebView matches a.b.MyWebViewHost as well.
            if (element != null && element.getClassName() != null
                    && element.getClassName().contains(className)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (WebViewMissChecker.reportMissingWebView(throwable)) {
            // A claimed error stops here: neither the reporter nor the previous handler sees it.
            return;
        }
        ExceptionReporter.report(throwable);
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
