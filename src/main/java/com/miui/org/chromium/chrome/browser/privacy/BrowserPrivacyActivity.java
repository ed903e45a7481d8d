/*
 * Shows a consent screen whose message contains two link labels, each covered by a clickable span
 * that passes a document URL to BrowserPrivacyHelper.openUrl. Tapping accept reports the click,
 * calls PrivacyManager agree, then continues to the main page with this activity's own launch
 * intent. Back only reports and closes the screen. The bottom container and icon are re-laid out
 * at creation and again on each configuration or multi-window change, switching between a stacked
 * arrangement below the hint and a full-window arrangement pinned to the bottom.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.ui.UiUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import miui.globalbrowser.common.util.DisplayUtil;
import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common_business.report.BrowserReportUtils;
import miui.support.app.BaseActivity;

/**
 * Shows the privacy message with two tappable links. Accepting records the approval, which clears
 * the stored flag so BrowserPrivacyHelper stops routing here, then opens the main page.
 */
public class BrowserPrivacyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setNavigationBarIconColor(getWindow().getDecorView().getRootView(),
                true);
        setContentView(R.layout.browser_privacy_layout);

        TextView mMessageTextView = findViewById(R.id.privacy_message_tv);
        String termsAgreement = getString(R.string.privacy_agreement);
        String privacyPolicy = getString(R.string.privacy_policy);
        // The message resource takes both labels as format arguments, so they appear verbatim in
        // the result and indexOf can locate them below.
        String fullTextString = getString(R.string.privacy_message, termsAgreement, privacyPolicy);

        SpannableStringBuilder spannablePrivacy = new SpannableStringBuilder(fullTextString);

        // indexOf gives the first occurrence, so each label must occur in the formatted message; a
        // missing label yields -1, which setSpan rejects. For example, "Read %1$s and %2$s" with
        // "Terms" and "Policy" becomes "Read Terms and Policy", which gives spans 5 to 10 and 15
        // to 21.
        int startTermsAgreement = fullTextString.indexOf(termsAgreement);
        int startPrivacyPolicy = fullTextString.indexOf(privacyPolicy);

        ClickableSpan termsAgreementSpan = new ClickableSpan() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View widget) {
                // The click is recorded for analytics before the document is opened.
                SensorsDataAutoTrackHelper.trackViewOnClick(widget);
                BrowserPrivacyHelper.openUrl(BrowserPrivacyActivity.this, BrowserPrivacyHelper.getAgreementUrl());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The superclass sets the link color and underline; the color is then overridden
                // with the theme color while the underline is kept.
                super.updateDrawState(ds);
                ds.setColor(ResourcesCompat.getColor(getResources(), R.color.theme_color, null));
            }
        };

        // The span covers exactly the label's characters. The inclusive-exclusive flag only
        // matters if text is later inserted at its edges, and this text is not edited.
        spannablePrivacy.setSpan(termsAgreementSpan, startTermsAgreement, startTermsAgreement + termsAgreement.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View widget) {
                SensorsDataAutoTrackHelper.trackViewOnClick(widget);
                BrowserPrivacyHelper.openUrl(BrowserPrivacyActivity.this, BrowserPrivacyHelper.getPolicyUrl());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ResourcesCompat.getColor(getResources(), R.color.theme_color, null));
            }
        };

        spannablePrivacy.setSpan(privacyPolicySpan, startPrivacyPolicy,
                startPrivacyPolicy + privacyPolicy.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // A transparent highlight hides the background that LinkMovementMethod paints on a pressed
        // link.
        mMessageTextView.setHighlightColor(Color.TRANSPARENT);
        mMessageTextView.setText(spannablePrivacy);
        // Without a link movement method, taps on the TextView never reach the spans' onClick.
        mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.privacy_accept_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                reportDialog(true);
                reportOp("click");
                // The approval (which clears the flag) must be recorded before leaving, or
                // checkNeedShowGuide would send the next launch back to this screen.
                PrivacyManager.getInstance().agree();
                BrowserPrivacyHelper.gotoMainPage(BrowserPrivacyActivity.this);
            }
        });

        fixViewsLayoutParams();

        // Reported once per creation, so a recreated activity reports "show" again.
        reportOp("show");
    }

    @Override
    public void onBackPressed() {
        // Back never calls PrivacyManager agree, so the screen closes without recording approval.
        reportDialog(false);
        super.onBackPressed();
        finish();
    }

    private void reportOp(String op) {
        // Reports the event "privacy_permission_op" with parameter "op" set to either "show" or
        // "click".
        BrowserReportUtils.report("privacy_permission_op", "op", op);
    }

    private void reportDialog(boolean accept) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Multi-window state can change along with the configuration, so the layout rules are
        // chosen again.
        fixViewsLayoutParams();
    }

    @Override
    public void onMultiWindowModeChanged(boolean b, Configuration newConfig) {
        super.onMultiWindowModeChanged(b, newConfig);
        fixViewsLayoutParams();
    }

    private void fixViewsLayoutParams() {
        LinearLayout container = (LinearLayout) findViewById(R.id.privacy_bottom_container);
        ImageView icon = (ImageView) findViewById(R.id.privacy_icon);
        // Fresh params are built on every call. Reusing the old ones with addRule would keep both
        // BELOW and ALIGN_PARENT_BOTTOM after switching modes.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // In multi-window mode, the container sits 30dp below the hint and the icon sits 60dp from
        // the top. Otherwise, the container is pinned to the bottom and the icon sits 160dp from
        // the top. The casts truncate the pixel values.
        if (ActivityUtils.isInMultiWindowMode(this)) {
            params.addRule(RelativeLayout.BELOW, R.id.privacy_hint);
            params.topMargin = (int) DisplayUtil.dp2px(30);

            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            iconParams.topMargin = (int) DisplayUtil.dp2px(60);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            iconParams.topMargin = (int) DisplayUtil.dp2px(160);
        }

        container.setLayoutParams(params);
    }
}
