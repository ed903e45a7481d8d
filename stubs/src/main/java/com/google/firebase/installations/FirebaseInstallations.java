package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations): a random id
 * per installation, made on first use and dropped by delete.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private String id;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getId() {
        if (id == null) {
            // The id is a UUID here, where real installation ids are 22-character strings made by
            // the SDK.
            id = UUID.randomUUID().toString();
        }
        return Task.forResult(id);
    }

    public synchronized Task<Void> delete() {
        id = null;
        return Task.forResult(null);
    }
}
