package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase (com.google.firebase:firebase-common): remembers the application context.
 */
public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null && context != null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        // This gives null before initializeApp, where the real getInstance() throws an
        // IllegalStateException.
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Whether Firebase libraries may collect data by default (null: the manifest's choice).
     */
    public synchronized void setDataCollectionDefaultEnabled(Boolean enabled) {
    }
}
