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

    public GoogleSignInAccount(String id, String displayName, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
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
