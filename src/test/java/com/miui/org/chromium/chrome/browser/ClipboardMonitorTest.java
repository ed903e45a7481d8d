package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.Interface.IClipboardContentChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * The clipboard address prompt's source: once the app has started the monitor, text the user copies
 * reaches the clipboard observers (the quick input bar among them); the address notification
 * stays off while the remote switch is off, as it is by default.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorTest {
    private final List<String> seen = new ArrayList<>();
    private final IClipboardContentChanged observer = seen::add;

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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, seen.size());
        assertEquals("see https://news.example/today", seen.get(0));
        assertEquals("see https://news.example/today", ClipboardMonitor.getInstance().getClipboardText());

        // The link check runs in the background; with the switch off it posts nothing.
        ClipboardMonitor.getInstance().showLinkNotification(app, "see https://news.example/today");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
