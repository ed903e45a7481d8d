/*
 * Sign-in outcomes keyed by account type; SignInActivity maps 1 to Google and 2 to Facebook.
 */
package com.miui.org.chromium.chrome.browser.signin;

public interface SignInCallback {
    void onSignInFailed(int i);

    void onSignInStatusChanged(int i);

    void onSignInSucceeded(int i, Object obj);
}
