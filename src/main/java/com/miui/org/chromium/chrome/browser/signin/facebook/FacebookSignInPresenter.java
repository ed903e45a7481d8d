/*
 * Drives Facebook login for a sign-in view. The constructor registers a login callback with the
 * LoginManager through this instance's CallbackManager, and performSignIn starts a read-permission
 * login from the activity. The hosting activity must forward its result to onSignInResult, or the
 * callback never runs. On success the callback stores sign-in type 2 in BrowserSettings and tells
 * the view; an error reports failure, and a cancel is only logged. checkSignIn reports success
 * from a cached unexpired token, and sign-out clears the session and resets the stored type to -1.
 */
package com.miui.org.chromium.chrome.browser.signin.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.miui.org.chromium.chrome.browser.signin.SignInContract;

import java.util.Arrays;

import miui.globalbrowser.common.util.LogUtil;

/**
 * Facebook sign in / sign out presenter
 */

public class FacebookSignInPresenter implements AccessToken.AccessTokenRefreshCallback, SignInContract.Presenter {
    private Activity mContext;
    private SignInContract.View mSignInView;
    private CallbackManager mCallbackManager;

    public FacebookSignInPresenter(Activity context, SignInContract.View signInView){
        mContext = context;
        mSignInView = signInView;

        // This manager must exist before registration, and it is the one fed in onSignInResult.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LogUtil.i("FacebookSignInPresenter", "FacebookCallback onSuccess !");
                BrowserSettings.getInstance().setLastSignInType(2);
                mSignInView.updateUISignInSucceed(2, null);
            }

            // Cancelling leaves the view unchanged, because neither success nor failure is
            // reported.
            @Override
            public void onCancel() {
                LogUtil.i("FacebookSignInPresenter", "FacebookCallback onCancel !");
            }

            @Override
            public void onError(FacebookException e) {
                LogUtil.i("FacebookSignInPresenter", "FacebookCallback onError: "+e.getMessage());
                mSignInView.updateUISignInFail(2);
            }
        });

    }

    @Override
    public void checkSignIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing or expired token produces no view callback at all.
        if(accessToken != null && !accessToken.isExpired()) {
            LogUtil.i("FacebookSignInPresenter", "checkSignIn succeed !");
            mSignInView.updateUISignInSucceed(2, null);
        }
    }

    @Override
    public void performSignIn() {
        LoginManager.getInstance().logInWithReadPermissions(mContext, Arrays.asList("email", "public_profile"));
    }

    @Override
    public void onSignInResult(int requestCode, int resultCode, Intent data) {
        // This routes the activity result into the callback registered in the constructor.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void performSignOut() {
        LoginManager.getInstance().logOut();
        // Unlike the token-refresh path, this does not notify the view.
        BrowserSettings.getInstance().setLastSignInType(-1);
    }

    @Override
    public void OnTokenRefreshed(AccessToken accessToken) {
        // Only a null refreshed token triggers sign-out, and a non-null token is ignored.
        if(accessToken == null) {
            LoginManager.getInstance().logOut();
            mSignInView.updateUISignOutSucceed(2);
        }
    }

    @Override
    public void OnTokenRefreshFailed(FacebookException e) {

    }
}
