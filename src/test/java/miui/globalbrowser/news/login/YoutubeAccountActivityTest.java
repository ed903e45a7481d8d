/*
 * Checks the sign-out button of YoutubeAccountActivity against the site named by
 * ApiUrls.youtubeUrl, which setUp points at a local VideoSiteServer and tearDown restores. Each
 * test starts with only an SID cookie for that site. signOut clicks logout and waits until the
 * activity finishes or the failure toast shows. With the server's logout page, the cookie is gone
 * and the screen closes. With a server that answers every request with an empty 200, the cookie
 * stays, the screen stays open and the toast shows.
 */
package miui.globalbrowser.news.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.news.NewsTestSupport;
import miui.globalbrowser.news.R;
import stub.LocalServer;
import stub.videosite.VideoSiteServer;

/**
 * The account screen of the video site that the app's setting names: signing out there closes it
 * once the site has dropped its session cookie, and says so when the site kept it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.mi.globalbrowser.mini.WebEngine.class)
public class YoutubeAccountActivityTest {
    private final VideoSiteServer site = new VideoSiteServer();
    private final String bundledSite = ApiUrls.youtubeUrl;

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.startApp(RuntimeEnvironment.getApplication());
        site.start();
        ApiUrls.youtubeUrl = site.baseUrl();
        // All cookies are cleared first, so hasSidCookie sees only the session set on the next
        // line.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(site.baseUrl(), "SID=signed-in-session");
    }

    @After
    public void tearDown() {
        ApiUrls.youtubeUrl = bundledSite;
        site.shutdown();
        NewsTestSupport.stopApp();
    }

    private YoutubeAccountActivity signOut() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubeAccountActivity.class);
        YoutubeAccountActivity activity = Robolectric.buildActivity(YoutubeAccountActivity.class, intent).setup().get();
        activity.findViewById(R.id.rl_logout).performClick();
        // Either outcome ends the wait, so both tests share this helper; if neither happens within
        // until's limit it returns anyway and the callers' assertions decide.
        NewsTestSupport.until(() -> activity.isFinishing() || ShadowToast.showedToast(activity.getString(R.string.ytb_logout_fail)));
        return activity;
    }

    @Test
    public void signingOutAtTheSiteClosesTheAccountScreen() throws Exception {
        YoutubeAccountActivity activity = signOut();

        assertFalse(YoutubeSignInChecker.hasSidCookie());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSessionTheSiteKeptIsReported() throws Exception {
        // A site that does not sign the user out: its logout page sets no cookie.
        site.shutdown();
        LocalServer stubborn = new LocalServer() {
            @Override
            protected void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                // A length of -1 sends the headers with no body and no Set-Cookie, so the SID
                // cookie survives the logout request.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        };
        stubborn.start();
        ApiUrls.youtubeUrl = stubborn.baseUrl();
        // The session is set for the new server's address too, so there is a cookie for this
        // logout attempt to clear.
        CookieManager.getInstance().setCookie(stubborn.baseUrl(), "SID=signed-in-session");
        try {
            YoutubeAccountActivity activity = signOut();

            assertFalse(activity.isFinishing());
            assertTrue(activity.findViewById(R.id.tv_logout).isShown());
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.ytb_logout_fail)));
        } finally {
            // Runs even when an assertion fails, so the extra server never outlives the test.
            stubborn.shutdown();
        }
    }
}
