/*
 * Exercises site extractors on plain strings: matching URLs to sites, pulling out video ids,
 * turning a tweet into a card redirect, and parsing HLS manifests through parseM3u8, which is
 * called on the SiteExtractor type. Nothing here touches the network.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderInfo;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.VideoFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SiteExtractorTest {

    @Test
    public void tweetStatusBecomesARedirectToTheCardExtractor() {
        // The mobile host is accepted, and status id 123456 is moved into the card video URL.
        JSDownloaderInfo info = new TwitterExtractor().extract("https://mobile.twitter.com/someone/status/123456");
        assertEquals("https://twitter.com/i/videos/tweet/123456", info.getUrl());
        // The result is not a video. Its type and extras point on to the TwitterCard extractor,
        // with "process" set to "true".
        assertEquals("url_transparent", info.getType());
        assertEquals("true", info.getExtra("process"));
        assertEquals("TwitterCard", info.getExtra("ie_key"));
    }

    @Test
    public void extractorsMatchOnlyTheirSites() {
        DailymotionExtractor dailymotion = new DailymotionExtractor();
        assertTrue(dailymotion.matches("https://www.dailymotion.com/video/x7abc_title"));
        // The id stops at the underscore, so x7abc_title gives x7abc.
        assertEquals("x7abc", dailymotion.extractVideoId("https://www.dailymotion.com/video/x7abc_title"));
        assertFalse(dailymotion.matches("https://twitter.com/someone/status/1"));
        assertTrue(new TwitterCardExtractor().matches("https://twitter.com/i/videos/tweet/99"));
        assertFalse(new TwitterExtractor().matches("https://www.dailymotion.com/video/x7abc"));
    }

    @Test
    public void masterPlaylistGivesTheMedianVariantResolvedAgainstTheManifest() {
        // The variants are listed out of bandwidth order: 800000, 5000000, then 2000000.
        String manifest = "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,CODECS=\"avc1,mp4a\"\n"
                + "hd/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n"
                + "mid/index.m3u8\n";
        VideoFormat format = new TwitterExtractor().parseM3u8(manifest, "https://video.example/v/master.m3u8");
        assertEquals("https://video.example/v/mid/index.m3u8", format.getUrl());
        assertEquals("m3u8", format.getTypeName());
        assertTrue(format.isM3U8());
    }

    @Test
    public void mediaPlaylistIsItsOwnFormatAndDrmGivesNone() {
        SiteExtractor extractor = new TwitterExtractor();
        // This manifest has no stream-info lines, so it is treated as a media playlist and its own
        // URL becomes the format.
        VideoFormat media = extractor.parseM3u8("#EXTM3U\n#EXT-X-TARGETDURATION:10\nseg1.ts\n", "https://video.example/media.m3u8");
        assertEquals("https://video.example/media.m3u8", media.getUrl());
        // A manifest with the EXT-X-FAXS-CM tag yields no format at all.
        assertNull(extractor.parseM3u8("#EXTM3U\n#EXT-X-FAXS-CM:abc\nhd.m3u8\n", "https://video.example/m.m3u8"));
    }

    @Test
    public void unmatchedUrlGivesNull() {
        assertNull(new DailymotionExtractor().extract("https://www.example.com/video/1"));
    }
}
