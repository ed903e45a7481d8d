/*
 * Offers Google and Facebook sign-in buttons. A tap creates the matching presenter with this
 * activity as its SignInCallback, keeps it as the current presenter and starts its sign-in, and
 * activity results are passed to that presenter. Each onStart also makes a fresh presenter for the
 * stored sign-in type check its sign-in, reporting through the same callbacks. On success the
 * activity loads user-center data, records the provider, closes itself and opens the profile
 * screen; on failure it shows a toast and stays open.
 */
package com.miui.org.chromium.chrome.browser.signin;

import com.miui.org.chromium.chrome.R;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.signin.facebookauth.FacebookSignInPresenter;
import com.miui.org.chromium.chrome.browser.signin.googleauth.GoogleSignInPresenter;
import com.miui.org.chromium.chrome.browser.signin.usercenter.UserCenterRequest;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.IntentUtils;

public class SignInActivity extends SignInBaseActivity implements View.OnClickListener, SignInCallback {

    private SignInProvider presenter;

    /**
     * Type 1 uses the Google presenter and type 2 the Facebook one; -1 or any other value skips
     * the check.
     */
    private void checkLastSignIn() {
        int lastSignInType = BrowserPreferences.getInstance().getLastSignInType();
        SignInProvider provider = null;
        if (lastSignInType == 1) {
            provider = new GoogleSignInPresenter(this, this);
        }
        if (lastSignInType == 2) {
            provider = new FacebookSignInPresenter(this, this);
        }
        if (provider != null) {
            provider.checkSignIn();
        }
    }

    private void loadUserCenter(int i) {
          UserCenterRequest.getInstance().loadUserCenter();
    }

    /**
     * Maps 1 to Google and 2 to Facebook; any other type gives an empty name, and no event is
     * sent.
     */
    private void reportSignInType(int i) {
        String signInType = i == 1 ? "Google" : i == 2 ? "Facebook" : "";
        if (!TextUtils.isEmpty(signInType)) {
            Analytics.trackWithParam("click_sign_in", "sign_in_with", signInType);
        }
    }

    /**
     * Both login rows use the same child ids, so one helper fills the title and icon of either.
     */
    private void bindLoginButton(View view, int titleId, int iconId){
        ((TextView) view.findViewById(R.id.login_button_title)).setText(titleId);
        ((ImageView) view.findViewById(R.id.login_button_icon)).setImageResource(iconId);
    }

    /**
     * The screen stays open, so the user can try either button again.
     */
    @Override
    public void onSignInFailed(int i) {
        SafeToast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
        LogUtil.e("SignInActivity", "SignInFail, accountType : " + i);
    }

    @Override
    public void onSignInStatusChanged(int i) {
    }

    @Override
    public void onSignInSucceeded(int i, Object obj) {
        loadUserCenter(i);
        reportSignInType(i);
        // finish() comes before opening the profile; this is still an Activity context, so
        // openProfileActivity adds no new-task flag and marks the launch with sign_in.
        finish();
        AccountUtils.openProfileActivity(this, "sign_in");
    }

    /**
     * Both buttons share this activity as listener, and onClick tells them apart by view id.
     */
    public void bindViews() {
        View findViewById = findViewById(R.id.google_sign_in);
        findViewById.setOnClickListener(this);
        bindLoginButton(findViewById, R.string.sign_in_with_google, R.drawable.google);
        View findViewById2 = findViewById(R.id.facebook_sign_in);
        findViewById2.setOnClickListener(this);
        bindLoginButton(findViewById2, R.string.sign_in_with_facebook, R.drawable.facebook);
        TextView textView = (TextView) findViewById(R.id.sign_in_privacy_policy);
        // The flag underlines the link text.
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                IntentUtils.openUrlInBrowser(SignInActivity.this, PrivacyManager.getInstance().getPrivacyPolicyUrl());
            }
        });
    }

    public void setPresenter(SignInProvider signInProvider) {
        this.presenter = signInProvider;
    }

    /**
     * Only the presenter set by a button tap gets results. Providers created in checkLastSignIn
     * are not stored here, and results before any tap are dropped.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        SignInProvider signInProvider = this.presenter;
        if (signInProvider != null) {
            signInProvider.onActivityResult(i, i2, intent);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each tap builds a new presenter and replaces the stored one, so results go to the latest
        // attempt.
        if (id == R.id.facebook_sign_in) {
            setPresenter(new FacebookSignInPresenter(this, this));
            this.presenter.signIn();
        } else if (id == R.id.google_sign_in) {
            setPresenter(new GoogleSignInPresenter(this, this));
            this.presenter.signIn();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sign_in);
        setTitle(R.string.sign_in_title);
        bindViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens, so the last sign-in is
        // checked again each time.
        checkLastSignIn();
    }
}
