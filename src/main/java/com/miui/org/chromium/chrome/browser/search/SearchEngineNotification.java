/*
 * Builds an ongoing notification that shows the current search engine's icon in a custom
 * RemoteViews layout. The constructor runs show, which stores the builder and the manager; cancel
 * and update rely on those, so show must come first. update removes any posted copy and reposts
 * under a fixed tag and id 0, but only when the notification was built as ongoing.
 */
package com.miui.org.chromium.chrome.browser.search;

import com.miui.org.chromium.chrome.R;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import miui.globalbrowser.common.system.MiuiSdkUtil;

public class SearchEngineNotification {
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    private boolean ongoing;

    public SearchEngineNotification(Context context, boolean ongoing) {
        show(context, ongoing);
    }

    public void cancel() {
        this.notificationManager.cancel(SearchEngineNotification.class.getSimpleName(), 0);
    }

    public void show(Context context, boolean ongoing) {
        this.ongoing = ongoing;
        // The string "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
        this.builder = new Notification.Builder(context);
        // When ongoing is false, the builder gets no icon or content, and update never posts it.
        if (ongoing) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.search_engine_notification);
            this.builder.setSmallIcon(R.drawable.ic_notify_small_icon).setWhen(System.currentTimeMillis()).setContentText("ContentText").setContentTitle("ContentTitle").setOngoing(true);
            this.builder.setColor(ContextCompat.getColor(context, R.color.theme_color));
            setEngineIcon(remoteViews, context);
            this.builder.setContent(remoteViews);
        }
        // The notification built here is only handed to MiuiSdkUtil with a count of 0. show posts
        // nothing itself; posting happens in update.
        MiuiSdkUtil.setNotificationMessageCount(this.builder.build(), 0);
    }

    public void setEngineIcon(RemoteViews remoteViews, Context context) {
        SearchEngineDataProvider searchEngineDataProvider = SearchEngineDataProvider.getInstance(context);
        String currentEngine = searchEngineDataProvider.getCurrentEngine();
        // If there is no current engine, the image view keeps the icon from the layout.
        if (!TextUtils.isEmpty(currentEngine)) {
            Bitmap icon = searchEngineDataProvider.getIconOf(currentEngine, SearchEngineDataProvider.IconType.SEARCH_ENGINE);
            remoteViews.setImageViewBitmap(R.id.search_engine_notification_icon, icon);
        }
    }

    public void update() {
        // Removes any notification under the same tag and id 0. When the notification is not
        // ongoing, update only removes it.
        cancel();
        if (this.ongoing) {
            this.notificationManager.notify(SearchEngineNotification.class.getSimpleName(), 0, this.builder.build());
        }
    }
}
