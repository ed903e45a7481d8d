/*
 * Checks how QuickLinkView picks the icon for a quick link built from a ServerSite. A site with
 * from_type 0 shows the bitmap that LocalIconLoader loads from its icon path. A site with
 * from_type 1 and no icon shows the first letter of its name in the tv_word view until an icon is
 * saved for its link. The site helper builds what setSite receives, shownBitmap reads the bitmap
 * back out of the logo, and settle pumps the main looper because the user-site lookup finishes
 * later than setSite returns.
 */
package miui.globalbrowser.homepage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.drawable.RoundedBitmapDrawable;
import miui.globalbrowser.homepage.R;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.util.LocalIconLoader;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;

/**
 * A quick link's icon: the bundled one for a default site, the one saved from the site for a
 * site the user added, and a letter placeholder until the site has given one.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLinkViewTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so AppInfo is set with a fixed name, code and build type before
        // any QuickLinkView is constructed.
        AppInfo.init(context, "test", 1, "release");
    }

    /**
     * Builds a SITE grid entry whose siteId and name are both the given name; fromType picks the
     * path under test (0 default, 1 user-added in these tests), and icon may be null for a site
     * that has given none.
     */
    private static ServerSite site(int fromType, String name, String link, String icon) {
        ServerSite site = new ServerSite();
        site.grid_type = ServerSite.GridType.SITE;
        site.from_type = fromType;
        site.site = new ServerSite.SiteItem();
        site.site.siteId = name;
        site.site.name = name;
        site.site.linkUrl = link;
        site.site.iconUrl = icon;
        return site;
    }

    private static Bitmap shownBitmap(QuickLinkView view) {
        // Asserts the drawable type first, so a view still showing some other drawable fails with
        // a clear assertion rather than a ClassCastException on the cast below.
        assertTrue(view.getLogo().getDrawable() instanceof RoundedBitmapDrawable);
        return ((RoundedBitmapDrawable) view.getLogo().getDrawable()).getBitmap();
    }

    /** Runs the icon lookups on the IO scheduler until the view settles on the main thread. */
    private static void settle(QuickLinkView view, int wordVisibility) throws InterruptedException {
        TextView word = view.findViewById(R.id.tv_word);
        // Polls at most 100 times, 20 ms apart (about 2 s): the sleep lets background work post
        // its result, and idling the main looper runs it; it stops as soon as the word view
        // reaches the wanted visibility.
        for (int i = 0; i < 100 && word.getVisibility() != wordVisibility; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Turns a timeout into a failure showing the visibility that was never reached.
        assertEquals(wordVisibility, word.getVisibility());
    }

    @Test
    public void defaultSiteShowsItsBundledIcon() {
        String icon = "quicklinksv6x-new-default/images/google.png";
        QuickLinkView view = new QuickLinkView(context);
        // from_type 0 takes the bundled-icon path, so the logo is read straight away without
        // settle.
        view.setSite(site(0, "Google", "https://www.google.com", icon));

        assertEquals("Google", view.getTitle().getText().toString());
        Bitmap bundled = LocalIconLoader.load(context, icon);
        assertNotNull(bundled);
        // Shown as loaded here or as preloaded into the icon cache, whose decoder may round the
        // colour a little.
        Bitmap shown = shownBitmap(view);
        // Only the centre pixel is compared, each channel within 8, to allow for rounding by the
        // cache's decoder; for example, an expected red of 66 passes against 70 and fails against
        // 75.
        int expected = bundled.getPixel(bundled.getWidth() / 2, bundled.getHeight() / 2);
        int actual = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
        // With a real icon shown, the letter placeholder is gone.
        assertEquals(View.GONE, view.findViewById(R.id.tv_word).getVisibility());
    }

    @Test
    public void userSiteShowsALetterUntilTheSiteGivesItsIcon() throws Exception {
        String link = "https://www.example.com/";
        QuickLinkView view = new QuickLinkView(context);
        // A null icon URL leaves the view with nothing to show but the letter.
        view.setSite(site(1, "Example", link, null));

        settle(view, View.VISIBLE);
        // The placeholder is the first letter of the name "Example".
        assertEquals("E", ((TextView) view.findViewById(R.id.tv_word)).getText().toString());

        // The page's favicon arrives: it is saved for the link and the view picks it up.
        Bitmap favicon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        // A solid colour lets the centre pixel be checked exactly, without the tolerance the
        // bundled icon needs.
        favicon.eraseColor(Color.RED);
        QuicklinkUtils.saveQuicklinkIcon(context, link, favicon);
        // Idling right after the save runs anything it posted to the main thread before settle
        // starts polling.
        shadowOf(Looper.getMainLooper()).idle();

        settle(view, View.GONE);
        Bitmap shown = shownBitmap(view);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
