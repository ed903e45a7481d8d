package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): no push.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The setting is dropped here, where the real call persists it.
     */
    public void setAutoInitEnabled(boolean enabled) {
    }
}
