/*
 * Runs Google sign-in for an activity through a GoogleSignInClient built once in the constructor,
 * and reports results through a SignInCallback with provider value 1. signIn checks Play services
 * and launches the sign-in intent with request code 1. The activity must pass its result to
 * onActivityResult, which turns it into a task for handleSignInResult. silentSignIn instead
 * reports through a separate ResultCallback on the UI thread, and checkSignIn reports an existing
 * unexpired account. Successful sign-ins store 1 as the last sign-in type, and signOut stores -1
 * once the client finishes.
 */
package com.miui.org.chromium.chrome.browser.signin.googleauth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.signin.ResultCallback;
import com.miui.org.chromium.chrome.browser.signin.SignInCallback;
import com.miui.org.chromium.chrome.browser.signin.SignInProvider;

import miui.globalbrowser.common.util.ThreadUtils;

import miui.globalbrowser.common.util.LogUtil;

public class GoogleSignInPresenter implements SignInProvider {

    private Activity activity;
    private SignInCallback callback;
    private GoogleSignInClient client;

    public GoogleSignInPresenter(Activity activity, SignInCallback callback) {
        this.activity = activity;
        this.callback = callback;
        buildClient();
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise it can show the resolution
     * dialog, whose result comes back with requestCode.
     */
    private boolean ensurePlayServices(int requestCode, boolean showErrorDialog) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (showErrorDialog) {
                GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, status, requestCode);
            }
            return false;
        }
        return true;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws the task's ApiException on failure, routing it to onSignInFailed;
            // on success the preference is written before the callback runs.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            BrowserPreferences.getInstance().setLastSignInType(1);
            callback.onSignInSucceeded(1, account);
        } catch (ApiException e) {
            LogUtil.i("GoogleSignInPresenter", "signInResult:failed code=" +
                    e.getStatusCode());
            callback.onSignInFailed(1);
        }
    }

    private void handleSilentSignInResult(Task<GoogleSignInAccount> task, final ResultCallback resultCallback) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            BrowserPreferences.getInstance().setLastSignInType(1);
            if (resultCallback != null) {
                // Results are posted to the UI thread; with a null ResultCallback only the
                // preference write and logging happen.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onSuccess();
                    }
                });
            }
        } catch (ApiException e) {
            if (resultCallback != null) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onFailure();
                    }
                });
            }
            LogUtil.i("GoogleSignInPresenter", "signInResult:failed code=" +
                    e.getStatusCode());
        }
    }

    private void buildClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .build();

        client = GoogleSignIn.getClient(activity, gso);
    }

    @Override
    public void signIn() {
        if (!ensurePlayServices(1, true)) {
            return;
        }
        Intent signInIntent = client.getSignInIntent();
        // Request code 1 must match the check in onActivityResult, or the result is ignored.
        activity.startActivityForResult(signInIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before any callback, so neither success nor failure is
        // reported.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void checkSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        boolean isLoggedIn = account != null && !account.isExpired();
        if (isLoggedIn) {
            LogUtil.d("GoogleSignInPresenter", "checkSignIn succeed !");
            callback.onSignInSucceeded(1, account);
        }
    }

    @Override
    public void signOut() {
        // The preference is reset only when the sign-out task completes, whether or not it
        // succeeded, and the listener is bound to the activity.
        client.signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        BrowserPreferences.getInstance().setLastSignInType(-1);
                    }
                });
    }

    public void silentSignIn(final ResultCallback resultCallback) {
        // Passes false so no dialog is shown; if Play services are unavailable, the method returns
        // without calling resultCallback.
        if (!ensurePlayServices(1, false)) {
            return;
        }
        client.silentSignIn()
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        handleSilentSignInResult(task, resultCallback);
                    }
                });
    }
}
