/*
 * Asks the user whether to join the user experience program, showing an HTML message whose links
 * open in PrivacyShowActivity. Either button stores the choice in UserExperienceProgram, moves on
 * to the tabbed browser through PrivacyNavigator and records an analytics event. toSpannedText
 * turns the message into spans, and replaceUrlSpan swaps each link for in-app handling in the
 * privacy link color.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import com.miui.org.chromium.chrome.R;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.support.app.BaseActivity;

public class UserExperienceActivity extends BaseActivity {
    private CharSequence toSpannedText(String content) {
        try {
            // HTML collapses newline characters, so each one becomes a line break tag to keep the
            // message's line layout.
            content = content.replace("\n", "<br />");
            Spanned spanned = Html.fromHtml(content);
            SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
            URLSpan[] spans = builder.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan span : spans) {
                replaceUrlSpan(builder, span);
            }
            return builder;
        } catch (Exception e) {
            // Any failure in parsing or span replacement shows empty text instead of crashing.
            return "";
        }
    }

    private void handleChoice(boolean agreed) {
        UserExperienceProgram.getInstance().setEnabled(agreed);
        // openChromeTabbed finishes this activity, so the choice screen is left behind.
        PrivacyNavigator.openChromeTabbed(this);
        Analytics.trackExperienceImprove();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_experience_activity);
        TextView textView = findViewById(R.id.user_experience_text);
        String content = getString(R.string.user_experience_message, UserExperienceProgram.getInstance().getProgramUrl());
        // A transparent highlight avoids a colored box around a link when it is tapped.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(toSpannedText(content));
        // LinkMovementMethod is what delivers taps to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.user_experience_join).setOnClickListener(v -> handleChoice(true));
        findViewById(R.id.user_experience_not_join).setOnClickListener(v -> handleChoice(false));
    }

    /**
     * Installs two spans over the link's range: a URLSpan subclass and a ClickableSpan. Both open
     * the link in PrivacyShowActivity, and the latter also paints it in the privacy_link color.
     */
    private void replaceUrlSpan(SpannableStringBuilder builder, URLSpan span) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyNavigator.openPrivacyShow(UserExperienceActivity.this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                @ColorInt int color = CompatUtils.getColorCompat(getResources(), R.color.privacy_link);
                ds.setColor(color);
            }
        };
        // The original span is removed first, since its default click would hand the address to an
        // outside viewer.
        builder.removeSpan(span);
        builder.setSpan(new URLSpan(span.getURL()) {
            @Override
            public void onClick(View widget) {
                PrivacyNavigator.openPrivacyShow(UserExperienceActivity.this, getURL());
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
