/*
 * Caches details of the default Locale in public static fields, which stay unset until initialize
 * is called. The tag and the code are then derived from language, country and region.
 */
package miui.globalbrowser.common.util;

import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtil {
    public static Locale locale;
    public static String language;
    public static String country;
    public static String region;
    public static String languageTag;
    public static String languageCode;
    public static boolean isInternational;
    public static boolean isChinaMainland;

    public LanguageUtil() {
    }

    public static void initialize() {
        locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
        // Only the language "zh" counts as not international.
        isInternational = !language.equals(Locale.CHINESE.toString());
        // In each branch region is assigned only while it is empty, so a value set earlier stays
        // in place through later calls, even after the locale changes.
        if(language != null && language.length() > 0) {
            if(country == null || country.length() <= 0) {
                languageTag = language;
                if(TextUtils.isEmpty(region)) {
                    region = null;
                }
            } else {
                languageTag = language + "-r" + country;
                if(TextUtils.isEmpty(region)) {
                    region = country;
                }
            }
        } else {
            languageTag = null;
            if(TextUtils.isEmpty(region)) {
                region = null;
            }
        }

        // For example, language "zh" with country "CN" gives languageTag "zh-rCN", which is the only
        // value that counts as mainland.
        isChinaMainland = "zh-rCN".equalsIgnoreCase(languageTag);
        // This runs last because it reads region. For language "en", country "US" and no earlier
        // region, region becomes "US" and languageCode becomes "en-rUS".
        languageCode = getLanguageCode(language);
    }

    public static boolean isIndia() {
        return "IN".equalsIgnoreCase(region);
    }

    public static String getLanguageCode(String language) {
        languageCode = language + "-r" + region;
        return languageCode;
    }
}
