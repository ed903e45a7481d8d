/*
 * Decides whether a URL's host is trusted. It checks a regular expression read from KvPrefs first,
 * then a fixed list of domain suffixes.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.text.TextUtils;

import java.net.URL;
import java.util.regex.Pattern;

import miui.globalbrowser.common_business.provider.KvPrefs;

public class UrlWhitelist {
    private static final String[] DEFAULT_DOMAINS = new String[]{
            ".vendor-one.example",
            ".vendor-two.example",
            ".vendor-three.example"
    };

    /**
     * Shared by all instances and compiled lazily on the first check that finds a non-null
     * pattern; it is not reloaded after that.
     */
    private static Pattern hostPattern = null;

    public UrlWhitelist() {
        initialize();
    }

    public boolean isTrustedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URL u = new URL(url);
            String host = u.getHost().toLowerCase();

            if (hostPattern == null) {
                String domainPattern = KvPrefs.getDomainPattern();
                if (domainPattern != null) {
                    hostPattern = Pattern.compile(domainPattern);
                }
            }

            // matches() needs the whole lowercase host to fit the pattern, not just part of it.
            boolean trustedUrl = (hostPattern != null && hostPattern.matcher(host).matches());

            if (!trustedUrl) {
                for (String domain : DEFAULT_DOMAINS) {
                    // Each suffix starts with a dot, so "a.vendor-one.example" passes but the bare
                    // "vendor-one.example" does not.
                    if (host.endsWith(domain)) {
                        trustedUrl = true;
                        break;
                    }
                }
            }

            return trustedUrl;

        } catch (Exception e) {
            // A malformed URL such as "abc", or a stored pattern that fails to compile, ends here
            // as untrusted.
            return false;
        }

    }

    private void initialize() {
    }
}
