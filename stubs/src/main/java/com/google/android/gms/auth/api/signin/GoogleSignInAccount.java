package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for play-services-auth's GoogleSignInAccount (the real library is not linked here:
 * its Task class would clash with the tasks stand-in): the signed-in account's id, name and photo.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final Uri photoUrl;
    private final String email;
    private final String idToken;
    private final long expirationTimeMillis;

    /**
     * This constructor is public here, where the real class has no public constructor and accounts
     * come only from the sign-in calls.
     */
    public GoogleSignInAccount(String id, String displayName, Uri photoUrl, String email, String idToken,
            long expirationTimeMillis) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.email = email;
        this.idToken = idToken;
        this.expirationTimeMillis = expirationTimeMillis;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    long getExpirationTimeMillis() {
        return expirationTimeMillis;
    }

    /** Whether the account's ID token has run out. */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expirationTimeMillis;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
