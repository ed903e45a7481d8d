/*
 * Checks, under Robolectric, how the web converter turns page output into app data: the two list
 * loaders' parseList on JSON arrays of videos, YtmSearchFunction on the site's suggestion answer,
 * and BaseConverterData stepping through its plans. Both list tests use one YTMWebView built in
 * setUp, right after AppInfo.init. parseList keeps state between calls on the same loader, so the
 * order of calls inside a test matters. Its results have three outcomes a caller must tell apart:
 * a list of items, an empty list when every video was already returned, and null when the page
 * gave nothing usable.
 */
package miui.globalbrowser.news.webconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.webconverter.youtube.YtmListLoader;
import miui.globalbrowser.news.webconverter.youtube.YtmSearchFunction;
import miui.globalbrowser.news.webconverter.youtubelist.YoutubeListLoader;

/**
 * The converter's parsers: page items to feed items, suggestions, and the plans of the
 * instructions.
 */
@RunWith(RobolectricTestRunner.class)
public class ConverterParsersTest {
    private WebView webView;

    @Before
    public void setUp() {
        AppInfo.init(RuntimeEnvironment.getApplication(), "test", 1, "1.0");
        webView = new YTMWebView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchItemsSkipSeenVideosAndJoinTheirDetails() {
        BaseConverterPresenter<?> loader = new YtmListLoader(webView);
        // Three entries: the second has no videoId and is dropped, the first carries provider and
        // views, and the third carries only a time.
        List<ListItem> first = loader.parseList("[{\"url\":\"u1\",\"videoId\":\"v1\",\"title\":\"T1\",\"provider\":\"A\",\"views\":\"1K\"},"
                + "{\"url\":\"u2\",\"title\":\"no id\"},{\"url\":\"u3\",\"videoId\":\"v3\",\"time\":\"1 day ago\"}]");
        assertEquals(2, first.size());
        // For this loader, provider A and views 1K are joined by a newline.
        assertEquals("A\n1K", ((VideoListItem) first.get(0)).getDescription());
        // With no provider or views, the time alone becomes the description.
        assertEquals("1 day ago", ((VideoListItem) first.get(1)).getDescription());
        // A later page of only seen videos is an empty page, not a failure.
        assertTrue(loader.parseList("[{\"videoId\":\"v1\"}]").isEmpty());
        // Nothing usable, or not JSON, is a failure.
        assertNull(loader.parseList("[{\"title\":\"no id\"}]"));
        assertNull(loader.parseList("<html>"));
    }

    @Test
    public void feedItemsKeepTheUploaderAsHttps() {
        BaseConverterPresenter<?> loader = new YoutubeListLoader(webView);
        List<ListItem> items = loader.parseList("[{\"url\":\"u1\",\"videoId\":\"v1\",\"provider\":\"A\",\"views\":\"1K\","
                + "\"profileIcon\":\"//img.example/a.jpg\",\"channelLink\":\"/channel/a\"}]");
        VideoListItem item = (VideoListItem) items.get(0);
        // The same two fields as in the search loader, but joined with a spaced middle dot instead
        // of a newline.
        assertEquals("A · 1K", item.getDescription());
        // An icon URL starting with // gets the https: scheme in front, while the channel link is
        // kept relative as given.
        assertEquals("https://img.example/a.jpg", item.getSourceIcon());
        assertEquals("/channel/a", item.getChannelLink());
    }

    @Test
    public void suggestionsComeOutOfTheSitesAnswer() throws Exception {
        YtmSearchFunction.SearchResult result = new YtmSearchFunction()
                .apply("window.google.ac.h([\"cat\",[[\"cat plays\",0],[\"cat and dog\",0]]])");
        assertEquals("cat", result.getQuery());
        assertEquals(2, result.getSuggestions().size());
        assertEquals("cat and dog", result.getSuggestions().get(1));
        // An answer with no array in it gives an empty suggestion list instead of an exception.
        assertTrue(new YtmSearchFunction().apply("no list").getSuggestions().isEmpty());
    }

    @Test
    public void plansAreTriedInTurn() throws Exception {
        BaseConverterData data = new BaseConverterData();
        // With two plans there is exactly one step to take, so hasNextPlan is true until nextPlan
        // has moved once.
        data.setPlans(new org.json.JSONArray("[{},{}]"));
        assertTrue(data.hasNextPlan());
        data.nextPlan();
        assertEquals(false, data.hasNextPlan());
    }
}
