/*
 * Delivers push messages to FCMService under Robolectric and reads back the notifications and
 * channels that the shadow of the notification manager has recorded. setUp initializes AppInfo and
 * KvPrefs before any service or helper runs, because the assertions read KvPrefs and the code
 * under test runs with that state in place. deliver starts a new service for each message and
 * drains the main looper, so work posted by the service finishes before the asserts. The helper
 * test calls NotificationHelper directly to check that clipboard notifications replace one another
 * and that retention notifications use their own channel.
 */
package com.miui.org.chromium.chrome.browser.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.miui.org.chromium.chrome.browser.notification.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * A push message carrying a link becomes a notification that opens the link in this app; the
 * clipboard and retention notifications do the same, each on its own channel.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This comes first, together with initPrefs on the next line; both run before any service
        // or helper call.
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void deliver(Intent message) {
        // setupService builds a new service and runs its onCreate on every call, so messages in
        // one test never share a service instance.
        FCMService service = Robolectric.setupService(FCMService.class);
        // The receive action marks the intent as an incoming message for FirebaseMessagingService.
        // The last argument is start id 1.
        service.onStartCommand(message, 0, 1);
        // Runs whatever the service posted to the main thread, so the notification exists before
        // the test checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushMessageNotifiesAndOpensItsLinkInTheApp() {
        Intent message = new Intent(FirebaseMessagingService.ACTION_RECEIVE);
        message.putExtra("from", "sender");
        // The link travels in "title" and the text in "sub_title". The asserts below read the link
        // back as the data of the content intent.
        message.putExtra("title", "https://news.example/story");
        message.putExtra("sub_title", "Today's story");
        deliver(message);

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("notification_channel_id_push", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("notification_channel_id_push"));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://news.example/story", open.getDataString());
        assertEquals(app.getPackageName(), open.getPackage());
        // A timestamp above 0 shows that posting also stored when a link notification was last
        // sent.
        assertTrue(KvPrefs.getLongValue("last_send_clipboard_link_notify_time", 0) > 0);
    }

    @Test
    public void messageWithoutLinkPostsNothing() {
        Intent message = new Intent(FirebaseMessagingService.ACTION_RECEIVE);
        // The message has no "title", so it carries no link and nothing is posted.
        message.putExtra("sub_title", "no link");
        deliver(message);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void clipboardNotificationReplacesTheLastOneAndRetentionHasItsChannel() {
        NotificationHelper.showClipboardNotification(app, "https://a.example/", "a.example");
        NotificationHelper.showClipboardNotification(app, "https://b.example/", "b.example");
        // Two clipboard posts leave a single notification, because the second replaces the first.
        // Its intent carries b's address.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("https://b.example/", shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getDataString());

        NotificationHelper.showRetentionNotification(app, "https://c.example/", null, "Come back", null, null);
        // The retention notification is counted alongside the clipboard one, not in its place.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        assertNotNull(manager.getNotificationChannel("notification_channel_id_retention"));
    }
}
