/*
 * Drives YTMSearchActivity against a local VideoSiteServer. Typing a query fills the hot-words
 * list with suggestions. Pressing search shows the result panel, loads the site's results page
 * into the activity's YTMWebView, and fills the result list from that page through the converter.
 * setUp starts the app state and the site, with its instructions, before the activity is built;
 * tearDown stops the site, then the app. WebEngine is installed as a Robolectric shadow class.
 */
package miui.globalbrowser.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.news.webconverter.YTMWebView;
import stub.videosite.VideoSiteServer;

/**
 * The video search screen: typing asks the site for suggestions, and a search shows the site's
 * result page converted into the result list.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.mi.globalbrowser.mini.WebEngine.class)
public class YTMSearchActivityTest {
    private final VideoSiteServer site = new VideoSiteServer();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NewsTestSupport.startApp(app);
        NewsTestSupport.startSite(app, site);
    }

    @After
    public void tearDown() {
        site.shutdown();
        NewsTestSupport.stopApp();
    }

    private static void waitFor(long millis) throws InterruptedException {
        // Sleeps and advances the looper clock in 50 ms steps until millis is covered, e.g. 1500
        // gives 30 steps; it has no early exit, so it always waits the full time.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void suggestsWhileTypingAndShowsTheSitesResults() throws Exception {
        // channel_url points the search at the local server rather than the site configured in the
        // app.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YTMSearchActivity.class)
                .putExtra("channel_id", "video-youtube-web")
                .putExtra("channel_url", site.baseUrl())
                .putExtra("enter_page", "youtube_list");
        YTMSearchActivity activity = Robolectric.buildActivity(YTMSearchActivity.class, intent).setup().get();

        EditText edit = activity.findViewById(R.id.ytm_search_input_edit);
        edit.setText("cat");
        // Suggestions come back asynchronously from the server, so 1.5 s of clock and real time
        // pass before they are counted; the server gives three for "cat".
        waitFor(1500);
        RecyclerView hotWords = activity.findViewById(R.id.ytm_search_hot_words);
        assertEquals(3, hotWords.getAdapter().getItemCount());

        activity.findViewById(R.id.ytm_search_input_btn).performClick();
        // Running the posted click work before checking makes the result panel's visibility final.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ytm_search_result_root).getVisibility());

        YTMWebView webView = null;
        android.view.ViewGroup root = activity.findViewById(R.id.root);
        // The YTMWebView has no id here, so it is found by type among root's direct children; if
        // there were several, the last one would win.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof YTMWebView) {
                webView = (YTMWebView) root.getChildAt(i);
            }
        }
        waitFor(500);
        // The typed query ends up as the results page's search_query parameter.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/results?search_query=cat"));
        RecyclerView results = activity.findViewById(R.id.ytm_search_result);
        NewsTestSupport.until(() -> results.getAdapter().getItemCount() == 3);
        // RecyclerView creates view holders only once laid out, so the list is measured and laid
        // out at 1080×1920 before position 0 is asked for.
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder first = results.findViewHolderForAdapterPosition(0);
        assertEquals("Cat plays the piano", ((TextView) first.itemView.findViewById(R.id.tv_item_title)).getText().toString());
        assertEquals(3, results.getAdapter().getItemCount());
    }
}
