/*
 * Base for the per-site extractors: a URL pattern decides which URLs an extractor accepts, and
 * parseInfo() turns a matching URL into download info. extract() wraps parseInfo() so that any
 * exception becomes null. The shared helpers fetch and parse HLS manifests, pick a
 * median-resolution format, pull the video id from the URL and match page content against a list
 * of patterns.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site;

import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderInfo;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.UrlUtils;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.VideoFormat;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

public abstract class SiteExtractor {

    /**
     * Compiled in the base constructor, before subclass fields are initialized, so getUrlRegex()
     * must not rely on subclass instance state.
     */
    protected Pattern urlPattern = Pattern.compile(getUrlRegex());

    public JSDownloaderInfo extract(String fullUrl) {
        try {
            return parseInfo(fullUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The fetched URL also serves as the base for resolving relative variant URIs in the manifest.
     */
    protected VideoFormat fetchVideoInfo(String url) throws IOException {
        String body = RetrofitHelper.fetchString(new ApiRequest.Builder(url).build(), true);
        return parseM3u8(body, url);
    }

    protected VideoFormat selectMedian(List<VideoFormat> formats) {
        if (formats == null) return null;

        int size = formats.size();
        if (size > 0) {
            // Sorts the caller's list in place, highest resolution first. With four formats, index
            // size/2 is the third, so an even count takes the lower of the two middle entries.
            Collections.sort(formats);
            return formats.get(size / 2);
        } else {
            return null;
        }
    }

    protected String extractVideoId(String fullUrl) {
        Matcher matcher = urlPattern.matcher(fullUrl);
        // The find() result is not checked. On a URL that does not match, group() throws
        // IllegalStateException, which extract() turns into null. The id must be the
        // second-to-last group.
        matcher.find();
        int groupCnt = matcher.groupCount();
        return matcher.group(groupCnt - 1);
    }

    protected org.json.JSONObject parseJson(String jsonStr) {
        org.json.JSONObject data = null;
        try {
            // Unparseable input yields null instead of throwing.
            data = new org.json.JSONObject(jsonStr);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return data;
    }

    protected VideoFormat parseM3u8(String manifest, String m3u8Url) {
        if (manifest.contains("#EXT-X-FAXS-CM:")) {
            // DRM protected
            return null;
        }
        // A target-duration tag marks a media playlist, so the manifest URL itself becomes the
        // single HLS format.
        if (manifest.contains("#EXT-X-TARGETDURATION")) {
            VideoFormat format = new VideoFormat();
            format.setUrl(m3u8Url);
            format.setFormatId("hls");
            format.setTypeName("m3u8");
            format.setFileType(JSDownloaderInfo.FILE_TYPE_M3U8);
            return format;
        }
        String[] lines = manifest.split("\n");
        Map<String, String> curAttributes = new HashMap<>();
        ArrayList<VideoFormat> formats = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                curAttributes = UrlUtils.parseAttributes(line);
            } else if (!line.startsWith("#")) {
                VideoFormat format = new VideoFormat();
                format.setFormatId("hls");
                try {
                    URI relativeUrl = new URI(m3u8Url);
                    format.setUrl(relativeUrl.resolve(line).toString());
                    String resolution = curAttributes.get("RESOLUTION");
                    if (!TextUtils.isEmpty(resolution)) {
                        Pattern pattern = Pattern.compile("((\\d+))[xX]((\\d+))");
                        Matcher matcher = pattern.matcher(resolution);
                        if (matcher.find()) {
                            int groupCnt = matcher.groupCount();
                            int w = Integer.parseInt(matcher.group(groupCnt - 2));
                            int h = Integer.parseInt(matcher.group(groupCnt - 1));
                            format.setWidth(w);
                            format.setHeight(h);
                        }

                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                format.setTypeName("m3u8");
                format.setFileType(JSDownloaderInfo.FILE_TYPE_M3U8);
                if (!TextUtils.isEmpty(format.getUrl())) {
                    formats.add(format);
                }
            }
        }
        return selectMedian(formats);
    }

    protected String matchFirstPattern(String[] patterns, String content, String name) {
        for (String pattern : patterns) {
            Matcher matcher = Pattern.compile(pattern).matcher(content);
            if (matcher.find()) {
                // Returns the whole match, not a capture group, so callers trim it; "" means no
                // pattern matched.
                return matcher.group(0);
            }
        }
        return "";
    }

    public boolean matches(String fullUrl) {
        Matcher matcher = urlPattern.matcher(fullUrl);
        // find() lets the pattern match anywhere in the URL, since the site patterns are not
        // anchored.
        return matcher.find();
    }

    protected abstract String getUrlRegex();

    protected abstract JSDownloaderInfo parseInfo(String fullUrl) throws Exception;
}
