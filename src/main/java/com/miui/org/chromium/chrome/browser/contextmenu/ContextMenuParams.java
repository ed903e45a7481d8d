/*
 * Immutable pairing of a WebView hit-test result, which describes the element under a touch, with
 * a Referrer; both are set once in the constructor and only read afterward.
 */
package com.miui.org.chromium.chrome.browser.contextmenu;

import android.webkit.WebView;

import com.miui.org.chromium.content_public.common.Referrer;

public class ContextMenuParams {
    private final WebView.HitTestResult mHitTestResult;
    private final Referrer mReferrer;

    public ContextMenuParams(WebView.HitTestResult hitTestResult, Referrer referrer) {
        mHitTestResult = hitTestResult;
        mReferrer = referrer;
    }

    public WebView.HitTestResult getHitTestResult() {
        return mHitTestResult;
    }

    public Referrer getReferrer() {
        return mReferrer;
    }
}
