/*
 * Builds one guide page: the pager position from its arguments selects a title, description and
 * image from resource arrays. The last page (index 2) also shows a start button and, while privacy
 * is unapproved, an agreement text whose HTML links open the in-app privacy viewer. Tapping start
 * records consent, completes the guide through the hosting UserGuideActivity and logs the event.
 */
package com.miui.org.chromium.chrome.browser.userguide;

import android.app.Fragment;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyNavigator;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;

import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common.util.DimenUtils;

/**
 * @Description: 用户引导页.
 */

public class UserGuideFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, cast in onCreate; the fragment only works inside UserGuideActivity.
     */
    private UserGuideActivity activity;
    private int position;

    /**
     * Parses the HTML, copies it into a mutable builder and replaces every URLSpan found over the
     * whole text, so each link routes through replaceUrlSpan.
     */
    private CharSequence htmlToLinkedText(String html) {
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        URLSpan[] urlSpans = builder.getSpans(0, spanned.length(), URLSpan.class);

        for (URLSpan span : urlSpans) {
            this.replaceUrlSpan(builder, span);
        }

        return builder;
    }

    /**
     * The original span is swapped for a URLSpan subclass that opens the privacy viewer. A
     * ClickableSpan covering the same range sets the link colour.
     */
    private void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan span) {
        // The range is read before the span is removed, since a detached span no longer has a
        // position.
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        // This span and the URLSpan set below open the same viewer with the same URL, so a tap
        // gives one result whichever of the two handles it.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                PrivacyNavigator.openPrivacyShow(UserGuideFragment.this.activity, span.getURL());
            }

            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setColor(CompatUtils.getColorCompat(UserGuideFragment.this.getResources(), R.color.privacy_link));
            }
        };
        builder.removeSpan(span);
        // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the start join the link, while text
        // inserted at the end stays outside it.
        builder.setSpan(new URLSpan(span.getURL()) {
            public void onClick(View view) {
                PrivacyNavigator.openPrivacyShow(UserGuideFragment.this.activity, this.getURL());
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private void showPrivacyText(View parent) {
        TextView statement = (TextView) parent.findViewById(R.id.webview_admin_privacy_text);
        statement.setVisibility(View.VISIBLE);
        // Fills the string's placeholders with the EULA URL and the privacy policy URL, in that
        // order.
        String agreementAndPrivacyHtml = this.getString(R.string.user_guide_agreement, PrivacyManager.getInstance().getEulaUrl(), PrivacyManager.getInstance().getPrivacyPolicyUrl());
        // A transparent highlight colour, so tapping a link leaves no selection background.
        statement.setHighlightColor(Color.TRANSPARENT);
        statement.setText(this.htmlToLinkedText(agreementAndPrivacyHtml));
        // LinkMovementMethod makes the spans respond to taps; without it the links would only
        // render.
        statement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindPageViews(View parent) {
        Resources resources = this.getResources();
        // Each array is indexed by position, so each needs at least three entries to match the
        // adapter's page count.
        String[] titles = resources.getStringArray(R.array.guide_titles);
        ((TextView) parent.findViewById(R.id.title)).setText(titles[this.position]);
        String[] descs = resources.getStringArray(R.array.guide_descriptions);
        ((TextView) parent.findViewById(R.id.desc)).setText(descs[this.position]);
        TypedArray images = resources.obtainTypedArray(R.array.guide_images);
        ImageView thumbImage = (ImageView) parent.findViewById(R.id.thumb_img);
        ViewGroup.LayoutParams layoutParams = thumbImage.getLayoutParams();
        // Width is screen width minus the margin on both sides, and height equals width, giving a
        // square; for example a 1080 px screen and a 48 px margin give 984 by 984.
        layoutParams.width = DimenUtils.getScreenWidth(this.activity) - this.getResources().getDimensionPixelSize(R.dimen.guide_image_margin) * 2;
        layoutParams.height = (int) (1.0F * (float) layoutParams.width);

        // Falls back to the default drawable when the array entry is not a resource.
        thumbImage.setImageResource(images.getResourceId(this.position, R.drawable.guide_image_default));
        if (this.position == 2) {
            View operation = parent.findViewById(R.id.operation);
            operation.setVisibility(View.VISIBLE);
            View start = operation.findViewById(R.id.start);
            start.setOnClickListener(this);
            if (!PrivacyManager.getInstance().isPrivacyApproved()) {
                this.showPrivacyText(parent);
            }
        }
    }

    public static UserGuideFragment newInstance(int position) {
        UserGuideFragment f = new UserGuideFragment();
        Bundle args = new Bundle();
        // Position travels in the arguments bundle, which the framework restores when it
        // re-creates the fragment, unlike a constructor field.
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (UserGuideActivity) this.getActivity();
        this.position = this.getArguments().getInt("position", 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_guide_page, container, false);
        this.bindPageViews(v);
        return v;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.start) {
            // Consent is stored before completeGuide runs; the event is then logged against
            // whatever page the pager still shows.
            PrivacyManager.getInstance().agree();
            this.activity.completeGuide();
            this.activity.trackGuideEvent("click_start");
            BrowserPreferences.getInstance().updateFirebaseCollection();
        }

    }
}
