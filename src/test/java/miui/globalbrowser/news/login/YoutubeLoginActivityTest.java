/*
 * Drives YoutubeLoginActivity's WebViewClient by hand. The test calls onPageFinished with the page
 * the activity loaded, first without an SID cookie and then with one, and checks that only the
 * second call makes the activity finish. setUp clears all cookies, so the first call sees no
 * session.
 */
package miui.globalbrowser.news.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import miui.globalbrowser.news.NewsTestSupport;
import miui.globalbrowser.news.R;

/**
 * The sign-in screen of the video site: it stays open until a page of the site finishes with the
 * site's session cookie set (what signing in there leaves behind), then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLoginActivityTest {
    @Before
    public void setUp() {
        NewsTestSupport.startApp(RuntimeEnvironment.getApplication());
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void tearDown() {
        NewsTestSupport.stopApp();
    }

    @Test
    public void closesOnceTheSiteHasSignedTheUserIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubeLoginActivity.class);
        ActivityController<YoutubeLoginActivity> controller = Robolectric.buildActivity(YoutubeLoginActivity.class, intent).setup();
        YoutubeLoginActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        // The URL the activity loaded is reused, so each finished callback reports the same page.
        String page = shadowOf(webView).getLastLoadedUrl();

        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Without the cookie, a finished page leaves the activity open.
        assertFalse(YoutubeSignInChecker.hasSidCookie());
        assertFalse(activity.isFinishing());

        // Set on the host that hasSidCookie reads, as the next assertion confirms before the page
        // finishes again.
        CookieManager.getInstance().setCookie("https://m.youtube.com", "SID=signed-in-session");
        assertTrue(YoutubeSignInChecker.hasSidCookie());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // Up to 40 rounds of 50 ms clock and a 20 ms sleep, stopping once the activity finishes;
        // any pending script callback is answered in each round, since the activity waits on it
        // before closing.
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The web engine's answer to the account script: this page shows no account element.
            if (shadowOf(webView).getLastEvaluatedJavascriptCallback() != null) {
                shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than swallowing it; the loop then carries on
                // to its end.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
