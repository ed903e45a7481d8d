package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): sends nothing; it keeps
 * the app instance id, which a reset renews.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private String appInstanceId = UUID.randomUUID().toString();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    /**
     * Events and user properties are dropped here, where the real SDK queues them for upload.
     */
    public synchronized void logEvent(String name, Bundle params) {
    }

    public synchronized void setUserProperty(String name, String value) {
    }

    public synchronized Task<String> getAppInstanceId() {
        return Task.forResult(appInstanceId);
    }

    public synchronized void resetAnalyticsData() {
        appInstanceId = UUID.randomUUID().toString();
    }
}
