/*
 * Covers the two fragments YtbRecommendDetailActivity hosts in fl_ytb_container, each filled by
 * the converter from a local VideoSiteServer. Opening a video item through
 * ChannelIdParser.openItem starts the activity with a video detail fragment. That fragment loads
 * the watch page and fills its related list and uploader card. An intent with base_url and
 * link_url to a channel page gives an author-videos fragment, which loads again on resume once a
 * session cookie exists. ApiUrls.youtubeUrl is a static shared by the whole app, so tearDown
 * always restores it from bundledSite.
 */
package miui.globalbrowser.news.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.news.NewsTestSupport;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.webconverter.YTMWebView;
import stub.videosite.VideoSiteServer;

/**
 * Opening a video of the feed: its detail page comes up with its channel's card and lists the videos
 * related to it, which the converter reads from the site's video page.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.mi.globalbrowser.mini.WebEngine.class)
public class YtbRecommendDetailActivityTest {
    private final VideoSiteServer site = new VideoSiteServer();
    /**
     * Read when the test instance is built, before any test changes the static, so tearDown can
     * put back the app's own value.
     */
    private final String bundledSite = ApiUrls.youtubeUrl;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NewsTestSupport.startApp(app);
        NewsTestSupport.startSite(app, site);
    }

    @After
    public void tearDown() {
        ApiUrls.youtubeUrl = bundledSite;
        site.shutdown();
        NewsTestSupport.stopApp();
    }

    @Test
    public void openedVideoShowsItsRelatedVideos() throws Exception {
        // A plain activity plays the feed, so the intent openItem starts can be read back from its
        // shadow without anything being launched.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelInfo channel = new ChannelInfo();
        channel.id = "video-youtube-web";
        // The channel and item URLs point at the local server, so the detail page loads from it.
        channel.url = site.baseUrl();
        VideoListItem item = new VideoListItem(ListItem.ItemType.YOUTUBE_VIDEO);
        item.url = site.baseUrl() + "/watch?v=aaaaaaaaa01";
        item.title = "Cat plays the piano";
        item.setVideoId("aaaaaaaaa01");

        // openItem returns true when it handled the item; the intent it started is then used to
        // build the detail activity.
        assertTrue(ChannelIdParser.openItem(feed, item, true, channel));
        Intent opened = shadowOf(feed).getNextStartedActivity();
        assertEquals(YtbRecommendDetailActivity.class.getName(), opened.getComponent().getClassName());

        YtbRecommendDetailActivity detail = Robolectric.buildActivity(YtbRecommendDetailActivity.class, opened).setup().get();
        // 200 ms of clock lets the fragment transaction and the start of the page load run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        YtbVideoDetailFragment fragment = (YtbVideoDetailFragment) detail.getFragmentManager()
                .findFragmentById(miui.globalbrowser.news.R.id.fl_ytb_container);
        YTMWebView webView = fragment.ytmWebView;
        // startsWith, because the loaded URL may carry more after the video id.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(site.baseUrl() + "/watch?v=aaaaaaaaa01"));
        // The server's watch page for this video lists 11 related videos; the first assertions
        // check them in page order.
        NewsTestSupport.until(() -> fragment.rcmdAdapter.getData().size() == 11);

        assertEquals(11, fragment.rcmdAdapter.getData().size());
        assertEquals("Funny cat videos compilation", fragment.rcmdAdapter.getData().get(0).getTitle());
        // The owner card shows the channel's name and count that the page names.
        assertEquals("Pet Corner", fragment.headerView.uploaderNameView.getText().toString());
        assertEquals("4 videos", fragment.headerView.uploaderDescView.getText().toString());
    }

    @Test
    public void anAuthorsVideosAreListedOnceAfterTheUserSignsIn() throws Exception {
        // Points the app's site address at the local server for this test only; tearDown restores
        // it.
        ApiUrls.youtubeUrl = site.baseUrl();
        // Starts signed out, so the first load is anonymous and the cookie set later is a change
        // the fragment can notice.
        CookieManager.getInstance().removeAllCookies(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YtbRecommendDetailActivity.class);
        intent.putExtra("base_url", site.baseUrl());
        intent.putExtra("link_url", site.baseUrl() + "/channel/UCpets");
        ActivityController<YtbRecommendDetailActivity> controller =
                Robolectric.buildActivity(YtbRecommendDetailActivity.class, intent).setup();
        YtbAuthorVideosFragment fragment = (YtbAuthorVideosFragment) controller.get().getFragmentManager()
                .findFragmentById(miui.globalbrowser.news.R.id.fl_ytb_container);
        NewsTestSupport.until(() -> fragment.adapter.getData().size() == 4);
        assertEquals(4, fragment.adapter.getData().size());

        // The user signs in elsewhere and comes back: the page loads the author's videos again.
        CookieManager.getInstance().setCookie(site.baseUrl(), "SID=signed-in-session");
        // Pausing and resuming with the cookie now set makes the fragment load again, as loading
        // shows straight after resume; afterwards the list holds four items again, replaced rather
        // than appended.
        controller.pause().resume();
        assertTrue(fragment.loading);
        NewsTestSupport.until(() -> !fragment.loading);

        assertEquals(4, fragment.adapter.getData().size());
        assertEquals("Cat plays the piano", fragment.adapter.getData().get(0).getTitle());
    }
}
