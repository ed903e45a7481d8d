/*
 * Adapts a Facebook User entity to the AccountProfile interface, forwarding id, avatar and name to
 * the wrapped user and reporting a fixed provider type and icon.
 */
package com.miui.org.chromium.chrome.browser.signin.facebookauth;

import android.net.Uri;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.signin.AccountProfile;
import com.miui.org.chromium.chrome.browser.signin.facebook.entity.User;

public class FacebookAccount implements AccountProfile {
    private User user;

    public FacebookAccount(User user) {
        this.user = user;
    }

    @Override
    public String getId() {
        return user.getId();
    }

    @Override
    public Uri getAvatarUri() {
        return user.getPicture();
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public int getProviderType() {
        // 2 matches the value FacebookSignInPresenter passes to setLastSignInType and to its
        // sign-in callbacks.
        return 2;
    }

    @Override
    public int getAccountTypeIcon() {
        return R.drawable.facebook;
    }
}
