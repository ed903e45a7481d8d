/*
 * Runs Google Sign-In for a sign-in view: the constructor builds a client that asks for email and
 * an ID token, and callers then check for a cached account, start interactive sign-in, try silent
 * sign-in or sign out. The host activity must pass its activity results to onSignInResult. On
 * success, sign-in type 1 is saved in BrowserSettings and the view is told with type 1, and on
 * failure the view is told too. Silent sign-in reports to an optional listener on the UI thread,
 * and sign-out sets the saved type back to -1.
 */
package com.miui.org.chromium.chrome.browser.signin.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.base.ThreadUtils;
import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.miui.org.chromium.chrome.browser.signin.SignInContract;

import miui.globalbrowser.common.util.LogUtil;

public class GoogleSignInPresenter implements SignInContract.Presenter {

    private SignInContract.View mSignInView;

    private Activity mContext;

    private GoogleSignInClient mGoogleSignInClient;

    public GoogleSignInPresenter(Activity context, SignInContract.View signInView) {
        mContext = context;
        mSignInView = signInView;
        // Must run before any perform call, because they all use mGoogleSignInClient.
        initialize();
    }

    private void initialize() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(mContext.getString(R.string.server_client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
    }

    @Override
    public void checkSignIn() {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        // An expired cached account counts as no account, and in that case the view gets no
        // callback at all.
        if(googleSignInAccount != null && !googleSignInAccount.isExpired()){
            // Already signed in.
            LogUtil.i("GoogleSignInPresenter", "checkSignIn succeed !");
            // This path does not write the last sign-in type, unlike handleGoogleSignInResult.
            mSignInView.updateUISignInSucceed(1, googleSignInAccount);
        }
    }

    @Override
    public void performSignIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code 1 must match the case in onSignInResult, or the result will not be handled.
        mContext.startActivityForResult(signInIntent, 1);
    }

    public void performSilentSignIn(final SignInContract.SilentSignInListener silentSignInListener) {
        // The listener runs once the silent attempt finishes, whether it succeeded or failed.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                handleGoogleSilentSignInResult(task, silentSignInListener);
            }
        });
    }

    @Override
    public void onSignInResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before the request code is checked, so the view gets neither
        // a success nor a failure callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 1:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(task);
                break;
            // Results for any other request code are ignored.
            default:
                break;
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws the failed task's ApiException, which jumps to the catch block, so
            // the sign-in type is saved only on success.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            BrowserSettings.getInstance().setLastSignInType(1);
            mSignInView.updateUISignInSucceed(1, account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            LogUtil.w("GoogleSignInPresenter", "signInResult:failed code=" + e.getStatusCode());
            mSignInView.updateUISignInFail(1);
        }
    }

    private void handleGoogleSilentSignInResult(Task<GoogleSignInAccount> completedTask, final SignInContract.SilentSignInListener silentSignInListener) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            BrowserSettings.getInstance().setLastSignInType(1);
            if (silentSignInListener != null) {
                // The listener may be null, in which case success is only recorded in settings and
                // nobody is told.
                ThreadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        silentSignInListener.onSucceed();
                    }
                });
            }
        } catch (final ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            if (silentSignInListener != null) {
                // On failure the saved sign-in type stays as it was, and the listener, if present,
                // is called on the UI thread.
                ThreadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        silentSignInListener.onFail();
                    }
                });
            }
            LogUtil.w("GoogleSignInPresenter", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    @Override
    public void performSignOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // The result is not checked, so -1 is written even when sign-out fails.
                        BrowserSettings.getInstance().setLastSignInType(-1);
                    }
                });
    }
}
