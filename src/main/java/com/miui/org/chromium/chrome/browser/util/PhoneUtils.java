/*
 * Static helpers built on Android's PhoneNumberUtils. Both public checks trim the text and drop a
 * tel: prefix, in any letter case, before handing it on.
 */
package com.miui.org.chromium.chrome.browser.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Phone numbers found in page text and links.
 */
public class PhoneUtils {
    private static final String TEL_SCHEME = "tel:";

    private PhoneUtils() {
    }

    /**
     * True for text that reads as a dialable number once a "tel:" prefix and visual separators
     * (spaces, dashes, dots, brackets) are removed, such as "+1 (650) 253-0000".
     */
    public static boolean isPhoneNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String number = PhoneNumberUtils.stripSeparators(stripScheme(text.trim()));
        // Text that strips down to nothing, such as "tel:" or " - ", returns false before the
        // global-number check.
        return !TextUtils.isEmpty(number) && PhoneNumberUtils.isGlobalPhoneNumber(number);
    }

    /**
     * The number reduced to dialable characters: digits, a leading '+', and letters turned into
     * their keypad digits, e.g. "1-800-FLOWERS" gives "18003569377". A "tel:" prefix is dropped.
     * Null or empty text comes back unchanged.
     */
    public static String normalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return PhoneNumberUtils.normalizeNumber(stripScheme(text.trim()));
    }

    private static String stripScheme(String text) {
        // The comparison ignores case, so "TEL:123" and "tel:123" both give "123"; text without
        // the prefix is returned as it is.
        return text.regionMatches(true, 0, TEL_SCHEME, 0, TEL_SCHEME.length())
                ? text.substring(TEL_SCHEME.length()) : text;
    }

    public static String formatNumber(String text) {
        // Returns exactly what normalize returns, including null or empty input unchanged.
        return normalize(text);
    }
}
