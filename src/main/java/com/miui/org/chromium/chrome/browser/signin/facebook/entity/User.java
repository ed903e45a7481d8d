/*
 * Holds the profile fields from the Graph API's /me answer as values fixed once by the
 * constructor.
 */
package com.miui.org.chromium.chrome.browser.signin.facebook.entity;

import android.net.Uri;

/**
 * A Facebook user's profile as the Graph API's /me answer gives it.
 */
public class User {
    private final Uri picture;
    private final String name;
    private final String id;
    private final String email;
    private final String permissions;

    /**
     * Nothing is checked, so any argument may be null.
     */
    public User(Uri picture, String name, String id, String email, String permissions) {
        this.picture = picture;
        this.name = name;
        this.id = id;
        this.email = email;
        this.permissions = permissions;
    }

    public Uri getPicture() {
        return picture;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
