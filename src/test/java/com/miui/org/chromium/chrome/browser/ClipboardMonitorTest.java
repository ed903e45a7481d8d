/*
 * Copying plain text onto the clipboard and running the main looper delivers the text to every
 * IClipboardContentChanged observer registered with ObserverManager, and ClipboardMonitor keeps
 * the latest copy for getClipboardText. The first test follows that path and checks that
 * showLinkNotification posts nothing under the default remote config. The second test serves a
 * config template with the switch on from a MockWebServer and opens a BrowserWindow. It then waits
 * for the link notification, checks the Intent behind it, and drives the quick input view over the
 * keyboard. Its finally block clears the static config singletons, so the next test builds them
 * from defaults.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;
import com.miui.org.chromium.chrome.browser.omnibox.UrlBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.Interface.IClipboardContentChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The clipboard address prompt's source: once the app has started the monitor, text the user copies
 * reaches the clipboard observers (the quick input bar among them); the address notification
 * stays off while the remote switch is off, as it is by default.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorTest {
    /**
     * Collects every text the observer receives, in order of delivery. JUnit makes a new test
     * instance per test, so each test starts with an empty list.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * The method reference turns the list's add into the callback. This exact instance must be the
     * one handed to unregister, or the registration stays.
     */
    private final IClipboardContentChanged observer = seen::add;

    /**
     * ObserverManager is used through static calls, so a registration outlives its test instance.
     * Unregistering here keeps later clipboard changes out of a finished test's list.
     */
    @After
    public void tearDown() {
        ObserverManager.unregister(IClipboardContentChanged.class, observer);
    }

    @Test
    public void copiedTextReachesObserversAndNoNotificationWhileSwitchIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        // The application has started the monitor.
        ObserverManager.register(IClipboardContentChanged.class, observer);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "see https://news.example/today"));
        // Runs the tasks queued on the main looper so the clipboard change reaches the observer
        // before the asserts. Without it the list can still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one delivery for one copy; a duplicate callback would make the size 2 and fail
        // here.
        assertEquals(1, seen.size());
        assertEquals("see https://news.example/today", seen.get(0));
        assertEquals("see https://news.example/today", ClipboardMonitor.getInstance().getClipboardText());

        // The link check runs in the background; with the switch off it posts nothing.
        ClipboardMonitor.getInstance().showLinkNotification(app, "see https://news.example/today");
        // Read right after the call, the notification list must be empty because the switch is off
        // by default.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aCopiedLinkIsOfferedAsANoticeAndInTheQuickInputBar() throws Exception {
        // The remote switch is on at the remote config server, which the browser window's start fetches.
        MockWebServer server = new MockWebServer();
        // The template maps notification_copy_url_switch to the string "true". Only one response
        // is enqueued, so the server answers a single fetch.
        server.enqueue(new MockResponse().setBody("{\"entries\":{\"notification_copy_url_switch\":\"true\"}}"));
        server.start();
        // A static field sends the config fetch to the local server; the finally block sets it
        // back to null.
        FirebaseRemoteConfig.serverUrl = server.url("/template").toString();
        BrowserWindow window = new BrowserWindow("mi-native://newtab/");
        try {
            Application app = RuntimeEnvironment.getApplication();
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("t", "https://news.example/today"));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls at most 100 rounds of 20 ms, about two seconds. Each round runs
            // BrowserWindow.idle so background work can post its result, and the loop stops once
            // any notification exists.
            for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
                Thread.sleep(20);
                BrowserWindow.idle();
            }
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            // The notification's contentIntent is a PendingIntent; its shadow gives back the
            // Intent it wraps, whose data must be the copied link.
            Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
            assertEquals("https://news.example/today", open.getDataString());

            // The address bar takes the focus and the keyboard shows: the quick input bar sits over the
            // keyboard (shown for the first time too), and its search button hands the copied link on.
            UrlBar bar = window.activity.findViewById(R.id.url_bar);
            bar.requestFocus();
            // The keyboard event is raised by hand once the bar has focus, so the quick input view
            // gets its chance to show.
            window.activity.onKeyboardShown();
            QuickInputView quickInput = window.activity.getQuickInputView();
            BrowserWindow.idle();
            assertEquals(View.VISIBLE, quickInput.getVisibility());
            Rect visible = new Rect();
            quickInput.getWindowVisibleDisplayFrame(visible);
            // getY is a float and is rounded, so the view's bottom edge must land exactly on the
            // bottom of the visible display frame, right above the keyboard.
            assertEquals(visible.bottom, Math.round(quickInput.getY()) + quickInput.getHeight());
            quickInput.findViewById(R.id.seek_btn).performClick();
            // The search button must write the copied link into the address bar.
            assertEquals("https://news.example/today", bar.getText().toString());
        } finally {
            window.close();
            // Cleared after closing the window, so no later fetch can reach the server that is
            // shut down next.
            FirebaseRemoteConfig.serverUrl = null;
            server.shutdown();
            // Later tests get the app's remote switches as they start.
            ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
            ReflectionHelpers.setStaticField(miui.globalbrowser.common_business.config.RemoteConfigManager.class, "sInstance", null);
        }
    }
}
