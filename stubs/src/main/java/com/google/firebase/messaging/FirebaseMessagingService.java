package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for com.google.firebase:firebase-messaging's FirebaseMessagingService: there is no push
 * channel here, so a message arrives as an intent started on the service (action
 * com.google.android.c2dm.intent.RECEIVE, extras = the data payload, "from" the sender) and a new
 * token as action com.google.firebase.messaging.NEW_TOKEN with extra "token". Each is handed to
 * onMessageReceived / onNewToken on the main thread, as the real service does.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_RECEIVE.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Nothing here ever calls onDeletedMessages, where the real service calls it when the server
     * has dropped pending messages.
     */
    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
