/*
 * Static string helpers built on one scheme rule: getSchemePrefix accepts a scheme only when "//"
 * follows it or the scheme is listed as opaque. smartUrlFilter, parseUri, getHost, getDomain and
 * isRestrictedUrl all depend on that answer. fixUrl repairs web schemes for smartUrlFilter and
 * parseUri, and Patterns.WEB_URL decides whether scheme-less text is an address. The display and
 * strip helpers only remove prefixes and slashes. The last three methods only call other methods
 * of this class.
 */
package miui.globalbrowser.common_business.intent;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL text helpers for what the user types, pastes or is sent: turning text into a loadable URL,
 * telling URLs from search words, and taking hosts, domains and display forms apart.
 */
public class UrlUtils {
    /**
     * A scheme at the start of the text: letters, digits, '+', '-' or '.', then ':'.
     */
    private static final Pattern SCHEME_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*):");
    /**
     * "http:/host", "http:host" and similar typos of a web scheme, in any letter case.
     */
    private static final Pattern BROKEN_WEB_SCHEME = Pattern.compile("^(?i)(https?|rtsp):/*");
    /**
     * Schemes that stand on their own without "//", such as "about:blank" or "mailto:a@b.c".
     */
    private static final String[] OPAQUE_SCHEMES = {
            "about", "data", "javascript", "mailto", "tel", "sms", "geo", "intent", "market",
            "file", "content", "chrome", "mi-native"
    };
    /**
     * Schemes whose URLs are not offered for copying from the page menu.
     */
    private static final String[] RESTRICTED_SCHEMES = {
            "javascript", "data", "file", "content", "about", "chrome"
    };

    /**
     * A whole address with a scheme the browser opens itself, such as "https://a.b/c",
     * "about:blank" or "mi-native://newtab/".
     */
    public static final Pattern URL_PATTERN =
            Pattern.compile("^(?i)(https?|about|data|javascript|file|content|mi-native):\\S+$");

    private UrlUtils() {
    }

    /**
     * The scheme with its colon, such as "https:" or "mailto:", or null when the text has none.
     * "example.com:8080" has no scheme: a colon followed by a digit starts a port.
     */
    public static String getSchemePrefix(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Matcher matcher = SCHEME_PATTERN.matcher(url);
        if (!matcher.find()) {
            return null;
        }
        int end = matcher.end();
        // The pattern allows '.' in a scheme, so "example.com:8080" first matches as scheme
        // "example.com". The digit right after the colon then rejects it as a port.
        if (end < url.length() && Character.isDigit(url.charAt(end))) {
            return null;
        }
        String scheme = matcher.group(1).toLowerCase(Locale.US);
        boolean hierarchical = url.startsWith("//", end);
        if (!hierarchical && !isOpaqueScheme(scheme)) {
            return null;
        }
        return scheme + ":";
    }

    private static boolean isOpaqueScheme(String scheme) {
        for (String opaque : OPAQUE_SCHEMES) {
            if (opaque.equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repairs a mistyped web scheme and lower-cases it: "HTTP:/example.com" becomes
     * "http://example.com". Other text is only trimmed; null stays null.
     */
    public static String fixUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        Matcher matcher = BROKEN_WEB_SCHEME.matcher(trimmed);
        if (matcher.find()) {
            return matcher.group(1).toLowerCase(Locale.US) + "://" + trimmed.substring(matcher.end());
        }
        return trimmed;
    }

    /**
     * Turns typed text into a URL to load. Text with a scheme is kept (a web scheme repaired as
     * by fixUrl); text that looks like a web address gets "http://". Anything else is a search
     * word: then null, unless canBeSearch, when the text itself is returned for the search
     * engine. Spaces inside a URL make it a search word.
     */
    public static String smartUrlFilter(String url, boolean canBeSearch) {
        if (url == null) {
            return null;
        }
        String text = url.trim();
        if (text.isEmpty()) {
            return null;
        }
        // Only the space character is checked, after trimming; tabs and other whitespace do not
        // make the text a search word.
        boolean hasSpace = text.indexOf(' ') != -1;
        String scheme = getSchemePrefix(text);
        if (scheme != null) {
            if (scheme.equals("javascript:") || !hasSpace) {
                return fixUrl(text);
            }
        } else if (!hasSpace && Patterns.WEB_URL.matcher(text).matches()) {
            return "http://" + text;
        }
        // With canBeSearch the trimmed text is returned, not the original.
        return canBeSearch ? text : null;
    }

    /**
     * True for text that smartUrlFilter would not take as a URL, so it is searched for instead.
     */
    public static boolean isSearchKeyword(String text) {
        // Null, empty and blank text all count as search keywords, since smartUrlFilter returns
        // null for them.
        return smartUrlFilter(text, false) == null;
    }

    /**
     * The first web address found in the text, such as the link in "see example.com/a now",
     * as a URL with a scheme ("http://" added when missing), or null when there is none.
     */
    public static String extractUrl(String text, boolean canBeSearch) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        // find searches anywhere in the text, and the first match is normalised without the search
        // fallback. canBeSearch only matters when nothing matches; the whole trimmed text is then
        // returned.
        if (matcher.find()) {
            return smartUrlFilter(matcher.group(), false);
        }
        return canBeSearch ? text.trim() : null;
    }

    /**
     * The text as a Uri, with "http://" added when it has no scheme; null for empty text.
     */
    public static Uri parseUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String text = url.trim();
        return Uri.parse(getSchemePrefix(text) != null ? fixUrl(text) : "http://" + text);
    }

    /**
     * The host in lower case, such as "m.example.com" for "https://M.Example.com/a"; text without
     * a scheme is read as a web address. Null when there is no host.
     */
    public static String getHost(String url) {
        Uri uri = parseUri(url);
        if (uri == null) {
            return null;
        }
        String host = uri.getHost();
        return host != null ? host.toLowerCase(Locale.US) : null;
    }

    /**
     * The last two labels of the host, such as "youtube.com" for "https://m.youtube.com/watch";
     * an IP address or a one-label host is returned whole. Never null: "" when there is no host.
     */
    public static String getDomain(String url) {
        String host = getHost(url);
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        if (Patterns.IP_ADDRESS.matcher(host).matches()) {
            return host;
        }
        int last = host.lastIndexOf('.');
        // A host with no dot, or with only a leading one such as ".com", is returned as is.
        if (last <= 0) {
            return host;
        }
        // Only two labels are kept: "m.example.com" gives "example.com", and "news.example.co.uk"
        // gives "co.uk".
        int previous = host.lastIndexOf('.', last - 1);
        return previous == -1 ? host : host.substring(previous + 1);
    }

    /**
     * The URL without its web scheme, a leading "www." and a trailing '/', so
     * "https://www.example.com/" and "example.com" compare equal. Null stays null.
     */
    public static String stripUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        String lower = result.toLowerCase(Locale.US);
        if (lower.startsWith("http://")) {
            result = result.substring(7);
        } else if (lower.startsWith("https://")) {
            result = result.substring(8);
        }
        if (result.toLowerCase(Locale.US).startsWith("www.")) {
            result = result.substring(4);
        }
        // Only one trailing slash is removed, so "example.com//" keeps one.
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The URL as shown to the user: without "http://" and without the '/' of an empty path, so
     * "http://example.com/" shows as "example.com". Other schemes are kept. Null gives "".
     */
    public static String formatUrlForDisplay(String url) {
        if (url == null) {
            return "";
        }
        String result = url;
        if (result.regionMatches(true, 0, "http://", 0, 7)) {
            result = result.substring(7);
        }
        int slash = result.indexOf('/');
        if (slash != -1 && slash == result.length() - 1 && result.indexOf("//") == -1) {
            result = result.substring(0, slash);
        }
        return result;
    }

    /**
     * Decodes %-escapes, so "a%20b" becomes "a b"; text that is not valid escaping is returned
     * as given. Null stays null.
     */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return Uri.decode(url);
        } catch (RuntimeException e) {
            return url;
        }
    }

    public static boolean isDataUrl(String url) {
        // Leading whitespace is trimmed and the prefix compared ignoring case, so "  DATA:x"
        // counts.
        return url != null && url.trim().regionMatches(true, 0, "data:", 0, 5);
    }

    /**
     * True for empty text and for URLs of a local or script scheme (javascript:, data:, file:,
     * content:, about:, chrome:), which are not handed out as links.
     */
    public static boolean isRestrictedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        // Only schemes that getSchemePrefix recognises count, so "example.com" and "foo:bar" are
        // not restricted. The trailing colon is cut before comparing, so "javascript:" becomes
        // "javascript".
        String scheme = getSchemePrefix(url.trim());
        if (scheme == null) {
            return false;
        }
        scheme = scheme.substring(0, scheme.length() - 1);
        for (String restricted : RESTRICTED_SCHEMES) {
            if (restricted.equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The decoded value of name in "a=1&b=2" style text, such as a URL fragment or query; the
     * first match wins. Null when the name is absent; "" when it has no value.
     */
    public static String getParamValue(String params, String name) {
        if (TextUtils.isEmpty(params) || TextUtils.isEmpty(name)) {
            return null;
        }
        // Keys are compared raw and case-sensitively; only the value is decoded. A pair without
        // '=' gives "", and the value runs from the first '=', so "a=b=c" gives "b=c" for a.
        for (String pair : params.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals == -1 ? pair : pair.substring(0, equals);
            if (name.equals(key)) {
                return equals == -1 ? "" : Uri.decode(pair.substring(equals + 1));
            }
        }
        return null;
    }

    public static String normalizeUrl(String url) {
        return fixUrl(url);
    }

    public static String normalizeUrl(String url, boolean canBeSearch) {
        return smartUrlFilter(url, canBeSearch);
    }

    public static String getDisplayUrl(String url) {
        return formatUrlForDisplay(url);
    }
}
