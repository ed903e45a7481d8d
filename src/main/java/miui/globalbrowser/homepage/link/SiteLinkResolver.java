/*
 * Normalizes a stored quick-link address into an openable URL through QuicklinkUtils.validateUrl,
 * and falls back to the stored text when validation rejects it.
 */
package miui.globalbrowser.homepage.link;

import android.content.Context;
import android.text.TextUtils;

import miui.globalbrowser.homepage.utils.QuicklinkUtils;

/**
 * Turns the link stored for a quick-link site into the URL to open.
 */
public class SiteLinkResolver {
    private SiteLinkResolver() {
    }

    /**
     * The link as QuicklinkUtils.validateUrl fixes it, for example "m.example.com" becomes
     * "http://m.example.com/". Links it does not accept, such as app deep links with their own
     * scheme, are returned as stored, and an empty link is returned unchanged.
     */
    public static String resolve(String url, Context context) {
        // A null context also returns the link untouched, because the validation cannot run
        // without it.
        if (TextUtils.isEmpty(url) || context == null) {
            return url;
        }
        // Only the validated form is trimmed; when validation returns null, the original link
        // comes back with any surrounding spaces it had.
        String resolved = QuicklinkUtils.validateUrl(context, url.trim());
        return resolved != null ? resolved : url;
    }
}
