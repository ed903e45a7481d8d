/*
 * Adapts a GoogleSignInAccount to AccountProfile, mapping id, photo URL and display name, and
 * reporting a fixed provider type and icon.
 */
package com.miui.org.chromium.chrome.browser.signin.googleauth;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.signin.AccountProfile;

public class GoogleAccount implements AccountProfile {
    private GoogleSignInAccount account;

    public GoogleAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    @Override
    public String getId() {
        return account.getId();
    }

    @Override
    public Uri getAvatarUri() {
        return account.getPhotoUrl();
    }

    @Override
    public String getName() {
        return account.getDisplayName();
    }

    @Override
    public int getProviderType() {
        // 1 matches the value GoogleSignInPresenter stores with setLastSignInType and passes to
        // its callbacks.
        return 1;
    }

    @Override
    public int getAccountTypeIcon() {
        return R.drawable.google;
    }
}
