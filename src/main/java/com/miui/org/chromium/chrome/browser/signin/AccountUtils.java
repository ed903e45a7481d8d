/*
 * Resolves the current account from the last sign-in type stored in BrowserPreferences. It checks
 * Google's last signed-in account for type 1 or the current Facebook access token for type 2, and
 * treats missing or expired credentials as signed out. getAccountId and getAccountToken share that
 * lookup but return the provider user id or the token, paired with the type; isSignedIn and
 * isAccountMatched build on them. fetchAccountProfile turns the same lookup into an AccountProfile
 * given to a callback, at once for Google and after a profile request for Facebook.
 */
package com.miui.org.chromium.chrome.browser.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.signin.facebook.entity.User;
import com.miui.org.chromium.chrome.browser.signin.facebookauth.FacebookAccount;
import com.miui.org.chromium.chrome.browser.signin.facebookauth.request.MeRequest;
import com.miui.org.chromium.chrome.browser.signin.facebookauth.profile.FacebookProfileFetcher;
import com.miui.org.chromium.chrome.browser.signin.googleauth.GoogleAccount;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.intent.ProxyUtils;

// Sign-in types: -1 none, 1 Google, 2 Facebook.
public final class AccountUtils {

    /**
     * fetchAccountProfile makes one of these calls per request; on the Facebook path the call
     * comes later, from the profile request.
     */
    public interface AccountCallback {
        void onAccountFailed();

        void onAccountLoaded(AccountProfile accountProfile);
    }

    /**
     * True only when a non-expired credential exists for the stored type; a stored type whose
     * credential has expired counts as signed out.
     */
    public static boolean isSignedIn(Context context) {
        return getAccountToken(context) != null;
    }

    /**
     * If either pair is null the result is false. Types are compared as unboxed ints, because
     * comparing Integer objects with != would test identity. Ids use TextUtils.equals, which also
     * treats two null ids as equal. Example: (1, "a") and (2, "a") differ by type and give false.
     */
    public static boolean isSameAccount(Pair<Integer, String> pair, Pair<Integer, String> pair2) {
        if (pair == null || pair2 == null) {
            return false;
        }
        if (pair.first.intValue() != pair2.first.intValue()) {
            return false;
        }
        return TextUtils.equals(pair.second, pair2.second);
    }

    public static Pair<Integer, String> getAccountId(Context context) {
        AccessToken accessToken;
        int lastSignInType = BrowserPreferences.getInstance().getLastSignInType();
        if (lastSignInType == -1) {
            LogUtil.w("AccountUtils", "no sign in !");
            return null;
        }
        // An absent or expired Google account only logs; with the type at 1, the type-2 check
        // below fails and the method returns null.
        if (lastSignInType == 1) {
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (lastSignedInAccount == null || lastSignedInAccount.isExpired()) {
                LogUtil.w("AccountUtils", "no google sign in info or expire !");
            } else {
                return new Pair<>(lastSignInType, lastSignedInAccount.getId());
            }
        }
        if (lastSignInType == 2) {
            accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null || accessToken.isExpired()) {
                LogUtil.w("AccountUtils", "no FB sign in info or expire !");
            } else {
                return new Pair<>(lastSignInType, accessToken.getUserId());
            }
        }
        // Reached for expired credentials and for any stored type other than -1, 1 or 2; that last
        // case logs nothing.
        return null;
    }

    /**
     * Same lookup as getAccountId, but returns the Google ID token or the Facebook access token
     * string instead of the user id.
     */
    public static Pair<Integer, String> getAccountToken(Context context) {
        AccessToken accessToken;
        int lastSignInType = BrowserPreferences.getInstance().getLastSignInType();
        if (lastSignInType == -1) {
            LogUtil.w("AccountUtils", "no sign in !");
            return null;
        }
        if (lastSignInType == 1) {
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (lastSignedInAccount == null || lastSignedInAccount.isExpired()) {
                LogUtil.w("AccountUtils", "no google sign in info or expire !");
            } else {
                return new Pair<>(lastSignInType, lastSignedInAccount.getIdToken());
            }
        }
        if (lastSignInType == 2) {
            accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null || accessToken.isExpired()) {
                LogUtil.w("AccountUtils", "no FB sign in info or expire !");
            } else {
                return new Pair<>(lastSignInType, accessToken.getToken());
            }
        }
        return null;
    }

    /**
     * Checks a saved (type, id) pair against the current account; when signed out, getAccountId
     * gives null and the result is false.
     */
    public static boolean isAccountMatched(Context context, Pair<Integer, String> pair) {
        return isSameAccount(pair, getAccountId(context));
    }

    public static void fetchAccountProfile(Context context, AccountCallback accountCallback) {
        // Every result goes through the object returned by ProxyUtils, not through the raw
        // callback.
        final AccountCallback proxyCallback = ProxyUtils.createProxy(accountCallback);
        int lastSignInType = BrowserPreferences.getInstance().getLastSignInType();
        if (lastSignInType == 1) {
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (lastSignedInAccount == null || lastSignedInAccount.isExpired()) {
                proxyCallback.onAccountFailed();
            } else {
                proxyCallback.onAccountLoaded(new GoogleAccount(lastSignedInAccount));
            }
        } else if (lastSignInType == 2) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (!(accessToken == null || accessToken.isExpired())) {
                // The fetcher's callback is handed to MeRequest, and onUserLoaded later reports a
                // FacebookAccount, or a failure when the user is null.
                MeRequest.requestProfile(new FacebookProfileFetcher(new FacebookProfileFetcher.ProfileCallback() {

                    @Override
                    public void onUserLoaded(User user) {
                        if (user != null) {
                            proxyCallback.onAccountLoaded(new FacebookAccount(user));
                        } else {
                            proxyCallback.onAccountFailed();
                        }
                    }
                }).getCallback());
                // Returns here so that the failure call below runs only for an absent or expired
                // token.
                return;
            }
            proxyCallback.onAccountFailed();
        } else {
            // Covers -1 and any unknown type.
            proxyCallback.onAccountFailed();
        }
    }

    /**
     * from travels as an intent extra, which ProfileActivity reads for its impression event.
     */
    public static void openProfileActivity(Context context, String from) {
        Intent intent = new Intent(context, ProfileActivity.class);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    public static void openSignInActivity(Context context) {
        Intent intent = new Intent(context, SignInActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
