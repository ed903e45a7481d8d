/*
 * Builds and posts custom-layout notifications on three channels: clipboard, push and retention.
 * Each public show method checks its inputs, makes a channel on Android O and later, and fills a
 * RemoteViews from the push layout. It wraps that view in a notification whose tap opens the URL
 * inside this app, then posts it under the class's simple name as tag. Push and retention
 * notifications use the URL's hash code as their id, so a repeat for the same URL replaces the
 * earlier one. When an image URL is given, the image loads in the background and the notification
 * is posted a second time with the bitmap.
 */
package com.miui.org.chromium.chrome.browser.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.system.MiuiSdkUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class NotificationHelper {
  /**
   * Applies the shared builder settings, the custom view and a tap intent for the URL; the image
   * task also calls it to rebuild the notification around the same RemoteViews.
   */
  private static Notification buildNotification(Context context, String channelId, String url, RemoteViews view) {
    NotificationCompat.Builder builder = createBuilder(context, channelId);
    builder.setContent(view);
    PendingIntent contentIntent = createContentIntent(context, channelId, url);
    builder.setContentIntent(contentIntent);
    return builder.build();
  }

  private static NotificationCompat.Builder createBuilder(Context context, String channelId) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
    builder.setSmallIcon(R.drawable.ic_notify_small_icon);
    builder.setWhen(System.currentTimeMillis());
    // The custom view set in buildNotification supplies what is shown; these builder texts are set
    // regardless of it.
    builder.setContentText("ContentText");
    builder.setContentTitle("ContentTitle");
    // Tapping the notification also removes it.
    builder.setAutoCancel(true);
    int color = ContextCompat.getColor(context, R.color.theme_color);
    builder.setColor(color);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    return builder;
  }

  /**
   * An iconResId of 0 keeps the layout's own icon; the retention path is the only caller passing a
   * non-zero value, and the image task relies on that to pick the channel.
   */
  private static RemoteViews createRemoteViews(Context context, String url, int iconResId, String imageUrl, String title, String subTitle, String buttonText) {
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_view_push);
    remoteViews.setTextViewText(R.id.title, title);
    // An empty subtitle removes its row from the layout instead of showing a blank line.
    if (TextUtils.isEmpty(subTitle)) {
      remoteViews.setViewVisibility(R.id.sub_title, View.GONE);
    } else {
      remoteViews.setTextViewText(R.id.sub_title, subTitle);
    }
    // With empty button text the layout's default button text stays.
    if (!TextUtils.isEmpty(buttonText)) {
      remoteViews.setTextViewText(R.id.btn, buttonText);
    }
    // The bitmap loads in the background, and onPostExecute applies it to this same RemoteViews on
    // the main thread and posts the notification again so the image shows. A failed load is logged
    // and returns null, leaving the icon as it was.
    if (!TextUtils.isEmpty(imageUrl)) {
      AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
        @Override
        protected Bitmap doInBackground(Void... params) {
          try {
            return ImageLoader.loadBitmap(context, imageUrl);
          } catch (Exception e) {
            LogUtil.e("LinkNotification", "configView, Exception: " + e);
          }
          return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
          if (bitmap != null) {
            remoteViews.setImageViewBitmap(R.id.icon, bitmap);
            // Example: showRetentionNotification passes R.drawable.ic_notify_retention, so the
            // repost goes to the retention channel; showPushNotification passes 0, giving the push
            // channel.
            String channelId = iconResId != 0 ? "notification_channel_id_retention" : "notification_channel_id_push";
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
              // Same tag and url.hashCode() id that postNotification uses, so this replaces the
              // already posted notification instead of adding a second one; unlike
              // postNotification it does not cancel first or create a channel.
              nm.notify(NotificationHelper.class.getSimpleName(), url.hashCode(), buildNotification(context, channelId, url, remoteViews));
            }
          }
        }
      };
      task.execute();
    }
    // When a bitmap loads, onPostExecute sets it on the same view id, so the image takes this
    // resource icon's place in the reposted notification.
    if (iconResId != 0) {
      remoteViews.setImageViewResource(R.id.icon, iconResId);
    }
    return remoteViews;
  }

  /**
   * Passes icon 0, so only a loaded image changes the layout's icon.
   */
  private static RemoteViews createNotificationView(Context context, String url, String imageUrl, String title, String subTitle, String buttonText) {
    return createRemoteViews(context, url, 0, imageUrl, title, subTitle, buttonText);
  }

  /**
   * Returns null below Android O, where channels do not exist; postNotification ignores the
   * channel there.
   */
  private static NotificationChannel createChannel(String channelId, String channelName, String channelDescription) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(channelDescription);
      return channel;
    }
    return null;
  }

  /**
   * Request code 0 is shared, but PendingIntent matching compares the data URI, so each distinct
   * URL gets its own PendingIntent; for an equal URL, FLAG_UPDATE_CURRENT replaces the extras such
   * as channel_id.
   */
  private static PendingIntent createContentIntent(Context context, String channelId, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    String pkgName = context.getPackageName();
    intent.setPackage(pkgName);
    intent.putExtra("channel_id", channelId);
    intent.putExtra("com.android.browser.application_id", pkgName);
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Needs a non-null context and non-empty url and clipboard text; the clipboard text becomes the
   * title, with no image, subtitle or button.
   */
  public static void showClipboardNotification(Context context, String url, String clipboardContent) {
    if (context == null) return;
    if (TextUtils.isEmpty(clipboardContent) || TextUtils.isEmpty(url)) return;

    String channelId = "notification_channel_id_clipboard";
    String channelName = context.getString(R.string.notification_channel_clipboard_name);
    String channelDescription = context.getString(R.string.notification_channel_clipboard_description);
    NotificationChannel channel = createChannel(channelId, channelName, channelDescription);
    RemoteViews remoteViews = createNotificationView(context, url, null, clipboardContent, null, null);
    Notification notification = buildNotification(context, channelId, url, remoteViews);

    // A fixed id of 0 means each clipboard notification replaces the previous one.
    postNotification(context, 0/*id*/, notification, channel);
    Analytics.trackWithParam("notification_copy_url_op", "op", "show");
  }

  /**
   * On Android O and later a null channel drops the notification, and the channel is created
   * before notify so the post has a channel to use.
   */
  private static void postNotification(Context context, int id, Notification notification, NotificationChannel channel) {
    NotificationManager nm = (NotificationManager) (context).getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (channel == null) return;
      nm.createNotificationChannel(channel);
    }
    String tag = NotificationHelper.class.getSimpleName();
    // Cancelling first removes any notification with this tag and id, so the new one is posted
    // afresh instead of updated in place.
    nm.cancel(tag, id);
    nm.notify(tag, id, notification);
    MiuiSdkUtil.setNotificationMessageCount(notification, 0);
    // Written for every notification that reaches this point, push and retention included, not
    // only clipboard.
    KvPrefs.putLongValue("last_send_clipboard_link_notify_time", System.currentTimeMillis());
  }

  public static void showPushNotification(Context context, String url, String commonResUrl, String message, String subTitle, String buttonText) {
    if (context == null) return;
    if (TextUtils.isEmpty(message) || TextUtils.isEmpty(url)) return;
    String channelId = "notification_channel_id_push";
    String channelName = context.getString(R.string.notification_channel_clipboard_name);
    String channelDescription = context.getString(R.string.notification_channel_clipboard_description);
    NotificationChannel channel = createChannel(channelId, channelName, channelDescription);
    RemoteViews remoteViews = createNotificationView(context, url, commonResUrl, message, subTitle, buttonText);
    Notification notification = buildNotification(context, channelId, url, remoteViews);

    // Example: posting twice for the same URL yields one notification, while two different URLs
    // normally give two ids and show side by side.
    postNotification(context, url.hashCode(), notification, channel);
  }

  public static void showRetentionNotification(Context context, String url, String commonResUrl, String message, String subTitle, String buttonText) {
    if (context == null) return;
    if (TextUtils.isEmpty(message) || TextUtils.isEmpty(url)) return;
    String channelId = "notification_channel_id_retention";
    String channelName = context.getString(R.string.notification_channel_clipboard_name);
    String channelDescription = context.getString(R.string.notification_channel_clipboard_description);
    NotificationChannel channel = createChannel(channelId, channelName, channelDescription);
    // Supplies the retention icon resource, which also steers a later image repost to the
    // retention channel.
    RemoteViews remoteViews = createRemoteViews(context, url, R.drawable.ic_notify_retention, commonResUrl, message, subTitle, buttonText);
    Notification notification = buildNotification(context, channelId, url, remoteViews);

    postNotification(context, url.hashCode(), notification, channel);
    Analytics.trackWithParam("notification_retention_op", "op", "show");
  }
}
