/*
 * Runs as a foreground service with notification id 10000 on the keep-alive channel, then starts
 * InnerService. InnerService posts a foreground notification with the same id and, 100 ms later,
 * stops being foreground, cancels id 10000 and stops itself. Neither service supports binding;
 * onBind returns null.
 */
package com.miui.org.chromium.chrome.browser;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class CoreService extends Service {

    public static class InnerService extends Service {
        public void onCreate() {
            super.onCreate();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel_id_keep_alive");
            builder.setSmallIcon(2131231509);
            startForeground(10000, builder.build());
            // The Handler is created in onCreate on the main thread, so the delayed cleanup runs
            // there about 100 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InnerService.this.stopForeground(true);
                    // Cancels id 10000 explicitly, which is also the id the outer service posted.
                    NotificationManager notificationManager = (NotificationManager) InnerService.this.getSystemService("notification");
                    if (notificationManager != null) {
                        notificationManager.cancel(10000);
                    }
                    InnerService.this.stopSelf();
                }
            }, 100);
        }

        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel_id_keep_alive");
        builder.setSmallIcon(2131231509);
        startForeground(10000, builder.build());
        startService(new Intent(this, InnerService.class));
    }
}
