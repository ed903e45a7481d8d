/*
 * Detects a page's declared language and offers to translate it through a popup anchored to a
 * view. A WebView gets the JavaScript bridge from addLanguageDetectApi. detectPageLanguage then
 * records the URL and runs script that passes the html element's lang attribute to the bridge,
 * which stores it and notifies the active tab. isPageLanguageDiffFromLocal compares that code with
 * the device language, and showTranslatePrompt's buttons route through onClick to TranslateHelper.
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

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.Locale;

import miui.globalbrowser.common.util.ContextUtils;
import miui.globalbrowser.common.util.DisplayUtil;
import miui.globalbrowser.common.util.JavaScriptUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.KVPrefs;
import miui.globalbrowser.common_business.utils.ThreadHelper;

public class LanguageDetector implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static volatile LanguageDetector sInstance;
    private LanguageDetectApi mLanguageApi;
    private ChromeActivity mActivity;
    private PopupWindow mPromptWindow;
    private String mDetectUrl;


    /**
     * Lazy singleton with double-checked locking; the volatile field keeps other threads from
     * seeing a partly built instance.
     */
    public static LanguageDetector getInstance() {
        if (sInstance == null) {
            synchronized (LanguageDetector.class) {
                if (sInstance == null) {
                    sInstance = new LanguageDetector();
                }
            }
        }
        return sInstance;
    }

    private LanguageDetector() {
        mLanguageApi = new LanguageDetectApi();
    }


    public void setActivity(ChromeActivity activity) {
        mActivity = activity;
    }

    /**
     * Drops the activity and popup references; the popup is not dismissed here.
     */
    public void release() {
        mActivity = null;
        mPromptWindow = null;
    }

    public void detectPageLanguage(WebView webView) {
        if (webView == null) {
            return;
        }
        String currentUrl = webView.getUrl();
        if (TranslateHelper.isTranslateResultPage(currentUrl)) {
            LogUtil.i("LanguageDetector", "has translated");
            return;
        }
        // Stored before the script runs so isPageLanguageDiffFromLocal can reject a code reported
        // for a different page than the one now in the tab.
        mDetectUrl = currentUrl;
        // The script calls back only when the html element has a lang attribute; otherwise the
        // bridge is not called and the stored code stays as it was until clear() runs.
        String js = "var htmlAttrs = document.getElementsByTagName('html')[0].attributes;" +
                "var langAttr = htmlAttrs['lang'];" +
                "if (typeof(langAttr) !== 'undefined') {" +
                "    langDetector.onLanguageDetected(langAttr.value);" +
                "}";
        JavaScriptUtils.executeJSCode(webView, js);
    }

    public void addLanguageDetectApi(WebView webView) {
        // Exposes the bridge to page script as langDetector; Android makes an added interface
        // visible to script only from the next page load on.
        webView.addJavascriptInterface(mLanguageApi, "langDetector");
    }

    public void clear() {
        mLanguageApi.clear();
    }

    public boolean isPageLanguageDiffFromLocal() {
        if (mActivity == null || mActivity.getActivityTab() == null) {
            return false;
        }
        String currentUrl = mActivity.getActivityTab().getUrl();
        // A code detected for another URL, or no code at all, counts as not different.
        if (TextUtils.isEmpty(mDetectUrl) || !mDetectUrl.equals(currentUrl)) {
            return false;
        }
        if (TextUtils.isEmpty(mLanguageApi.languageCode)) {
            return false;
        }
        // Substring match, so on an "en" device the codes "en" and "en-US" count as local, while
        // "fr-FR" returns true.
        String language = Locale.getDefault().getLanguage();
        return !mLanguageApi.languageCode.contains(language);
    }

    public void showTranslatePrompt(View anchor, boolean forceShow) {
        // Only one popup at a time; a request while it is showing is ignored.
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            return;
        }
        ChromeActivity activity = mActivity;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        View contentView = View.inflate(ContextUtils.getApplicationContext(), R.layout.translate_tips, null);
        contentView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (!hasFocus && mPromptWindow != null) {
                    mPromptWindow.dismiss();
                }
            }
        });
        TextView closeBtn = contentView.findViewById(R.id.btn_no);
        closeBtn.setOnClickListener(this);
        TextView translateBtn = contentView.findViewById(R.id.btn_yes);
        translateBtn.setOnClickListener(this);

        boolean showCheckbox = KVPrefs.isAutoShowTranslateTips();
        View checkboxPanel = contentView.findViewById(R.id.checkbox_panel);
        // The checkbox panel appears only on forced shows while auto-showing of the tip is still
        // enabled, and then both buttons switch to white text.
        if (showCheckbox && forceShow) {
            checkboxPanel.setVisibility(View.VISIBLE);
            CheckBox checkBox = contentView.findViewById(miui.support.R.id.checkbox);
            checkBox.setOnCheckedChangeListener(this);
            closeBtn.setTextColor(Color.WHITE);
            translateBtn.setTextColor(Color.WHITE);
        }
        // Measured before showing so the width is known for positioning; a heightMeasureSpec of 0
        // is also UNSPECIFIED.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0);

        mPromptWindow = new PopupWindow();
        mPromptWindow.setFocusable(true);
        mPromptWindow.setOutsideTouchable(false);
        mPromptWindow.setContentView(contentView);
        mPromptWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPromptWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPromptWindow.setBackgroundDrawable(new BitmapDrawable());
        // Puts the popup's right edge 43dp right of the anchor's left edge; e.g. a 300px view at
        // density 3 gives 300 - 129 = 171, so x offset -171, and the popup is raised 9dp.
        int modifyX = contentView.getMeasuredWidth() - (int) DisplayUtil.dp2px(43.0F);

        mPromptWindow.showAsDropDown(anchor, -modifyX, -(int) DisplayUtil.dp2px(9.0F));
        TranslateHelper.report("show", "icon_window");
    }

    @Override
    @SensorsDataInstrumented
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton);
        // Checking the box stores false, turning auto-showing off; unchecking writes nothing.
        if (checked) {
            KVPrefs.setAutoShowTranslateTips(!checked);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
        if (mPromptWindow == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_no:
                mPromptWindow.dismiss();
                break;
            case R.id.btn_yes:
                // Uses the saved target language, or opens TranslateDialog when none is saved.
                TranslateHelper.startTranslate(mActivity);
                TranslateHelper.report("click", "icon_window");
                mPromptWindow.dismiss();
                break;
            default:
                break;
        }
    }

    private class LanguageDetectApi {

        private String languageCode = "";

        @JavascriptInterface
        public void onLanguageDetected(String code) {
            languageCode = code;
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null && mActivity.getActivityTab() != null) {
                        mActivity.getActivityTab().onReadModeOrLanguageDataReady();
                    }
                }
            });
        }

        /**
         * Resets the code so isPageLanguageDiffFromLocal reports no difference until a page
         * reports again.
         */
        public void clear() {
            languageCode = "";
        }
    }
}
