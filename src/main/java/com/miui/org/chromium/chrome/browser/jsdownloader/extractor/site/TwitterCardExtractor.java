/*
 * Resolves a Twitter player or card URL to a playable stream through the Twitter API. It first
 * POSTs to the guest activation endpoint with the bearer authorization to obtain a guest token. It
 * then requests the tweet's video config with that token added and reads track.playbackUrl from
 * the response. An m3u8 playback URL is fetched and its median variant chosen; any other URL is
 * returned as a direct mp4.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site;

import android.net.Uri;

import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderInfo;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.UrlUtils;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.VideoFormat;

import java.util.HashMap;
import java.util.regex.Matcher;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

public class TwitterCardExtractor extends SiteExtractor {

    @Override protected JSDownloaderInfo parseInfo(String fullUrl) throws Exception {
        // 先获取 guest token，再请求该推文的视频配置
        Matcher matcher = urlPattern.matcher(fullUrl);
        matcher.find();
        int groupCnt = matcher.groupCount();
        // The pattern has four groups, so groupCount()-1 is the numeric id and groupCount()-2 is
        // the path kind: ".../i/videos/tweet/123" gives "123" and "videos/tweet".
        String vid = matcher.group(groupCnt - 1);
        LogUtil.d("TwitterCardIE", vid + " "+ matcher.group(groupCnt - 2) );

        HashMap<String, String>   headers= new HashMap<>();
        String _TWITTER_BEARER_TOKEN_ = "YOUR_TWITTER_BEARER_TOKEN";
        String _API_URL_ = "https://api.twitter.com/1.1";

        headers.put("Authorization" , "Bearer " + _TWITTER_BEARER_TOKEN_);
        headers.put("Referer", fullUrl);

        ApiRequest.Builder activateUrl = new ApiRequest.Builder(String.format("%s/guest/activate.json", _API_URL_));

        HashMap<String, Object>   postData = new HashMap<>();
        // The activation call is a POST with an empty body.
        activateUrl.setBodyParams(postData);
        activateUrl.setQueryParams(headers);
        String activateJson = RetrofitHelper.postRequest(activateUrl.build());
        LogUtil.d("TwitterCardIE", "activate json received");
        org.json.JSONObject activateJobj = new org.json.JSONObject(activateJson);
        String _TWITTER_GUEST_TOKEN_ = activateJobj.optString("guest_token");

        // Added only after activation, so the token goes out with the config request but not the
        // activation request.
        headers.put("X-Guest-Token", _TWITTER_GUEST_TOKEN_);
        ApiRequest.Builder configUrl = new ApiRequest.Builder(String.format("%s/videos/tweet/config/%s.json", _API_URL_, vid));
        configUrl.setQueryParams(headers);
        String configJson = RetrofitHelper.fetchString(configUrl.build(), true);
        org.json.JSONObject configJobj = new org.json.JSONObject(configJson);
        org.json.JSONObject trackJObj = configJobj.optJSONObject("track");
        LogUtil.d("TwitterCardIE", "trackJObj " + trackJObj);

        String playbackUrl = trackJObj.optString("playbackUrl");
        JSDownloaderInfo info;
        if ("m3u8".equals(UrlUtils.getFileExtension(playbackUrl))) {
            info = fetchVideoInfo(playbackUrl);
        } else {
            info = new VideoFormat();
            info.setUrl(playbackUrl);
            info.setTypeName("mp4");
            info.setFileType(JSDownloaderInfo.FILE_TYPE_MP4);
        }
        // The file name is the last path segment of the chosen stream URL. If fetchVideoInfo()
        // returned null, this line throws and extract() reports null.
        info.setName(Uri.parse(info.getUrl()).getLastPathSegment());
        info.setCoverUrl(configJobj.optString("posterImage"));
        return info;
    }

    @Override protected String getUrlRegex() {
        return "https?://(?:www\\.)?twitter\\.com/i/((cards/tfw/v1|videos(?:/tweet)?))/((\\d+))";
    }

}
