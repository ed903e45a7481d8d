package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for play-services-auth's GoogleSignInClient over the stand-in account store (see
 * GoogleSignIn).
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
        // A sign-in answered since the last client was made belongs to this app.
        if (GoogleSignIn.pending != null) {
            GoogleSignIn.store(context, GoogleSignIn.pending);
            GoogleSignIn.pending = null;
        }
    }

    public Intent getSignInIntent() {
        // The intent carries only an action and two extras for whatever answers it, where the real
        // one opens Play services' sign-in activity with the full options.
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("requestEmail", options.requestEmail);
        return intent;
    }

    /**
     * Re-stores the account signed in on this device with a fresh hour and its old token; sign-in
     * required (4) if none, or if its token has run out, as there is no server here to renew it.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || account.isExpired()) {
            return Task.forException(new ApiException(4));
        }
        GoogleSignInAccount renewed = new GoogleSignInAccount(account.getId(), account.getDisplayName(), null,
                account.getEmail(), account.getIdToken(), System.currentTimeMillis() + GoogleSignIn.TOKEN_LIFETIME_MS);
        GoogleSignIn.store(context, renewed);
        return Task.forResult(renewed);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context, null);
        return Task.forResult(null);
    }
}
