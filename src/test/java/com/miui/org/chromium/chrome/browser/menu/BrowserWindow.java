/*
 * Launches the browser the way another app's VIEW intent does. The launcher activity is built on
 * the URL, and the activity it starts next is built as the tabbed browser. The constructor first
 * resets state left by earlier tests and marks the first-start screens as passed, so every window
 * starts alike. The main looper is driven by hand, so each step that posts work is followed by
 * idle. Tests then find visible views by id, tap them, and read the intents the activity started.
 */
package com.miui.org.chromium.chrome.browser.menu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivityTest;
import com.miui.org.chromium.chrome.browser.document.ChromeLauncherActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * Test host: the browser window opened from the launcher on an address, as another app's VIEW
 * intent opens it, past the first-start screens (by what their buttons store).
 */
public class BrowserWindow {
    public final ActivityController<ChromeTabbedActivity> controller;
    public final ChromeTabbedActivity activity;

    public BrowserWindow(String url) throws Exception {
        // Runs before anything is launched, as passFirstRun does below.
        ChromeTabbedActivityTest.freshSlots();
        // AppCompat keeps every live activity for setDefaultNightMode to recreate; activities that
        // earlier tests left open have windows whose looper is gone, and recreating them fails.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is a private static collection, so it is opened by reflection and emptied.
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        // Preferences are initialized before passFirstRun stores the first-start choices in them.
        KvPrefs.initPrefs(RuntimeEnvironment.getApplication());
        ChromeTabbedActivityTest.passFirstRun();
        ChromeLauncherActivity launcher = Robolectric.buildActivity(ChromeLauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // The launcher only forwards the address; the intent it started is used to build the
        // tabbed activity.
        controller = Robolectric.buildActivity(ChromeTabbedActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets the tab create its web view and begin the load before the pending view is read
        // below.
        idle();
        WebView pending = (WebView) ((MiWebViewGroup) tab().getView()).getPendingWebView();
        // Robolectric's web view only records the load: its page events are played here (the start
        // command's engine, where a test names it, gives them itself).
        if (pending != null && !(org.robolectric.shadow.api.Shadow.extract(pending) instanceof com.mi.globalbrowser.mini.WebEngine)) {
            shadowOf(pending).performSuccessfulPageLoadClientCallbacks();
        }
        // Runs the work posted by the page callbacks.
        idle();
    }

    public void close() {
        // A window the test has already ended, for example through exit, is not driven through
        // pause, stop and destroy again.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    public static void idle() {
        // Twenty steps of 50 ms move the clock forward a full second, running delayed tasks as
        // well as posted ones.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public Tab tab() {
        return activity.getCurrentTab();
    }

    public WebView webView() {
        return (WebView) tab().getCurrentView();
    }

    /** The view with this id that is on screen (the bars hold some ids twice, one of them hidden). */
    public View shown(int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    public static View find(View root, int id) {
        // A hidden view hides its whole subtree, so when an id appears twice, the copy that is on
        // screen is the one found.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type in the tree, shown or not. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Unlike find by id, this search ignores visibility, so it can return a hidden view.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public void tap(int id) {
        View view = shown(id);
        // On failure, the message names the id's resource entry rather than its number.
        assertNotNull("on screen: " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        // Lets the click's effects, such as menus, dialogs and started activities, settle before
        // the caller checks them.
        idle();
    }

    public Intent nextStarted() {
        // Each call removes and returns the oldest intent not yet read, or null when there is
        // none.
        return shadowOf(activity).getNextStartedActivity();
    }
}
