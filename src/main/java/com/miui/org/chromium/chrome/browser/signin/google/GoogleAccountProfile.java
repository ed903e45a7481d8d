/*
 * Wraps a Google Sign-In account in the ProfileAdapter interface, returning its id, display name
 * and photo URI unchanged, with a fixed account type and logo resource.
 */
package com.miui.org.chromium.chrome.browser.signin.google;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.signin.ProfileAdapter;

public class GoogleAccountProfile implements ProfileAdapter {
    /**
     * Set once in the constructor and never checked for null, so a null account makes every
     * account-backed getter throw.
     */
    private GoogleSignInAccount mGoogleSignInAccount;

    public GoogleAccountProfile(GoogleSignInAccount googleSignInAccount) {
        mGoogleSignInAccount = googleSignInAccount;
    }

    @Override
    public String getUserId() {
        return mGoogleSignInAccount.getId();
    }

    @Override
    public String getName() {
        return mGoogleSignInAccount.getDisplayName();
    }

    @Override
    public Uri getAvatar() {
        return mGoogleSignInAccount.getPhotoUrl();
    }

    @Override
    public int getAccountType() {
        // Google account type
        return 1;
    }

    @Override
    public int getTypeLogo() {
        return R.drawable.google_sign_in_logo;
    }

}
