/*
 * Drives Facebook login for an activity and reports outcomes through a SignInCallback. The
 * constructor registers a login callback on the shared LoginManager through a per-instance
 * CallbackManager. signIn starts the login, and the activity's results must be forwarded through
 * onActivityResult to reach that callback. A successful login is then checked against the
 * debug_token endpoint before success is reported. checkSignIn reports an existing unexpired
 * token, signOut logs out and clears the stored sign-in type, and the provider value 2 is used for
 * every callback and preference write.
 */
package com.miui.org.chromium.chrome.browser.signin.facebookauth;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.signin.SignInCallback;
import com.miui.org.chromium.chrome.browser.signin.SignInProvider;
import com.miui.org.chromium.chrome.browser.signin.facebookauth.request.DebugTokenRequest;

import java.util.Arrays;

import miui.globalbrowser.common.util.ExceptionReporter;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.intent.ProxyUtils;

import org.json.JSONObject;

public class FacebookSignInPresenter implements SignInProvider, AccessToken.AccessTokenRefreshCallback {
    private Activity activity;
    private SignInCallback callback;
    /**
     * Must receive every activity result through onActivityResult, otherwise the registered
     * FacebookCallback is never invoked.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the pending debug_token callback between verifyAccessToken and the response; each
     * verification replaces the previous one.
     */
    private GraphRequest.Callback tokenCheckCallback;

    public FacebookSignInPresenter(Activity activity, final SignInCallback callback) {
        this.activity = activity;
        this.callback = callback;

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LogUtil.d("FacebookSignInPresenter", "FacebookCallback onSuccess !");

                final AccessToken accessToken = loginResult.getAccessToken();
                verifyAccessToken(accessToken, new Runnable() {
                    @Override
                    public void run() {
                        BrowserPreferences.getInstance().setLastSignInType(2);
                        // Success passes null as the account, unlike the Google path, which passes
                        // the GoogleSignInAccount.
                        callback.onSignInSucceeded(2, null);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SafeToast.makeText(FacebookSignInPresenter.this.activity, "AccessToken is illegal !", Toast.LENGTH_LONG).show();
                        // Clearing the current token makes later checkSignIn calls report nothing
                        // until the user logs in again.
                        AccessToken.setCurrentAccessToken(null);
                    }
                });
            }

            @Override
            public void onCancel() {
                LogUtil.d("FacebookSignInPresenter", "FacebookCallback onCancel !");
            }

            @Override
            public void onError(FacebookException exception) {
                LogUtil.d("FacebookSignInPresenter", "FacebookCallback onError: " + exception.getMessage());
                callback.onSignInFailed(2);
            }
        });
    }

    // Accepts the token only if the debug_token endpoint reports the same app and user.
    private void verifyAccessToken(final AccessToken accessToken, final Runnable onSuccess, final Runnable onFailure) {
        tokenCheckCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Any Graph error counts as a rejected token, and the failure runnable runs before
                // the error is reported.
                if (response.getError() != null) {
                    onFailure.run();
                    ExceptionReporter.report(response.getError().getException());
                } else {
                    JSONObject jsonObject = response.getJSONObject();
                    if (jsonObject != null && jsonObject.optJSONObject("data") != null) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        String appId = data.optString("app_id");
                        String userId = data.optString("user_id");
                        // Both the app id and the user id in data must equal the token's own
                        // values; any mismatch takes the failure path, as does a missing data
                        // object.
                        if (appId.equals(accessToken.getApplicationId()) && userId.equals(accessToken.getUserId())) {
                            onSuccess.run();
                        } else {
                            onFailure.run();
                        }
                    } else {
                        onFailure.run();
                    }
                }
            }
        };
        // The request runs asynchronously, so onCompleted fires later; the callback is passed
        // through ProxyUtils.createProxy rather than handed over directly.
        DebugTokenRequest.inspectToken(accessToken, ProxyUtils.createProxy(tokenCheckCallback));
    }

    @Override
    public void signIn() {
        // Only the email and public_profile read permissions are requested, and the outcome
        // arrives through callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
    }

    @Override
    public void OnTokenRefreshed(AccessToken currentAccessToken) {
        // Only a null refreshed token is acted on: it logs out and reports a status change, while
        // a non-null token is ignored.
        if (currentAccessToken == null) {
            LoginManager.getInstance().logOut();
            callback.onSignInStatusChanged(2);
        }
    }

    @Override
    public void OnTokenRefreshFailed(FacebookException error) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void checkSignIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as signed out, and in that case no callback is made at all.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            LogUtil.d("FacebookSignInPresenter", "checkSignIn succeed !");
            callback.onSignInSucceeded(2, null);
        }
    }

    @Override
    public void signOut() {
        // The preference resets to -1 at once. onSignInStatusChanged is not called here.
        LoginManager.getInstance().logOut();
        BrowserPreferences.getInstance().setLastSignInType(-1);
    }
}
