/*
 * Robolectric tests that drive a feed view for a video channel against a stub video site. Each
 * test gets a fresh site and app from setUp, and tearDown stops them. openChannel builds the view
 * through the factory, binds the channel, loads the first page and selects it, then pumps the main
 * looper. Results arrive asynchronously, so tests poll with NewsTestSupport.until and cached()
 * before asserting. The last test checks that an InfoFlowWebView loaded again after destroyWebView
 * still shows its page and reaches its ready callback.
 */
package miui.globalbrowser.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import miui.globalbrowser.news.NewsTestSupport;
import miui.globalbrowser.news.infoflow.InfoFlowWebView;
import miui.globalbrowser.news.data.db.NewsFlowTracker;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import stub.videosite.VideoSiteServer;

/**
 * The video channel of the feed, as the home page's video tab starts it: the first page comes
 * from the site (the stub server) through the converter, is kept in the provider, shows at once on
 * the next start, and load more appends the site's next page.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.mi.globalbrowser.mini.WebEngine.class)
public class YoutubeWebFeedViewTest {
    /**
     * Each test instance gets its own stub server, and tearDown shuts it down.
     */
    private final VideoSiteServer site = new VideoSiteServer();
    private Activity activity;
    private ChannelInfo channel;

    @Before
    public void setUp() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        NewsTestSupport.startApp(app);
        NewsTestSupport.startSite(app, site);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        channel = new ChannelInfo();
        channel.id = "video-youtube-web";
        channel.name = "Videos";
        // The channel's url points at the stub site, so every page the view loads comes from it;
        // tests may still change the id before calling openChannel.
        channel.type = 3;
        channel.url = site.baseUrl();
    }

    /**
     * JUnit runs this after every test, including failed ones, so a server or app from one test
     * does not leak into the next.
     */
    @After
    public void tearDown() {
        site.shutdown();
        NewsTestSupport.stopApp();
    }

    /**
     * Points the converter at the site's instructions through its own update path.
     */
    private static void settle() throws InterruptedException {
        // Each of the 20 rounds advances the paused main looper by 150 ms of fake time and sleeps
        // 20 ms of real time, giving about 3 s of scheduled main-thread work and 400 ms for
        // background threads to post results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Thread.sleep(20);
        }
    }

    private WebFeedView openChannel() throws Exception {
        // The factory is keyed on channel.id, so an id change made before this call selects which
        // view is built.
        WebFeedView view = WebFeedView.WebFeedFactory.create(channel.id, activity);
        activity.setContentView(view);
        view.bindChannel(channel);
        view.loadFirstPage();
        view.onSelected();
        settle();
        return view;
    }

    /**
     * This polls up to 100 times, 20 ms apart, which is roughly 2 s, and returns the last query
     * result; that result may be null or hold other than 5 rows, and the caller's assertion then
     * fails.
     */
    private List<ListItem> cached() throws InterruptedException {
        List<ListItem> rows = null;
        for (int i = 0; i < 100; i++) {
            rows = NewsFlowTracker.query(activity, "channel = ?", new String[]{channel.id});
            if (rows != null && rows.size() == 5) {
                break;
            }
            Thread.sleep(20);
        }
        return rows;
    }

    @Test
    public void subscriptionsListOnlyForASignedInUser() throws Exception {
        // Passing null gives no callback; the first open must then see the site with no session
        // cookie.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        channel.id = "video-youtube-subscribed";
        WebFeedView first = openChannel();
        // The test waits for the page text and for 100% progress, then settles, so the empty-list
        // check means the page loaded without items rather than not yet.
        NewsTestSupport.until(() -> com.mi.globalbrowser.mini.WebEngine.text(first.webView) != null && first.webView.getProgress() == 100);
        settle();
        assertTrue(first.adapter.getData().isEmpty());

        // Signed in at the site: its subscriptions page lists the videos of the user's channels.
        android.webkit.CookieManager.getInstance().setCookie(site.baseUrl(), "SID=signed-in-session");
        // A second view is built so the signed-in cookie applies from its first load.
        WebFeedView view = openChannel();
        NewsTestSupport.until(() -> view.adapter.getData().size() == 5);
        assertEquals(5, view.adapter.getData().size());
        assertEquals("How to bake bread at home", view.adapter.getData().get(0).title);
    }

    @Test
    public void showsTheSitesFeedKeepsItAndLoadsMore() throws Exception {
        WebFeedView view = openChannel();
        NewsTestSupport.until(() -> view.adapter.getData().size() == 5);

        List<ListItem> shown = view.adapter.getData();
        assertEquals(5, shown.size());
        assertEquals("Cat plays the piano", shown.get(0).title);
        assertEquals("Pet Corner · 1.2M views · 2 days ago", ((VideoListItem) shown.get(0)).getDescription());

        // The cache is read before load more, so it should still hold only the first page's 5
        // rows.
        List<ListItem> rows = cached();
        assertEquals(5, rows.size());

        // The next page appends 5 more items, so the list reaches 10 and the last one sits at
        // index 9.
        view.onLoadMoreRequested();
        NewsTestSupport.until(() -> view.adapter.getData().size() == 10);
        assertEquals(10, view.adapter.getData().size());
        assertEquals("Cat and dog become friends", view.adapter.getData().get(9).title);

        // A restart shows the kept first page before anything is loaded.
        WebFeedView again = openChannel();
        assertEquals(5, again.adapter.getData().size());
        // The first kept row's video id is checked to confirm the row comes from the cache.
        assertEquals("aaaaaaaaa01", ((VideoListItem) again.adapter.getData().get(0)).getVideoId());
    }

    @Test
    public void infoFlowLoadedAgainAfterDestroyShowsAndHearsTheNewPage() throws Exception {
        // A one-element array lets the lambda increment a counter that the test can read
        // afterwards.
        int[] ready = {0};
        InfoFlowWebView flow = new InfoFlowWebView(activity, () -> ready[0]++, null);
        flow.loadInfoFlow(new WebViewClient(), new WebChromeClient(), site.baseUrl());
        flow.destroyWebView();
        flow.loadInfoFlow(new WebViewClient(), new WebChromeClient(), site.baseUrl());
        // After destroy and reload, exactly one child remains, and it must be the current real web
        // view.
        assertEquals(1, flow.getChildCount());
        assertSame(flow.getRealWebView(), flow.getChildAt(0));

        NewsTestSupport.until(() -> com.mi.globalbrowser.mini.WebEngine.text(flow.getRealWebView()) != null);
        // Registering a function list from page script should fire the ready callback once;
        // evaluation is asynchronous, hence the wait.
        flow.getRealWebView().evaluateJavascript("infoFlow.registerFunctionList('{\"refresh\":\"r\"}')", null);
        NewsTestSupport.until(() -> ready[0] == 1);
        assertEquals(1, ready[0]);
    }
}
