/*
 * In-memory cookie store for two exact hosts, held in a static map keyed by host and then by
 * cookie name. Saves for any other host are dropped, and a later cookie with the same name
 * replaces the earlier one. Nothing outlives the process.
 */
package miui.globalbrowser.common_business.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class TwitterCookieStore {

    private static final Map<String, Map<String, Cookie>> cookieMap = new HashMap<>();

    private static final ArrayList<String> twitterHosts = new ArrayList<>();

    static {
        twitterHosts.add("twitter.com");
        twitterHosts.add("api.twitter.com");
    }

    public static void saveCookies(String host, List<Cookie> cookies) {
        if (!twitterHosts.contains(host)) {
            return;
        }

        if (cookies == null) {
            return;
        }

        for (Cookie cookie : cookies) {
            TwitterCookieStore.saveCookie(host, cookie);
        }
    }

    public static void saveCookie(String host, Cookie cookie) {
        if (!twitterHosts.contains(host)) {
            return;
        }

        Map<String, Cookie> map = cookieMap.get(host);
        if (map == null) {
            map = new HashMap<>();
            cookieMap.put(host, map);
        }

        map.put(cookie.name(), cookie);
    }

    /**
     * Returns a copy for the host, or an immutable empty list when nothing was saved. Order
     * follows HashMap iteration.
     */
    public static List<Cookie> getCookies(String host) {
        Map<String, Cookie> map = cookieMap.get(host);
        if (map != null) {
            return new ArrayList<>(map.values());
        }

        return Collections.emptyList();
    }
}
