package com.miui.org.chromium.chrome.browser.signin;

import android.net.Uri;

/**
 *  Use this interface to unify the data format from different providers
 */

public interface ProfileAdapter {
    String getUserId();
    String getName();
    Uri getAvatar();
    /**
     * Uses the same codes as the stored last sign-in type.
     */
    int getAccountType();
    int getTypeLogo();
}
