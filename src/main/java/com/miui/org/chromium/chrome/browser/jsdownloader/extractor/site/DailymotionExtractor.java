/*
 * Builds download info for a Dailymotion video. It takes the video id from the URL, fetches the
 * video page, and pulls the player config JSON out of it with the first matching pattern. Metadata
 * comes from that config, or else from a second request to a metadata URL. Every mp4 entry under
 * its qualities becomes a format, and the median-resolution one is returned.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site;

import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderInfo;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.UrlUtils;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.VideoFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

import org.json.JSONArray;

public class DailymotionExtractor extends SiteExtractor {

    /**
     * Tried in order by matchFirstPattern. Each pattern captures a brace-delimited object, but the
     * whole match, including the surrounding call or assignment, is what comes back.
     */
    private static final String[] PLAYER_PATTERNS = new String[] {
            "buildPlayer\\((\\{.+?\\})\\);\\n",
            "playerV5\\s*=\\s*dmp\\.create\\([^,]+?,\\s*(\\{.+?\\})\\);",
            "buildPlayer\\((\\{.+?\\})\\);",
            "var\\s+config\\s*=\\s*(\\{.+?\\});",
            "__PLAYER_CONFIG__\\s*=\\s*(\\{.+?\\});"
    };

    @Override protected JSDownloaderInfo parseInfo(String fullUrl) throws Exception {
        String vid = extractVideoId(fullUrl);
        String webPage = String.format("https://www.dailymotion.com/video/%s", vid);
        String webpageBody = RetrofitHelper.fetchString(new ApiRequest.Builder(webPage).build(), true);

        // No match returns "", which skips the trimming, fails JSON parsing and makes the method
        // return null.
        String info = matchFirstPattern(PLAYER_PATTERNS, webpageBody, "player v5");
        if (!TextUtils.isEmpty(info)) {
            // Cuts the match down to the object itself: "var config = {...};" becomes "{...}".
            int bIndex = info.indexOf('{');
            if (bIndex < 0) bIndex = 0;
            int eIndex = info.lastIndexOf("}");
            if (eIndex < 0) eIndex = info.length();
            info = info.substring(bIndex, eIndex + 1);
        }
        org.json.JSONObject jsonObject = parseJson(info);
        if (jsonObject != null) {
            org.json.JSONObject metadata = jsonObject.optJSONObject("metadata");
            // When the page config carries no inline metadata, the metadata must be fetched. The
            // template URL from the page context is preferred, with its ":videoId" placeholder
            // replaced by the id.
            if (metadata == null) {
                org.json.JSONObject contextJson = jsonObject.optJSONObject("context");
                String metaDataUrl = null;
                if (contextJson != null) {
                    metaDataUrl = contextJson.optString("metadata_template_url1");
                }
                if (!TextUtils.isEmpty(metaDataUrl)) {
                    metaDataUrl = metaDataUrl.replace(":videoId", vid);
                } else {
                    // Fallback metadata endpoint, with the page URL passed as embedder. The order
                    // of the added query parameters follows HashMap iteration and is not fixed.
                    metaDataUrl = String.format("https://www.dailymotion.com/player/metadata/video/%s", vid);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("embedder", fullUrl);
                    params.put("integration", "inline");
                    params.put("GK_PV5_NEON", "1");
                    metaDataUrl = UrlUtils.appendParams(metaDataUrl, params);
                }
                String metaData = RetrofitHelper.fetchString(new ApiRequest.Builder(metaDataUrl).build(), true);
                metadata = new org.json.JSONObject(metaData);
            }
            org.json.JSONObject qualities = metadata.optJSONObject("qualities");
            Iterator<String> qualityKeys = qualities.keys();
            // The pattern has four groups, so groupCount()-2 and groupCount()-1 are width and
            // height: "H264-1280x720" in a URL gives 1280 and 720. Without that text, both stay 0.
            Pattern pattern = Pattern.compile("H264-((\\d+))x((\\d+))");
            ArrayList<VideoFormat> formats = new ArrayList<>();
            VideoFormat format;
            JSONArray playLists;
            String name = metadata.optString("title");
            String duration = metadata.optString("duration");
            String coverUrl = metadata.optString("poster_url");
            while (qualityKeys.hasNext()) {
                String quality = qualityKeys.next();
                playLists = qualities.optJSONArray(quality);
                for (int i = 0 ; i < playLists.length() ; i++ ) {
                    org.json.JSONObject item = playLists.optJSONObject(i);
                    String videUrl = item.optString("url");
                    if (!TextUtils.isEmpty(videUrl)) {
                        String type = item.optString("type");
                        // Only entries typed video/mp4 become formats; lumberjack manifests and
                        // any other type are skipped.
                        if ("application/vnd.lumberjack.manifest".equals(type)) {
                            continue;
                        } else if ("video/mp4".equals(type)) {
                            format = new VideoFormat();
                            format.setUrl(videUrl);
                            // The id records the quality key, e.g. key 720 gives "http-720".
                            format.setFormatId("http-"+quality);
                            Matcher matcher = pattern.matcher(videUrl);
                            if (matcher.find()) {
                                int groupCnt = matcher.groupCount();
                                format.setWidth(Integer.parseInt(matcher.group(groupCnt - 2)));
                                format.setHeight(Integer.parseInt(matcher.group(groupCnt - 1)));
                            }
                            // Title, duration and poster come from the metadata and are copied
                            // onto every format.
                            format.setName(name + ".mp4");
                            format.setDuration(duration);
                            format.setCoverUrl(coverUrl);
                            format.setDomain("www.dailymotion.com");
                            format.setTypeName("mp4");
                            format.setFileType(JSDownloaderInfo.FILE_TYPE_MP4);
                            formats.add(format);
                        }
                    }
                }
            }
            // Picks the middle of the highest-first order; with heights 1080, 720 and 480, this is
            // 720.
            VideoFormat info1 = selectMedian(formats);
            return info1;
        }
        return null;
    }

    @Override protected String getUrlRegex() {
        // Case-insensitive. It accepts www or touch hosts, two- or three-letter top-level domains,
        // and /video/, /embed/video/, /swf/video/, /#/video/ or /swf/ paths. The id is wrapped in
        // two groups so it is second from last: ".../video/x7abc_title" yields "x7abc", since the
        // id stops at /, ? or _.
        return "(?i)https?://(?:(www|touch)\\.)?dailymotion\\.[a-z]{2,3}/(?:(?:(?:embed|swf|#)/)?video|swf)/(([^/?_]+))";
    }

}
