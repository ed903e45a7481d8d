/*
 * Static helpers for the translate feature. They pick a language from a list by device locale,
 * recognize translated URLs, and send analytics. They also route a translate request either
 * straight to navigation with the saved language or to the language chooser. openTranslatePage
 * builds the target URL from a remotely configured format template.
 */
package com.miui.org.chromium.chrome.browser.translate;

import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import core.browser.base.lib.content.load.LoadUrlParams;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.config.RemoteConfigManager;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class TranslateUtils {
    private static final ArrayList<String> chineseLocales = new ArrayList<String>();

    static {
        chineseLocales.add("zh_CN");
        chineseLocales.add("zh_TW");
    }

    // Chinese variants must match language and country, other entries only the language.
    public static String pickLanguage(String[] languages) {
        // Returns "" for a null or empty list, and the first entry when nothing matches.
        if (languages == null || languages.length <= 0) return "";

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        for (String lang : languages) {
            // Example: with device zh_TW and list {"en","zh_CN","zh_TW"}, "en" fails the prefix
            // test, zh_CN fails the exact test, and "zh_TW" is returned. With device fr and list
            // {"en","fr_FR"}, "fr_FR" matches by prefix.
            if (!chineseLocales.contains(lang) && lang.startsWith(language)) {
                return lang;
            } else if (chineseLocales.contains(lang) && lang.equals(language + "_" + locale.getCountry())) {
                return lang;
            }
        }

        return languages[0];
    }

    public static boolean isTranslatedUrl(String url) {
        // A case-sensitive prefix test, used to skip language detection on pages that are already
        // translated.
        return !TextUtils.isEmpty(url) && url.startsWith("https://translate");
    }

    public static void reportEvent(String action, String from) {
        Map<String, String> eventInfo = new HashMap<String, String>();
        eventInfo.put("op", action);
        eventInfo.put("fromp", from);
        // "system" is used when no language is saved or the saved code starts with the device
        // language. For example, saved "en" on an "en" device gives "system", and saved "fr" gives
        // "other".
        if (!BrowserPreferences.getInstance().hasTranslateLanguage()
                || BrowserPreferences.getInstance().getTranslateLanguage().startsWith(Locale.getDefault().getLanguage())) {
            eventInfo.put("language", "system");
        } else {
            eventInfo.put("language", "other");
        }
        if (KvPrefs.isAutoShowTranslateTips()) {
            eventInfo.put("if_remind", "remind");
        } else {
            eventInfo.put("if_remind", "no");
        }
        Analytics.trackWithParams("web_translate_op", eventInfo);
    }

    public static void showTranslateOptions(ChromeActivity activity) {
        if (activity == null || activity.getCurrentTab() == null) {
            return;
        }

        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // When no language is saved, the chooser saves the user's pick on translate, so later
        // calls skip the dialog.
        if (BrowserPreferences.getInstance().hasTranslateLanguage()) {
            String language = BrowserPreferences.getInstance().getTranslateLanguage();
            openTranslatePage(activity.getCurrentTab(), language);
        } else {
            LanguageChooserDialog languageChooserDialog = new LanguageChooserDialog(activity);
            languageChooserDialog.show();
        }
    }

    public static void openTranslatePage(Tab tab, String lang) {
        if (tab == null) {
            return;
        }
        try {
            // The tab URL is percent-encoded as UTF-8 so it can sit inside the translate service's
            // query string.
            String urlEncode = URLEncoder.encode(tab.getUrl(), "UTF-8");
            String translateUrl = RemoteConfigManager.getInstance().getTranslateUrl();
            // The template's placeholders get the encoded URL first and the language code second.
            String translate = String.format(translateUrl, urlEncode, lang);
            tab.navigate(new LoadUrlParams(translate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
