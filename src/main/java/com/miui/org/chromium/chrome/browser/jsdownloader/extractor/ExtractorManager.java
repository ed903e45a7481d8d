/*
 * Resolves a page URL to downloadable media info by handing it to the first registered site
 * extractor whose pattern matches. A result that carries the extra "process" = "true" and has the
 * type "url_transparent" is resolved again. The extractor named in its "ie_key" extra does that
 * work, or, if no extractor is registered under that key, a fresh pattern search runs on the
 * result's URL.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor;

import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderInfo;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site.DailymotionExtractor;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site.SiteExtractor;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site.TwitterCardExtractor;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site.TwitterExtractor;

import java.util.HashMap;

public class ExtractorManager {

    /**
     * Keys are also the ie_key values that url_transparent results name, so "TwitterCard" here
     * must match the value TwitterExtractor writes.
     */
    private static HashMap<String, SiteExtractor> extractors = new HashMap<>();

    static {
        extractors.put("Dailymotion", new DailymotionExtractor());
        extractors.put("Twitter", new TwitterExtractor());
        extractors.put("TwitterCard", new TwitterCardExtractor());
    }

    private JSDownloaderInfo resolveWith(String fullUrl, SiteExtractor extractor) {
        JSDownloaderInfo data = extractor.extract(fullUrl);
        if (data != null) {
            if ("true".equals(data.getExtra("process"))) {
                return resolveUrlTransparent(data);
            }
        }
        return data;
    }

    private JSDownloaderInfo resolveUrlTransparent(JSDownloaderInfo data) {
        // A result that asks for processing but is not url_transparent yields null rather than the
        // result itself.
        if ("url_transparent".equals(data.getType())) {
            String ie = data.getExtra("ie_key");
            SiteExtractor extractor = extractors.get(ie);
            if (extractor != null) {
                return resolveWith(data.getUrl(), extractor);
                // 循环怎么办
            } else {
                return extract(data.getUrl());
            }
        }
        return null;
    }

    public JSDownloaderInfo extract(String fullUrl) {
        // HashMap iteration order is unspecified, so if two patterns matched the same URL, the
        // order gives no fixed winner.
        for (SiteExtractor extractor : extractors.values()) {
            if (extractor.matches(fullUrl)) {
                return resolveWith(fullUrl, extractor);
            }
        }
        return null;
    }
}
