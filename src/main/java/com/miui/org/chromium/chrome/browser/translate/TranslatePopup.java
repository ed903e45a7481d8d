/*
 * Detects a page's language through a JavaScript bridge and offers a translate tip when it differs
 * from the device language. The flow is attach with the activity, then injectBridge on a WebView,
 * then detectPageLanguage after loads. The script calls back into LanguageDetectorBridge, which
 * stores the language and asks the current tab to refresh page info. needsTranslation compares the
 * stored url and language with the current tab and device locale. showPrompt shows the tip popup,
 * and its buttons hand off to TranslateUtils. The single instance holds the url, the detected
 * language, the activity and the popup for every caller.
 */
package com.miui.org.chromium.chrome.browser.translate;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.R;
import com.miui.org.chromium.chrome.browser.ChromeActivity;

import java.util.Locale;

import miui.globalbrowser.common.util.PopupWindowUtils;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class TranslatePopup implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private ChromeActivity activity;
    private PopupWindow popup;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TranslatePopup instance;
    private LanguageDetectorBridge detector;
    /**
     * Last URL for which the detection script ran, stored with its fragment.
     */
    private String url;

    private TranslatePopup() {
        url = "";
        detector = new LanguageDetectorBridge();
    }

    public static TranslatePopup getInstance() {
        if (instance == null) {
            synchronized (TranslatePopup.class) {
                if (instance == null) {
                    instance = new TranslatePopup();
                }
            }
        }
        return instance;
    }

    private String stripFragment(String str) {
        if (TextUtils.isEmpty(str)) return "";
        int position = str.indexOf('#');
        if (position < 0) {
            return str;
        }
        return str.substring(0, position);
    }

    public void injectBridge(WebView webView) {
        // The name "langDetector" must match the object the detection script calls.
        webView.addJavascriptInterface(detector, "langDetector");
    }

    public void resetDetection() {
        // Clears only the language. url is kept, so detectPageLanguage still skips a page whose
        // URL matches the last one without its fragment.
        detector.reset();
    }

    public void detectPageLanguage(WebView webView) {
        if (webView == null) {
            return;
        }

        String curUrl = webView.getUrl();
        if (TextUtils.isEmpty(curUrl)) return;

        // Pages that differ only by fragment count as the same page, and the script is not run
        // again.
        if (stripFragment(curUrl).equals(stripFragment(url))) {
            return;
        }

        if (TranslateUtils.isTranslatedUrl(curUrl)) {
            LogUtil.d("LanguageDetector", "has translated");
            return;
        }

        // detectedLanguage keeps its old value until the script calls back. If the html element
        // has no lang attribute, the script never calls back.
        url = curUrl;

        String javascript = "var htmlAttrs = document.getElementsByTagName('html')[0].attributes;"
                + "var langAttr = htmlAttrs['lang'];"
                + "if (typeof(langAttr) !== 'undefined') {"
                + "    langDetector.onLanguageDetected(langAttr.value);"
                + "}";

        WebViewUtils.evaluateJavascript(webView, javascript);
    }

    public boolean needsTranslation() {
        if (this.activity == null || activity.getCurrentTab() == null) {
            return false;
        }

        // Unlike detectPageLanguage, this comparison keeps the fragment, so the tab URL must match
        // exactly.
        if (TextUtils.isEmpty(url) || !url.equals(this.activity.getCurrentTab().getUrl())) {
            return false;
        }

        if (TextUtils.isEmpty(detector.detectedLanguage)) {
            return false;
        }

        String language = Locale.getDefault().getLanguage();
        // The test is substring containment: detected "en-US" with device language "en" gives
        // false, and detected "fr" gives true.
        return !detector.detectedLanguage.contains(language);
    }

    public void release() {
        // Only the references are cleared. The singleton lives on, and a showing popup is not
        // dismissed here.
        activity = null;
        popup = null;
    }

    public void attach(ChromeActivity chromeActivity) {
        activity = chromeActivity;
    }

    public void showPrompt(View anchorView, boolean forceShow) {
        if (popup != null && popup.isShowing()) {
            return;
        }

        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        View view = View.inflate(GlobalContext.getContext(), R.layout.translate_tips, null);
        // Losing window focus dismisses the tip. The dismissal is posted to the view rather than
        // done inside the callback.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (!hasFocus && popup != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            PopupWindowUtils.dismiss(popup);
                        }
                    });
                }
            }
        });

        TextView closeButton = (TextView) view.findViewById(R.id.btn_no);
        closeButton.setOnClickListener(this);
        TextView actionButton = (TextView) view.findViewById(R.id.btn_yes);
        actionButton.setOnClickListener(this);
        boolean alwaysShow = KvPrefs.isAutoShowTranslateTips();
        View remindLayout = view.findViewById(R.id.checkbox_panel);
        // The reminder row and white button text appear only when auto-show tips are on and
        // forceShow is true.
        if (alwaysShow && forceShow) {
            remindLayout.setVisibility(View.VISIBLE);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            checkbox.setOnCheckedChangeListener(this);
            closeButton.setTextColor(Color.WHITE);
            actionButton.setTextColor(Color.WHITE);
        }
        // The popup is measured before it is shown because its width is needed for the x offset
        // below.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.UNSPECIFIED);
        popup = new PopupWindow();
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setContentView(view);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The x offset puts the popup's right edge 43dp right of the anchor's left edge. For
        // example, a 300px-wide popup at 3x density gives -(300 - 129) = -171px. The y offset
        // lifts the popup 9dp over the anchor's bottom.
        popup.showAsDropDown(anchorView, -(view.getMeasuredWidth() - (int) DensityUtils.dpToPx(43.0f)), -(int) DensityUtils.dpToPx(9.0f));
        TranslateUtils.reportEvent("show", "icon_window");
    }

    // Checking the box turns the automatic translate tips off.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking does nothing, so tips switched off here stay off.
        if (isChecked) {
            KvPrefs.setAutoShowTranslateTips(!isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored after release has cleared the popup.
        if (this.popup == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btn_no) {
            this.popup.dismiss();
        } else if (id == R.id.btn_yes) {
            // This either navigates right away with the saved language or opens the language
            // chooser.
            TranslateUtils.showTranslateOptions(this.activity);
            TranslateUtils.reportEvent("click", "icon_window");
            this.popup.dismiss();
        }
    }

    /**
     * An inner class, so its callback reads the outer activity field at the time it runs.
     */
    private class LanguageDetectorBridge {
        private String detectedLanguage;

        public LanguageDetectorBridge() {
            detectedLanguage = "";
        }

        public void reset() {
            detectedLanguage = "";
        }

        /**
         * WebView calls this on one of its own threads, not the UI thread, so the tab update is
         * posted to the UI thread.
         */
        @JavascriptInterface
        public void onLanguageDetected(String language) {
            detectedLanguage = language;

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && activity.getCurrentTab() != null) {
                        activity.getCurrentTab().notifyPageInfoReady();
                    }
                }
            });
        }
    }
}
