/*
 * Posts high-importance notifications that use a custom view with a title, an optional subtitle,
 * an optional button text and an optional remote icon; a tap opens the URL inside this app.
 * Clipboard links always use id 0, so each one replaces the last. Push links use the URL's hash,
 * so different URLs can coexist while the same URL replaces itself. Both entry points build a
 * channel and a notification, then sendLinkNotify registers the channel on Android O and later,
 * reposts the notice under the class-name tag, and stores the send time.
 */
package com.miui.org.chromium.chrome.browser.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mi.globalbrowser.mini.R;

import miui.globalbrowser.common.img.ImageUtils;
import miui.globalbrowser.common.os.MiuiSdkUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.report.BrowserReportUtils;

public class LinkNotification {

    public static void sendClipboardLinkNotify(Context context, String url, String title) {
        // Without both a title and a URL nothing is posted, and the "show" event is not reported.
        if (context == null || TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
            return;

        String channelId = "notification_channel_id_clipboard";
        // Returns null below Android O; sendLinkNotify requires a channel only on O and later.
        NotificationChannel channel = createNotificationChannel(channelId,
                context.getString(R.string.notification_channel_clipboard_name),
                context.getString(R.string.notification_channel_clipboard_description));
        Notification notification = buildNotification(context, channelId, url, null, title, null,
                null);
        sendLinkNotify(context, 0, notification, channel);

        BrowserReportUtils.report("notification_copy_url_op", "op", "show");
    }

    public static void sendPushLinkNotify(Context context, String url, String iconUrl, String title,
                                          String subTitle, String btnText) {
        if (context == null || TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
            return;

        String channelId = "notification_channel_id_push";
        NotificationChannel channel = createNotificationChannel(channelId,
                context.getString(R.string.notification_channel_clipboard_name),
                context.getString(R.string.notification_channel_clipboard_description));
        Notification notification = buildNotification(context, channelId, url, iconUrl, title,
                subTitle, btnText);
        // The same URL always maps to the same id and so replaces its earlier notice. Hash values
        // may be negative, which notification ids accept.
        sendLinkNotify(context, url.hashCode(), notification, channel);
    }

    private static void sendLinkNotify(Context context, int id, Notification notification,
                                       NotificationChannel channel) {
        NotificationManager notificationManager =
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        if (notificationManager == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) return;

            // Registering a channel id that already exists keeps the user's settings for it.
            notificationManager.createNotificationChannel(channel);
        }
        // The tag together with the id identifies the notice, so any earlier notice under that
        // pair is removed before the new one is posted.
        notificationManager.cancel(LinkNotification.class.getSimpleName(), id);

        notificationManager.notify(LinkNotification.class.getSimpleName(), id, notification);


        MiuiSdkUtil.setMessageCount(notification, 0);


        // Written on every send, push links included, in milliseconds since the epoch.
        KvPrefs.putLongValue("last_send_clipboard_link_notify_time", System.currentTimeMillis());
    }

    private static NotificationChannel createNotificationChannel(String channelId, String name, String describe) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets notices appear as heads-up on Android O and later; the
            // builder's high priority plays that role on older versions.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(describe);
            return notificationChannel;
        }

        return null;
    }

    private static Notification buildNotification(Context context, String channelId,
                                                  String url, String iconUrl, String title,
                                                  String subTitle, String btnText) {
        NotificationCompat.Builder builder = configNotificationBuilder(context, channelId);
        RemoteViews contentView = configView(context, url, iconUrl, title, subTitle, btnText);
        builder.setContent(contentView);
        PendingIntent pendingIntent = getPendingIntent(context, channelId, url);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    private static NotificationCompat.Builder configNotificationBuilder(Context context,
                                                                        String channelId) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // Auto-cancel dismisses the notice once it is tapped. The channel id passed to the builder
        // only takes effect on Android O and later.
        builder.setSmallIcon(R.drawable.ic_notify_small_icon)
                .setWhen(System.currentTimeMillis())
                .setContentText("ContentText")
                .setContentTitle("ContentTitle")
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.theme_color))
                .setPriority(Notification.PRIORITY_HIGH);

        return builder;
    }

    private static RemoteViews configView(Context context, String url, String iconUrl,
                                          String title, String subTitle, String btnText) {
        // The title and icon use ids from miui.support.R, while the subtitle and button use the
        // app's R, so the layout must define all four.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_view_push);

        contentView.setTextViewText(miui.support.R.id.title, title);

        // An empty subtitle hides its view, while an empty button text leaves the layout's default
        // text.
        if (TextUtils.isEmpty(subTitle))
            contentView.setViewVisibility(R.id.sub_title, View.GONE);
        else
            contentView.setTextViewText(R.id.sub_title, subTitle);

        if (!TextUtils.isEmpty(btnText))
            contentView.setTextViewText(R.id.btn, btnText);


        // The icon is fetched within this call, before the notification is built. An exception or
        // a null result leaves the layout's default image.
        if (!TextUtils.isEmpty(iconUrl)) {
            Bitmap icon = null;
            try {
                icon = ImageUtils.loadImageSync(context, iconUrl);
            } catch (Exception e) {
                // the notification is shown without an icon
            }
            if (icon != null) {
                contentView.setImageViewBitmap(miui.support.R.id.icon, icon);
            }
        }

        return contentView;
    }

    private static PendingIntent getPendingIntent(Context context, String channelId, String url) {
        // Limiting the intent to this package means only this app's activities handle the tap. The
        // extra tells the receiver which channel the notice came from.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        intent.putExtra("channel_id", channelId);
        // PendingIntents are matched by action, data and package but not by extras, so each URL
        // gets its own. A repeat of the same URL reuses the existing one, and FLAG_UPDATE_CURRENT
        // overwrites its channel_id with the latest sender's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
}
