/*
 * Turns a tweet status URL into a url_transparent stub that points at the tweet's player URL. The
 * stub is flagged for processing with ie_key "TwitterCard", so ExtractorManager hands it to
 * TwitterCardExtractor.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site;

import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderInfo;

public class TwitterExtractor extends SiteExtractor {

    @Override protected JSDownloaderInfo parseInfo(String fullUrl) throws Exception {
        // 转成播放器地址，交给 TwitterCard 处理
        String playerUrl = String.format("https://twitter.com/i/videos/tweet/%s", extractVideoId(fullUrl));
        JSDownloaderInfo info =  new JSDownloaderInfo();
        info.setType("url_transparent");
        info.setUrl(playerUrl);
        info.addExtra("process", "true");
        info.addExtra("ie_key", "TwitterCard");
        return info;
    }

    @Override protected String getUrlRegex() {
        // Accepts www, m and mobile hosts with /i/web/ or /<user>/ paths. The id is group 2:
        // ".../status/123" gives "123".
        return "https?://(?:www\\.|m\\.|mobile\\.)?twitter\\.com/(?:i/web|([^/]+))/status/((\\d+))";
    }

}
