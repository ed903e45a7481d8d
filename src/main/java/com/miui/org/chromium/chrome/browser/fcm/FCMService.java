/*
 * Receives Firebase Cloud Messaging callbacks. A message with a non-empty data map becomes a push
 * notification through NotificationHelper, and a notification payload's body is only logged. Each
 * new registration token is logged and handed to uploadToken.
 */
package com.miui.org.chromium.chrome.browser.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miui.org.chromium.chrome.browser.notification.NotificationHelper;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
  @Override
  public void onCreate() {
    super.onCreate();
  }

  private void showNotification(Map<String, String> data) {
    Log.d("FCMService", "Short lived task is done.");
    // The "title" entry serves as both the URL and the message text, so NotificationHelper drops
    // the notification when it is absent or empty; "sub_title" and "button" may be absent.
    String link = data.get("title");
    NotificationHelper.showPushNotification(this, link, null, link, data.get("sub_title"), data.get("button"));
  }

  @Override
  public void onDeletedMessages() {
    super.onDeletedMessages();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d("FCMService", "From: " + remoteMessage.getFrom());

    if (remoteMessage.getData().size() > 0) {
      Log.d("FCMService", "Message data payload: " + remoteMessage.getData());
      showNotification(remoteMessage.getData());
    }

    if (remoteMessage.getNotification() != null) {
      Log.d("FCMService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }
  }


  @Override
  public void onNewToken(String s) {
    Log.d("FCMService", "Refreshed token: " + s);
    uploadToken(s);
  }

  private void uploadToken(String s) {}
}
