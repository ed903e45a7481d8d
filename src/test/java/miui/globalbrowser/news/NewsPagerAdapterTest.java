/*
 * Checks that NewsPagerAdapter, built through its Builder with two channels, creates a different
 * feed view class for each channel id and binds each view to its channel. It also checks that a
 * view is kept after destroyItem, so instantiateItem at the same position returns the same object.
 * A plain FrameLayout serves as the pager container. startApp and stopApp bracket each test, so
 * the AppConfig service is registered only while a test runs.
 */
package miui.globalbrowser.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.view.YtbSubscribeWebFeedView;

/**
 * Switching channels: each channel gets the feed view its id names, bound to it, kept while the
 * pager moves away and reused when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsPagerAdapterTest {
    @Before
    public void setUp() {
        NewsTestSupport.startApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        NewsTestSupport.stopApp();
    }

    private static ChannelInfo channel(String id, String name) {
        ChannelInfo channel = new ChannelInfo();
        channel.id = id;
        channel.name = name;
        // A local address on port 1, so no view the adapter builds sends its loads to an outside
        // host.
        channel.url = "http://127.0.0.1:1";
        return channel;
    }

    @Test
    public void eachChannelHasItsOwnFeedViewKeptAcrossSwitches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewsPagerAdapter adapter = new NewsPagerAdapter.Builder().setContext(activity)
                .setChannels(Arrays.asList(channel("video-youtube-web", "Videos"), channel("video-youtube-subscribed", "Subscriptions")))
                .build();
        FrameLayout pager = new FrameLayout(activity);

        // Positions follow the channel list order: 0 is the first channel and 1 the second.
        Object first = adapter.instantiateItem(pager, 0);
        Object second = adapter.instantiateItem(pager, 1);
        assertTrue(first instanceof YoutubeWebFeedViewInVideoTab);
        assertTrue(second instanceof YtbSubscribeWebFeedView);
        assertEquals("Subscriptions", adapter.getChannelView(1).getChannel().name);
        assertEquals("Videos", adapter.getPageTitle(0));

        // After position 0 is destroyed, only one child is left in the container, yet the adapter
        // still holds the first view: instantiating position 0 again hands back the same object
        // and does not build a new one.
        adapter.destroyItem(pager, 0, first);
        assertEquals(1, pager.getChildCount());
        assertSame(first, adapter.instantiateItem(pager, 0));
    }
}
