/*
 * Tests the quick-link data layer without the home page: the data holder, the CRUD helper working
 * on the content provider's table, and the server update that fetches a new grid. Unlike the view
 * test, setUp does not build anything; it relies on the application start having made the holder
 * and seeded the table, and only drains the IO work that start queued. Every test gets a fresh
 * holder, because the static instance is forgotten before the first test and after each one.
 * tearDown stops the local server, restores the grid address, and lets pending IO work finish
 * before forgetting the holder.
 */
package miui.globalbrowser.homepage.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.bookmark.AddQuickLinkMoreActivity;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;

import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.constants.HomepageContract;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The quick-link grid through its content provider and data holder: seeded from the bundled
 * default sites, edited through the CRUD helper, and refreshed from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLinksDataProviderTest {
    private Context context;
    /**
     * A new server for each test; shutdown in tearDown also runs when a test never started it.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Captures the static address when the test instance is made, so tearDown can put it back
     * after a test points it at the local server.
     */
    private final String gridLayoutUrl = ApiUrls.gridLayoutUrl;

    /**
     * The holder is a process singleton that keeps the context it was first made with, and its
     * class outlives each test's application. Forgetting it before the first test and after each
     * one lets every test's application start make its own holder on its own application.
     */
    @BeforeClass
    public static void forgetHolderBeforeTheFirstStart() throws Exception {
        forgetHolder();
    }

    private static void forgetHolder() throws Exception {
        // Reads the private static field by name; if that name changes, getDeclaredField throws
        // NoSuchFieldException and every test fails in setUp or tearDown.
        Field field = QuickLinksDataProvider.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The application has started: its settings, AppConfig and HTTP client are set up, its
        // start made the holder and loads the grid on the IO thread; let that finish.
        drain();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        ApiUrls.gridLayoutUrl = gridLayoutUrl;
        // Draining before forgetting lets queued IO work finish against this test's holder instead
        // of touching the next test's.
        drain();
        forgetHolder();
    }

    /** Lets the IO thread finish what is queued, then runs what it posted to the main thread. */
    private void drain() throws InterruptedException {
        // Three rounds, because main-thread follow-ups of IO tasks can queue more IO work.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            IoThreadHelper.postToIoThread(latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The holder the application's start made and filled; nothing here loads it again. */
    private QuickLinksDataProvider holder() {
        return QuickLinksDataProvider.getInstance(context);
    }

    /**
     * Only plain sites match, since folders have no site item; it returns null when no site has
     * that name.
     */
    private static ServerSite find(ArrayList<ServerSite> sites, String name) {
        for (ServerSite site : sites) {
            if (site.site != null && name.equals(site.site.name)) {
                return site;
            }
        }
        return null;
    }

    @Test
    public void firstStartSeedsTheDefaultSitesIntoTheProvider() throws Exception {
        QuickLinksDataProvider provider = holder();
        ArrayList<ServerSite> shown = provider.getDisplayTopGrids();
        // Eight entries, with the News folder of three sites at position 4.
        assertEquals(8, shown.size());
        assertEquals("Google", shown.get(0).site.name);
        ServerSite folder = shown.get(4);
        assertTrue(folder.isFolder());
        assertEquals("News", folder.folder.folderName);
        assertEquals(3, folder.folder.sites.size());
        // The same grid was written to the table: 7 site rows plus one row per folder child.
        ServerGrid stored = QuickLinksDataCrudHelper.queryGrid(context);
        assertEquals(8, stored.topGrids.size());
        assertEquals(10, QuickLinksDataCrudHelper.countNonRecommended(context));
        assertEquals("https://www.google.com", stored.topGrids.get(0).site.linkUrl);
    }

    @Test
    public void renameDeleteAndReorderAreKeptInTheTable() throws Exception {
        QuickLinksDataProvider provider = holder();
        ArrayList<ServerSite> sites = QuickLinksDataCrudHelper.queryGrid(context).topGrids;
        ServerSite youtube = find(sites, "YouTube");
        // updateSite returns the number of rows changed, one for YouTube.
        assertEquals(1, QuickLinksDataCrudHelper.updateSite(context, youtube.site_id, "https://m.youtube.com/feed", "Videos"));
        ServerSite google = find(sites, "Google");
        google.site.isDeleted = true;
        ServerSite amazon = find(sites, "Amazon");
        // Position 0 sends Amazon to the front and position 9 sends YouTube to the end;
        // updateSites writes every row in the list, including Google's deleted flag.
        amazon.location_position = 0;
        youtube.location_position = 9;
        QuickLinksDataCrudHelper.updateSites(context, sites);
        // The holder picks up table edits only on reload, which finishes on the IO thread.
        provider.reloadDatabase();
        drain();

        ArrayList<ServerSite> shown = provider.getDisplayTopGrids();
        // Eight entries minus the deleted Google leave seven.
        assertEquals(7, shown.size());
        assertEquals("Amazon", shown.get(0).site.name);
        ServerSite renamed = shown.get(shown.size() - 1);
        assertEquals("Videos", renamed.site.name);
        assertEquals("https://m.youtube.com/feed", renamed.site.linkUrl);
        assertEquals(null, find(shown, "Google"));
    }

    @Test
    public void folderGathersTwoSitesAndGivesOneBack() throws Exception {
        ArrayList<ServerSite> sites = QuickLinksDataCrudHelper.queryGrid(context).topGrids;
        ServerSite a = find(sites, "Twitter");
        ServerSite b = find(sites, "Instagram");
        // The table is emptied so that saveGrid writes the edited list from scratch.
        QuickLinksDataCrudHelper.clearAll(context);
        // Taking both sites off the top level before they go into the folder keeps each from being
        // stored twice.
        sites.remove(a);
        sites.remove(b);
        ServerSite folder = new ServerSite();
        folder.grid_type = ServerSite.GridType.FOLDER;
        folder.folder = new ServerSite.Folder();
        folder.folder.folderId = "900";
        folder.folder.folderName = "Social";
        folder.folder.sites = new ArrayList<>();
        folder.folder.sites.add(a.site);
        folder.folder.sites.add(b.site);
        sites.add(folder);
        ServerGrid grid = new ServerGrid();
        grid.topGrids = sites;
        QuickLinksDataCrudHelper.saveGrid(context, grid);

        ArrayList<ServerSite> stored = QuickLinksDataCrudHelper.queryGrid(context).topGrids;
        // The folder was added last, so it is read back last.
        ServerSite social = stored.get(stored.size() - 1);
        assertTrue(social.isFolder());
        assertEquals("Social", social.folder.folderName);
        assertEquals(2, social.folder.sites.size());
        assertEquals("Twitter", social.folder.sites.get(0).name);

        // Taking Instagram out: its row is marked deleted, the folder keeps one site.
        social.folder.sites.get(1).isDeleted = true;
        // Writing the list with Instagram flagged deleted marks its row instead of removing it.
        QuickLinksDataCrudHelper.updateSites(context, stored);
        ServerSite after = QuickLinksDataCrudHelper.queryGrid(context).topGrids.get(stored.size() - 1);
        // The folder now holds one site, and that site's id is Twitter's.
        assertTrue(after.onlyOneItem());
        assertEquals("Twitter", after.getFirstItemId().equals(a.site.siteId) ? "Twitter" : "other");
    }

    @Test
    public void newerServerVersionReplacesTheGridAndKeepsUserChanges() throws Exception {
        QuickLinksDataProvider provider = holder();
        // The user deleted a server site and added one of their own.
        ArrayList<ServerSite> sites = QuickLinksDataCrudHelper.queryGrid(context).topGrids;
        ServerSite wiki = find(sites, "Wikipedia");
        wiki.site.isDeleted = true;
        // The user's deletion of Wikipedia is written before the server answers, so the update
        // must honour it.
        QuickLinksDataCrudHelper.updateSites(context, sites);
        ServerSite own = new ServerSite();
        own.grid_type = ServerSite.GridType.SITE;
        own.from_type = 1;
        own.site = new ServerSite.SiteItem();
        own.site.siteId = "user-1";
        own.site.name = "My blog";
        own.site.linkUrl = "https://blog.example";
        own.site.allowDelete = true;
        // The user's own site goes in at position 20, after every seeded site.
        QuickLinksDataCrudHelper.addSite(context, own, 20);

        // The new grid holds Wikipedia, which the user deleted, and Weather. The expected result
        // is Weather followed by My blog: the seeded sites are replaced, the user's deletion still
        // hides Wikipedia, and the user's own site stays after the server's sites.
        String json = "{\"topSwitch\":false,\"topGrids\":["
                + "{\"gridType\":1,\"site\":{\"id\":104,\"name\":\"Wikipedia\",\"link\":\"https://www.wikipedia.org\",\"linkType\":1,\"delete\":true}},"
                + "{\"gridType\":1,\"site\":{\"id\":500,\"name\":\"Weather\",\"link\":\"https://weather.example\",\"linkType\":1,\"delete\":true}}]}";
        // The server answers the next request with this body, passed through CryptoUtil.encrypt.
        server.enqueue(new MockResponse().setBody(CryptoUtil.encrypt("YOUR_ENCRYPT_KEY", json)));
        server.start();
        // The user has approved the privacy terms; until then the app sends no request.
        PrivacyManager.getInstance().agree();
        // Points the grid request at the local server; tearDown restores the address.
        ApiUrls.gridLayoutUrl = server.url("/browser/hp/v1/grid/layout").toString();

        // true means a grid was fetched and stored; the drain lets the holder reload from the
        // table before it is read.
        boolean updated = QuickLinkDataProvider.getInstance().update(context, true);
        assertTrue(updated);
        drain();

        ArrayList<ServerSite> shown = provider.getDisplayTopGrids();
        assertEquals(2, shown.size());
        assertEquals("Weather", shown.get(0).site.name);
        assertEquals("My blog", shown.get(1).site.name);
        // The update made exactly one request.
        assertEquals(1, server.getRequestCount());

        // The same version again changes nothing: the grid is only refetched for a new hash.
        String before = QuickLinkDataProvider.getInstance().getLastVersionHash(context);
        // Resetting the update with the version already stored leaves the stored hash unchanged.
        QuickLinkDataProvider.getInstance().onUpdateReset();
        drain();
        assertEquals(before, QuickLinkDataProvider.getInstance().getLastVersionHash(context));
    }

    @Test
    public void providerMarksUserEditsAndBumpsTheVersion() {
        Uri uri = HomepageContract.homepageQuickUri;
        // The application's start seeded the default sites.
        assertEquals(8, QuickLinksDataCrudHelper.queryGrid(context).topGrids.size());
        ContentValues values = new ContentValues();
        values.put("site_id", "x");
        values.put("name", "X");
        // The returned row URI addresses that row for the update and delete below.
        Uri row = context.getContentResolver().insert(uri, values);
        assertNotNull(row);
        ContentValues rename = new ContentValues();
        rename.put("name", "Y");
        assertEquals(1, context.getContentResolver().update(row, rename, null, null));
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"name", "modified", "version"}, "site_id=?", new String[]{"x"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Y", c.getString(0));
            // Neither modified nor version was in the ContentValues; after the insert and one
            // rename, the provider has set modified to 1 and version to 2.
            assertEquals(1, c.getInt(1));
            assertEquals(2, c.getInt(2));
        }
        // Deleting by row URI removes exactly one row.
        assertEquals(1, context.getContentResolver().delete(row, null, null));
        // Only that row is gone; the seeded sites stay.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"name"}, "site_id=?", new String[]{"x"}, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(8, QuickLinksDataCrudHelper.queryGrid(context).topGrids.size());
    }

    @Test
    public void aLinkAddedOnTheAddPageOfAnEmptyGridIsShown() throws Exception {
        // The grid holds no sites of the user's; the home page's add button opens the add page.
        QuickLinksDataCrudHelper.clearAll(context);
        // Reload and drain, so the holder also sees the empty table before the add page opens.
        holder().reloadDatabase();
        drain();
        assertEquals(0, QuickLinksDataCrudHelper.countNonRecommended(context));
        // The extras select the add page's quick-link mode showing only the bookmark part.
        Intent add = new Intent(context, AddQuickLinkMoreActivity.class)
                .putExtra("quicklink_added", true).putExtra("only_show_bookmark_part", true);
        // setup() runs create, start and resume; the idle runs the posts that finish building the
        // page.
        AddQuickLinkMoreActivity page = Robolectric.buildActivity(AddQuickLinkMoreActivity.class, add).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) page.findViewById(R.id.title_edit)).setText("Tide tables");
        ((EditText) page.findViewById(R.id.url_edit)).setText("https://tides.example/");
        // The new site is stored off the main thread, so the loop polls: up to 100 rounds of a 20
        // ms sleep plus a drain, stopping once the holder shows the site.
        page.findViewById(R.id.confirm_button).performClick();
        for (int i = 0; i < 100 && find(holder().getDisplayTopGrids(), "Tide tables") == null; i++) {
            Thread.sleep(20);
            drain();
        }

        ServerSite added = find(holder().getDisplayTopGrids(), "Tide tables");
        assertNotNull(added);
        assertEquals("https://tides.example/", added.site.linkUrl);
        // The new link is the only site of the user's in the table.
        assertEquals(1, QuickLinksDataCrudHelper.countNonRecommended(context));
    }
}
