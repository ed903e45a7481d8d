/*
 * Decides whether the device's region is in a fixed set of European countries, or is Russia, by
 * matching one upper-cased country code against fixed values.
 */
package miui.globalbrowser.common.network;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import miui.globalbrowser.common.util.LanguageUtil;

/**
 * Region checks for privacy rules. The region is LanguageUtil.region, or the default locale's
 * country before LanguageUtil is initialised.
 */
public class EurUnionUtil {
    /**
     * The countries where the GDPR applies: the EU, the rest of the EEA (IS, LI, NO) and the UK.
     */
    private static final Set<String> EU_REGIONS = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU",
            "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK",
            "IS", "LI", "NO", "GB"));

    /**
     * LanguageUtil.region wins when it is non-empty, and the locale country is the fallback.
     * Upper-casing with Locale.US gives the same result under any default locale, so "gb" matches
     * "GB". An empty result matches nothing, which makes both checks false.
     */
    private static String getRegion() {
        String region = LanguageUtil.region;
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return region == null ? "" : region.toUpperCase(Locale.US);
    }

    public static boolean isEURegion() {
        return EU_REGIONS.contains(getRegion());
    }

    /**
     * The same check as isEURegion, under the name the network and reporting code uses.
     */
    public static boolean isInEURegion() {
        return isEURegion();
    }

    public static boolean isRURegion() {
        // Compared with "RU" as a constant on the left, so an empty region simply gives false.
        return "RU".equals(getRegion());
    }
}
