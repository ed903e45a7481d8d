/*
 * Checks how CrashHandler routes uncaught errors under Robolectric. setUp swaps the default
 * uncaught handler for a recorder before any CrashHandler is built, so errors the handler passes
 * on land in passedOn; tearDown restores the saved handler. A WebView start failure starts
 * BrowserUncaughtActivity with a target package, and is recognised by WebView constructor frames
 * even when wrapped as a cause. The tests then run that activity and press its dialog's buttons.
 */
package com.miui.org.chromium.chrome.browser.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.miui.org.chromium.chrome.browser.BrowserUncaughtActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.AppInfo;

/**
 * The crash screen after an uncaught error: the app's handler sends a WebView that fails to start
 * to the screen that offers to update it, and hands every other error on.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private Application app;
    /**
     * Filled by the recording default handler; empty means CrashHandler kept the error itself.
     */
    private final List<Throwable> passedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "1.0");
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before each CrashHandler is made; the second test shows this recorder is what
        // errors are handed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /** An error thrown from inside the WebView constructor, as a missing WebView gives. */
    private static Throwable webViewStartError(String message) {
        RuntimeException e = new RuntimeException(message);
        // The frames place the error inside WebView's constructor via WebViewFactory.getProvider,
        // which is what marks a WebView start failure; a matching message alone is not enough.
        e.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("android.webkit.WebViewFactory", "getProvider", "WebViewFactory.java", 1),
                new StackTraceElement("android.webkit.WebView", "<init>", "WebView.java", 2),
                new StackTraceElement("com.example.Page", "onCreate", "Page.java", 3)});
        return e;
    }

    @Test
    public void missingWebViewOpensCrashScreenThatOffersTheUpdate() {
        CrashHandler handler = new CrashHandler(app);
        // The start error is wrapped as the cause, so the handler has to look past the outer
        // exception.
        handler.uncaughtException(Thread.currentThread(),
                new IllegalStateException("boot", webViewStartError("No WebView installed")));

        assertTrue(passedOn.isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BrowserUncaughtActivity.class.getName(), started.getComponent().getClassName());
        // With no package installed and none named in the message, the target is the WebView
        // package.
        assertEquals("com.google.android.webview", started.getStringExtra("targetPackageName"));

        ActivityController<BrowserUncaughtActivity> controller =
                Robolectric.buildActivity(BrowserUncaughtActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button opens the store page for the target package and finishes the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.android.webview", store.getDataString());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void otherErrorsGoToThePreviousHandlerWithoutTheScreen() {
        CrashHandler handler = new CrashHandler(app);
        // The WebView message alone, with no WebView constructor frame, is not a WebView start.
        Throwable error = new RuntimeException("No WebView installed");
        handler.uncaughtException(Thread.currentThread(), error);

        assertEquals(1, passedOn.size());
        assertSame(error, passedOn.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void chromeErrorWithWebViewInstalledTargetsChrome() {
        // With the WebView package installed, an error whose message names another package targets
        // that package instead.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.google.android.webview"));
        new CrashHandler(app).uncaughtException(Thread.currentThread(),
                webViewStartError("Failed to load com.android.chrome"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.chrome", started.getStringExtra("targetPackageName"));
    }

    @Test
    public void crashScreenCancelFinishesWithoutTheStore() {
        // Opened with no target extra; cancelling starts nothing and still finishes the activity.
        Intent intent = new Intent(app, BrowserUncaughtActivity.class);
        ActivityController<BrowserUncaughtActivity> controller =
                Robolectric.buildActivity(BrowserUncaughtActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        // Only a name and a version, enough for the shadow package manager to list the package as
        // installed.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.versionName = "1";
        return info;
    }
}
