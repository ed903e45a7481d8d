/*
 * Chooses a fullscreen mode for a URL from a host list and a flag in the URL fragment. The list
 * comes from a '|'-separated KvPrefs string, falls back to two built-in domains, and is loaded
 * again on reloadDomains. getFullscreenMode returns 1 unless the host matches and the fragment
 * sets _miui_fullscreen to "1", which gives 2, or "2", which gives 3.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.net.Uri;
import android.text.TextUtils;

import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class FullscreenUrlChecker {
    private static final String[] trustedDomains = { "browser-home.example", "device-maker.example" };

    private String[] domains;
    private int domainCount;

    private boolean loading = false;

    private static FullscreenUrlChecker instance;

    private FullscreenUrlChecker() {
        loadDomains();
    }

    public static FullscreenUrlChecker getInstance() {
        return instance != null ? instance : (instance = new FullscreenUrlChecker());
    }

    private void loadDomains() {
        loading = true;
        String saved = KvPrefs.getFullscreenHostWhiteList();
        if (saved == null) {
            domains = trustedDomains;
        } else {
            // "a.com|b.com" gives two entries. An empty saved string splits into one empty entry
            // rather than none, so the built-in list is not used, and isSameOrSubdomain rejects
            // that entry.
            domains = saved.split("\\|");
            if (domains.length == 0) {
                domains = trustedDomains;
            }
        }

        domainCount = domains.length;
        loading = false;
    }

    private boolean matchesDomain(String host) {
        // While loadDomains is running, every host fails to match.
        if (host != null && !loading) {
            for (int i = 0; i < domainCount; i++) {
                if (isSameOrSubdomain(host, domains[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the domain itself or any subdomain. With "foo.com", both "foo.com" and "m.foo.com"
     * match but "badfoo.com" does not, because the suffix checked is ".foo.com".
     */
    private static boolean isSameOrSubdomain(String host, String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        if (host.equals(domain)) {
            return true;
        }
        String suffix = domain.startsWith(".") ? domain : "." + domain;
        return host.endsWith(suffix);
    }

    public int getFullscreenMode(String url) {
        if (TextUtils.isEmpty(url)) {
            return 1;
        }

        Uri uri = Uri.parse(url);
        if (!matchesDomain(uri.getHost())) {
            return 1;
        }

        String fragment = uri.getFragment();
        if (fragment == null) {
            return 1;
        }

        String value = UrlUtils.getParamValue(fragment, "_miui_fullscreen");
        if (TextUtils.isEmpty(value)) {
            return 1;
        }

        if (value.equals("1")) {
            return 2;
        } else if (value.equals("2")) {
            return 3;
        } else {
            return 1;
        }
    }

    public void reloadDomains() {
        loadDomains();
    }
}
