/*
 * Read-only identity and display data for a signed-in account, per provider.
 */
package com.miui.org.chromium.chrome.browser.signin;

import android.net.Uri;

public interface AccountProfile {
    String getId();

    int getAccountTypeIcon();

    Uri getAvatarUri();

    int getProviderType();

    String getName();
}
