/*
 * Static helpers for web translation: choosing a default target language for the device locale,
 * building a translation URL from the remote template and loading it in a tab, spotting translated
 * pages, and reporting translate events. The activity-level startTranslate uses the saved language
 * directly or opens TranslateDialog, which saves one for next time.
 */
package com.miui.org.chromium.chrome.browser.translate;

import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import miui.globalbrowser.common_business.config.RemoteConfigManager;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import core.browser.base.lib.content.load.LoadUrlParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.report.BrowserReportUtils;

public class TranslateHelper {

    /**
     * Codes that must match language and country exactly, since both begin with "zh".
     */
    private static final ArrayList<String> sNeedCheckCountryList = new ArrayList<>();

    static {
        sNeedCheckCountryList.add("zh_CN");
        sNeedCheckCountryList.add("zh_TW");
    }

    /**
     * Returns the first code starting with the device language, except listed codes, which need an
     * exact language_country match; e.g. on zh_TW with {"en","zh_CN","zh_TW"} it returns "zh_TW",
     * with no match the first entry, and for null or empty input "".
     */
    public static String getDefaultTranslateLanguageCode(String[] languageCodeArr) {
        if (languageCodeArr != null && languageCodeArr.length > 0) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            for (String code : languageCodeArr) {
                if (!sNeedCheckCountryList.contains(code) && code.startsWith(language)) {
                    return code;
                }
                if (sNeedCheckCountryList.contains(code) && code.equals(language + "_" + locale.getCountry())) {
                    return code;
                }
            }
            return languageCodeArr[0];
        }
        return "";
    }

    public static void startTranslate(Tab tab, String languageCode) {
        if (tab == null) {
            return;
        }
        try {
            // The page URL is encoded to sit inside the template, which receives it first and the
            // language code second; any failure, including a template that does not fit these
            // arguments, is caught and leaves the tab unchanged.
            String encodedUrl = URLEncoder.encode(tab.getUrl(), "UTF-8");
            String translateTemplate = RemoteConfigManager.getInstance().getTranslateUrl();
            String url = String.format(translateTemplate, encodedUrl, languageCode);
            tab.navigate(new LoadUrlParams(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startTranslate(ChromeActivity chromeActivity) {
        if (chromeActivity == null || chromeActivity.getCurrentTab() == null
                || chromeActivity.isDestroyed() || chromeActivity.isFinishing()) {
            return;
        }
        if (BrowserPreferences.getInstance().hasTranslateLanguage()) {
            String languageCode = BrowserPreferences.getInstance().getTranslateLanguage();
            startTranslate(chromeActivity.getCurrentTab(), languageCode);
        } else {
            TranslateDialog dialog = new TranslateDialog(chromeActivity);
            dialog.show();
        }
    }

    public static boolean isTranslateResultPage(String url) {
        // Prefix check only; LanguageDetector uses it to skip detection on translated pages.
        return !TextUtils.isEmpty(url) && url.startsWith("https://translate");
    }

    public static void report(String opValue, String fromp) {
        Map<String, String> data = new HashMap<>();
        data.put("op", opValue);
        data.put("fromp", fromp);
        String language;
        // "system" when no language is saved or the saved one starts with the device language,
        // otherwise "other".
        if (!BrowserPreferences.getInstance().hasTranslateLanguage()) {
            language = "system";
        } else if (BrowserPreferences.getInstance().getTranslateLanguage().startsWith(Locale.getDefault().getLanguage())) {
            language = "system";
        } else {
            language = "other";
        }
        data.put("language", language);
        data.put("if_remind", KvPrefs.isAutoShowTranslateTips() ? "remind" : "no");
        BrowserReportUtils.report("web_translate_op", data);
    }
}
