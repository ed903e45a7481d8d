package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for play-services-auth's GoogleSignIn. There are no Google accounts here: the sign-in
 * intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN) is answered by whoever plays the
 * account chooser, with the account in the result's extras ("id", "displayName", "email",
 * "idToken"). An answer without an account is a cancelled sign-in (12501). The signed-in account is
 * kept on the device, its ID token valid for an hour as a real one is.
 */
public final class GoogleSignIn {
    static final String PREFS = "gms_signin_standin";
    static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        // No photo URL is kept, so the account read back always has null there, where a real
        // account gives the user's profile photo when there is one.
        return new GoogleSignInAccount(id, prefs.getString("displayName", null), null,
                prefs.getString("email", null), prefs.getString("idToken", null), prefs.getLong("expires", 0));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any intent with an id extra counts as a signed-in account here, where the real call
        // reads the sign-in result that Play services put in the intent.
        if (data == null || data.getStringExtra("id") == null) {
            return Task.forException(new ApiException(12501));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("displayName"), null, data.getStringExtra("email"),
                data.getStringExtra("idToken"), System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        // A signed-in account is kept at once, as Play services does (the app made a client first).
        if (appContext != null) {
            store(appContext, account);
        } else {
            pending = account;
        }
        return Task.forResult(account);
    }

    /** The account of the last sign-in result, stored once a client of this app sees it. */
    static GoogleSignInAccount pending;

    /** The app's context, known from its first client. */
    private static Context appContext;

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void store(Context context, GoogleSignInAccount account) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (account == null) {
            editor.clear();
        } else {
            editor.putString("id", account.getId())
                    .putString("displayName", account.getDisplayName())
                    .putString("email", account.getEmail())
                    .putString("idToken", account.getIdToken())
                    .putLong("expires", account.getExpirationTimeMillis());
        }
        editor.apply();
    }
}
