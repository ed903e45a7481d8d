/*
 * One provider's sign-in steps; the host activity must pass its results to onActivityResult.
 */
package com.miui.org.chromium.chrome.browser.signin;

import android.content.Intent;

public interface SignInProvider {
    void checkSignIn();

    void onActivityResult(int i, int i2, Intent intent);

    void signIn();

    void signOut();
}
