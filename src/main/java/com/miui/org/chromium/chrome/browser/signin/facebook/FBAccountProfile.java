/*
 * Adapts a Facebook User entity to the ProfileAdapter shape, passing id, name and picture through
 * from the wrapped user and supplying a fixed account type and logo drawable.
 */
package com.miui.org.chromium.chrome.browser.signin.facebook;

import android.net.Uri;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.signin.ProfileAdapter;
import com.miui.org.chromium.chrome.browser.signin.facebook.entity.User;

/**
 * Implementation of ProfileAdapter interface for Facebook namely by FBAccountProfile
 */

public class FBAccountProfile implements ProfileAdapter {
    private User mUser;

    /**
     * The user must be non-null, because the first three getters dereference it on every call.
     */
    public FBAccountProfile(User user) {
        mUser = user;
    }

    @Override
    public String getUserId() {
        return mUser.getId();
    }

    @Override
    public String getName() {
        return mUser.getName();
    }

    @Override
    public Uri getAvatar() {
        return mUser.getPicture();
    }

    @Override
    public int getAccountType(){
        // This is the same constant type code the Facebook presenter passes to the view and stores
        // as the last sign-in type.
        return 2;
    }

    @Override
    public int getTypeLogo() {
        return R.drawable.facebook_sign_in_logo;
    }



}
