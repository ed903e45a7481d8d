/*
 * Small URL and manifest-line helpers used by the site extractors.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    public static String getFileExtension(String url) {
        if (!TextUtils.isEmpty(url) && url.contains(".")) {
            String[] segments = url.split("\\?")[0].split("\\.");
            return segments[segments.length - 1];
        }
        return "";
    }

    public static Map<String, String> parseAttributes(String streamLine) {
        Pattern pattern = Pattern.compile("(([A-Z0-9-]+))=((\"[^\"]+\"|[^\",]+))");
        Matcher regexMatcher = pattern.matcher(streamLine);
        Map<String, String> params = new HashMap<>();
        // The pattern has four groups, so groupCount()-2 is the key and groupCount()-1 is the
        // value: RESOLUTION=640x360 maps "RESOLUTION" to "640x360". A quoted value keeps its
        // quotes.
        int groupCount = regexMatcher.groupCount();
        while (regexMatcher.find()) {
            params.put(regexMatcher.group(groupCount - 2), regexMatcher.group(groupCount - 1));
        }
        return params;
    }

    public static String appendParams(String baseUrl, HashMap<String, String> params) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
