/*
 * Robolectric tests that put the home container in a bare Activity over a quick-links content
 * provider seeded from the bundled default sites, drive it through its views, and check both the
 * drawn grid and the provider's table. setUp resets the provider singleton, registers a proxy
 * AppConfig, and loads the grid, waiting on the IO thread with drain before the container is
 * built. tearDown restores the static video address and destroys the container. The HomeCallback
 * records opened links and add-site requests into two lists that the tests assert on. Helpers find
 * tiles by their title text and read the stored grid straight from the provider.
 */
package miui.globalbrowser.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.constants.HomepageContract;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.QuicklinksContentProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;
import miui.globalbrowser.homepage.view.EditModeBarView;
import miui.globalbrowser.homepage.view.FolderView;
import miui.globalbrowser.homepage.view.QuickLinkView;
import miui.globalbrowser.homepage.view.quicklink.QuickLinkScrollView;

/**
 * The home page as its host builds it: the quick-link grid from its provider, opening a link,
 * editing the grid, the folder, the page's scroll reports, and the home tabs switched from the
 * bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeControllerTest {
    /** The video site's address setting, as the app has it and as this test gives it. */
    private static final String BUNDLED_SITE = ApiUrls.youtubeUrl;
    /**
     * A loopback address set as the video site for every test; the video tab test expects its feed
     * URL to start with it.
     */
    private static final String SITE = "http://127.0.0.1:1";
    private Context context;
    private Activity activity;
    private HomeContainer home;
    /**
     * URLs passed to onUrlSelected, in call order; it stays empty when a tap in edit mode must
     * open nothing, and it is not added to when a link leaves the browser.
     */
    private final List<String> opened = new ArrayList<>();
    /**
     * Each site list handed to showServerSites, one entry per tap on the last tile.
     */
    private final List<ArrayList<ServerSite>> addRequests = new ArrayList<>();

    /**
     * Only onUrlSelected and showServerSites record anything; the other callbacks do nothing, and
     * onCreateWindow declines by returning false.
     */
    private final HomeCallback callback = new HomeCallback() {
        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
            return false;
        }

        @Override
        public void onCloseWindow(WebView webView) {
        }

        @Override
        public void onRequestFocus(WebView webView) {
        }

        @Override
        public void onUrlSelected(String url) {
            opened.add(url);
        }

        @Override
        public void setToolbarVisible(boolean visible) {
        }

        @Override
        public void showServerSites(Context context, ArrayList<ServerSite> sites) {
            addRequests.add(sites);
        }

        @Override
        public void openUrlWithHeaders(String url, Map<String, String> map) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Set before the container is built so the video tab reads it; the field is static, so
        // tearDown puts the bundled value back.
        ApiUrls.youtubeUrl = SITE;
        context = RuntimeEnvironment.getApplication();
        AppInfo.init(context, "test", 1, "release");
        KvPrefs.initPrefs(context);
        // What the app sets up at start: its AppConfig (privacy terms approved) and the
        // quick-link grid, loaded from the bundled default sites at first start.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? (Object) 0 : null));
        // Clears the provider's singleton so getInstance builds a fresh one over the provider
        // registered below; without this, an instance from an earlier test would keep that test's
        // grid and edits.
        Field field = QuickLinksDataProvider.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        // Registers the quick-links provider under its authority so the data provider and the
        // isDeletedInTable queries reach the same table.
        Robolectric.setupContentProvider(QuicklinksContentProvider.class, "miui.globalbrowser.homepage.provider.quicklinks");
        // The user has already been through the home page's download guide and the downloads
        // page's refresh guide (whose hint animates without end).
        KvPrefs.putBooleanValue("key_need_show", false);
        KvPrefs.dismissDownListRefreshGuide();
        // Loads the grid from the table; the load runs on the IO thread, which is why drain
        // follows before the container is created.
        QuickLinksDataProvider.getInstance(context).refresh(false);
        drain();

        // onCreate gets null because there is no saved state, and the drain after it lets the grid
        // fill from the loaded data.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        home = HomeContainerFactory.createContainer(activity, callback);
        activity.setContentView(home.getRootView());
        home.onCreate(null);
        drain();
    }

    @After
    public void tearDown() {
        // Runs whether or not setUp got far enough to build the container, so the static address
        // is always restored.
        ApiUrls.youtubeUrl = BUNDLED_SITE;
        if (home != null) {
            home.onDestroy();
        }
        ServiceManager.unregisterService(AppConfig.class);
    }

    /** Lets the IO thread finish what is queued, then runs what it posted to the main thread. */
    private static void drain() throws InterruptedException {
        // Each round posts a marker to the IO thread and waits for it, so everything queued before
        // it has run, then runs what that work posted to the main thread. Three rounds also let
        // main-thread callbacks that queue further IO work finish, up to three hops deep.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            IoThreadHelper.postToIoThread(latch::countDown);
            // Fails the test rather than hanging if the IO thread does not reach the marker within
            // ten seconds.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private BrowserQuickLinksPage page() {
        // The cast holds only while the home tab is current; tests that switch tabs do not call it
        // afterwards.
        return (BrowserQuickLinksPage) ((HomeController) home).getCurrentFragment();
    }

    private ViewGroup grid() {
        ViewGroup container = page().getView().findViewById(R.id.quicklink_linearlayout);
        // The tiles are the children of the first child of the quick-link layout, not of the
        // layout itself.
        return (ViewGroup) container.getChildAt(0);
    }

    /**
     * Returns the first tile whose title text matches, or null when there is none; tests use null
     * to show a tile has gone from the grid.
     */
    private QuickLinkView tile(String title) {
        ViewGroup grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            QuickLinkView view = (QuickLinkView) grid.getChildAt(i);
            if (title.equals(view.getTitle().getText().toString())) {
                return view;
            }
        }
        return null;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ViewGroup grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((QuickLinkView) grid.getChildAt(i)).getTitle().getText().toString());
        }
        return titles;
    }

    private EditModeBarView editBar() {
        return page().getEditModeBar();
    }

    /**
     * Reads the provider's display grid rather than the views, so it shows what a save kept; a
     * folder is listed by its folder name.
     */
    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (ServerSite site : QuickLinksDataProvider.getInstance(context).getDisplayTopGrids()) {
            titles.add(site.isFolder() ? site.folder.folderName : site.site.name);
        }
        return titles;
    }

    /**
     * The row must exist or the assertion fails, so a missing row is never mistaken for not
     * deleted; a deletion is a flag set to 1, with the row kept.
     */
    private boolean isDeletedInTable(String siteId) {
        try (Cursor c = context.getContentResolver().query(HomepageContract.homepageQuickUri,
                new String[]{"is_deleted"}, "site_id=?", new String[]{siteId}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0) == 1;
        }
    }

    @Test
    public void gridShowsTheProviderSitesAndATapOpensTheLink() {
        // Eight sites in table order, then the tile that adds sites, labelled with the common more
        // string.
        assertTrue(home.isHomeTab());
        assertEquals(java.util.Arrays.asList("Google", "YouTube", "Facebook", "Wikipedia", "News", "Amazon",
                "Twitter", "Instagram", context.getString(R.string.common_more)), titles());

        tile("Wikipedia").performClick();
        assertEquals(java.util.Collections.singletonList("https://www.wikipedia.org"), opened);

        // The last tile asks the host for the screen that adds a site.
        tile(context.getString(R.string.common_more)).performClick();
        assertEquals(1, addRequests.size());
        // The host gets eight sites, as many as the grid shows before the more tile.
        assertEquals(8, addRequests.get(0).size());
    }

    @Test
    public void siteAddedOrRenamedByTheHostShowsUpInTheGrid() throws Exception {
        // A user site (from_type 1) with link type 2, which the grid opens outside the browser
        // rather than through the callback.
        ServerSite own = new ServerSite();
        own.grid_type = ServerSite.GridType.SITE;
        own.from_type = 1;
        own.site = new ServerSite.SiteItem();
        own.site.siteId = "user-1";
        own.site.name = "My blog";
        own.site.linkUrl = "https://blog.example";
        own.site.linkType = 2;
        own.site.allowDelete = true;
        // What the add screen does: insert after the others, then reload the grid.
        QuickLinksDataCrudHelper.addSite(context, own, QuickLinksDataCrudHelper.countNonRecommended(context) + 1);
        // Site id 102 is the YouTube entry; renaming it and changing its link replaces the YouTube
        // tile with Videos once the grid reloads.
        QuickLinksDataCrudHelper.updateSite(context, "102", "https://m.youtube.com/feed", "Videos");
        // Edits made straight through the CRUD helper reach the grid only after this reload and
        // the drain that follows.
        QuickLinksDataProvider.getInstance(context).reloadDatabase();
        drain();

        assertNotNull(tile("Videos"));
        assertNull(tile("YouTube"));
        tile("Videos").performClick();
        assertEquals("https://m.youtube.com/feed", opened.get(0));

        // Link type 2 leaves the browser: the link goes to whatever handles it.
        tile("My blog").performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://blog.example"), started.getData());
        // Still one entry: the external link went out as an activity intent, not through
        // onUrlSelected.
        assertEquals(1, opened.size());
    }

    @Test
    public void longPressShowsTheEditBarAndSaveKeepsTheDeletion() throws Exception {
        // A long press on any tile enters edit mode, shows the edit bar and reveals every tile's
        // close button.
        tile("Google").performLongClick();
        assertTrue(page().isEditMode());
        assertTrue(editBar().isShowing());
        View close = tile("YouTube").findViewById(R.id.ib_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        // A tap in edit mode opens nothing.
        tile("Google").performClick();
        assertTrue(opened.isEmpty());

        // Closing a tile removes it from the grid at once, but the table is changed only when the
        // edit bar's save button (button2) is pressed.
        close.performClick();
        assertNull(tile("YouTube"));
        editBar().getEditModeBar().findViewById(android.R.id.button2).performClick();
        drain();

        assertFalse(page().isEditMode());
        assertFalse(editBar().isShowing());
        assertFalse(storedTitles().contains("YouTube"));
        assertNull(tile("YouTube"));
        // The removed site keeps its row in the table, with its deleted flag set.
        assertTrue(isDeletedInTable("102"));
    }

    @Test
    public void cancelAndBackLeaveEditModeWithoutKeepingTheDeletion() throws Exception {
        tile("Google").performLongClick();
        tile("Facebook").findViewById(R.id.ib_close).performClick();
        assertNull(tile("Facebook"));

        // Back is taken by the home page while it edits.
        assertTrue(home.canGoBack());
        assertFalse(page().isEditMode());
        assertFalse(editBar().isShowing());
        drain();
        assertNotNull(tile("Facebook"));
        assertFalse(isDeletedInTable("103"));
        assertFalse(home.canGoBack());

        tile("Google").performLongClick();
        tile("Facebook").findViewById(R.id.ib_close).performClick();
        // button1 is the edit bar's cancel: the grid returns to the stored state and the table
        // keeps the site.
        editBar().getEditModeBar().findViewById(android.R.id.button1).performClick();
        drain();
        assertNotNull(tile("Facebook"));
        assertFalse(isDeletedInTable("103"));
    }

    @Test
    public void draggingATileToTheFirstSlotReordersTheGrid() throws Exception {
        ViewGroup grid = grid();
        // The page lays out like a phone screen.
        View root = home.getRootView();
        // A measure and layout at phone size give the tiles real positions, which the drag needs
        // to find a drop slot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        QuickLinkView amazon = tile("Amazon");
        amazon.performLongClick();
        View first = grid.getChildAt(0);
        int[] at = new int[2];
        grid.getLocationOnScreen(at);
        int titleBar = page().titleBarHeight;
        View scroll = page().getView();
        float x = first.getLeft() + first.getWidth() / 2f;
        // Converts the first tile's centre from grid coordinates to those the drag handler
        // compares, adding the title bar, the grid's top and the scroll view's top and subtracting
        // its scroll. For example, a tile at top 0 and 200 high, a 150 title bar, a grid top of
        // 40, and no scroll give y = 100 + 150 + 40 = 290.
        float y = first.getTop() + first.getHeight() / 2f + titleBar + grid.getTop() + scroll.getTop() - scroll.getScrollY();
        long now = SystemClock.uptimeMillis();
        // No ACTION_DOWN is sent: the long press already started the drag, so a move to the first
        // slot and a lift drop Amazon there and push Google to second.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Amazon", titles().get(0));
        assertEquals("Google", titles().get(1));

        editBar().getEditModeBar().findViewById(android.R.id.button2).performClick();
        drain();
        // After save the new order is in the provider, and the grid redrawn from it keeps Amazon
        // first.
        assertEquals("Amazon", storedTitles().get(0));
        assertEquals("Google", storedTitles().get(1));
        assertEquals("Amazon", titles().get(0));
    }

    @Test
    public void folderOpensItsSitesAndOneIsTakenOut() throws Exception {
        // News is a folder tile; a tap adds a FolderView to the activity's content, which
        // findFolder looks for.
        tile("News").performClick();
        FolderView folder = findFolder();
        assertNotNull(folder);
        assertTrue(folder.isShowing());
        RecyclerView list = folder.findViewById(R.id.rv_folder);
        // A measure and layout make the RecyclerView bind its rows, which
        // findViewHolderForAdapterPosition needs to return a holder.
        layout(folder);
        assertEquals(3, list.getAdapter().getItemCount());
        // The panel lies over the dimmed screen, as wide as it.
        assertEquals(folder.getWidth(), folder.findViewById(R.id.folder_parent).getWidth());

        // A tap on a site in the folder opens it and closes the folder.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("https://edition.cnn.com", opened.get(0));
        assertFalse(folder.isShowing());
        // Lets the folder's closing animation run out before it is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Long-press inside the folder starts editing; CNN is taken out and the edit saved.
        tile("News").performClick();
        layout(folder);
        // Long-pressing a row inside the folder puts the whole page in edit mode, so the edit
        // bar's save applies to the folder too.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertTrue(page().isEditMode());
        layout(folder);
        // Row 1 is CNN, the site opened above; its delete icon drops the folder to two rows.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        // Back closes the folder first.
        assertTrue(home.canGoBack());
        assertFalse(folder.isShowing());
        editBar().getEditModeBar().findViewById(android.R.id.button2).performClick();
        drain();

        // Site id 202 is the one taken out; the folder keeps two sites, with Reuters second.
        assertTrue(isDeletedInTable("202"));
        for (ServerSite site : QuickLinksDataProvider.getInstance(context).getDisplayTopGrids()) {
            if (site.isFolder()) {
                assertEquals(2, site.folder.sites.size());
                assertEquals("Reuters", site.folder.sites.get(1).name);
            }
        }
    }

    @Test
    public void aFolderOpenedAgainRightAfterItClosedStaysOpen() throws Exception {
        tile("News").performClick();
        FolderView folder = findFolder();
        layout(folder);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Back closes the folder; it is tapped again as soon as its closing has faded it out.
        assertTrue(home.canGoBack());
        View panel = folder.findViewById(R.id.folder_parent);
        // Steps the clock 5 ms at a time, at most 100 steps, and stops as soon as the panel is
        // fully faded, so the reopening tap lands right at the end of the fade.
        for (int i = 0; i < 100 && panel.getAlpha() > 0f; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
        }
        tile("News").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // The folder must be showing again and still be the same view as before, not a second
        // FolderView added to the content.
        assertTrue(folder.isShowing());
        assertEquals(folder, findFolder());
    }

    /**
     * Scans only the direct children of the content view and returns the first FolderView, or null
     * if none is there.
     */
    private FolderView findFolder() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FolderView) {
                return (FolderView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Idles first so posted view changes are applied, then lays the view out at phone size.
     */
    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A fast swipe flings the page on: its scroll is reported stopped once, where the fling ends. */
    @Test
    public void flungPageReportsItsStopWhereTheFlingEnds() {
        // A standalone scroll view, not the home page; its 20000-pixel child leaves room for a
        // long fling.
        QuickLinkScrollView scroll = new QuickLinkScrollView(activity);
        View tall = new View(activity);
        tall.setMinimumHeight(20000);
        scroll.addView(tall);
        // The display draws the window in each frame's traversal, which moves a fling on (the
        // scroll bar is left out: its fade, drawn from here, would never end on the test's clock).
        scroll.setVerticalScrollBarEnabled(false);
        // Only a drawing target for the frames below; its contents are never checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        scroll.getViewTreeObserver().addOnPreDrawListener(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return true;
        });
        activity.setContentView(scroll);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> reports = new ArrayList<>();
        scroll.setScrollViewListener(new QuickLinkScrollView.ScrollViewListener() {
            @Override
            public void onScrollStarted(int scrollY) {
                reports.add("start");
            }

            @Override
            public void onScrollStopped(int scrollY) {
                reports.add("stop " + scrollY);
            }

            @Override
            public void onScrolled(int scrollY) {
            }
        });
        // The finger goes down at 400 and moves up to 340, 280, 220, 160 and 100, one step every
        // 10 ms: 300 pixels in about 50 ms, fast enough that the view flings on after the lift.
        long down = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 340; y >= 100; y -= 60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            scroll.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        // The scroll at the moment the finger lifts; the fling must carry the page past it.
        int lifted = scroll.getScrollY();
        // 200 frames of 16 ms give the fling 3.2 seconds of clock to finish.
        for (int frame = 0; frame < 200; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(scroll.getScrollY() > lifted);
        // Exactly one start and one stop, and the stop reports the final resting scroll, not the
        // position at lift.
        assertEquals(java.util.Arrays.asList("start", "stop " + scroll.getScrollY()), reports);
    }

    /** The video site's address setting decides where the video tab's feed loads from. */
    @Test
    public void videoTabLoadsItsFeedFromTheSiteSetting() {
        home.getBottomBar().findViewById(R.id.video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> loads = new ArrayList<>();
        // Collects the last URL loaded by each WebView in the video tab's view tree; the assertion
        // prints the list when it fails.
        loads(((HomeController) home).getCurrentFragment().getView(), loads);
        assertTrue(loads.toString(), loads.contains(SITE + "/?persist_app=1&app=m"));
    }

    /**
     * Depth-first walk that records a WebView's last loaded URL and descends into every ViewGroup.
     */
    private static void loads(View v, List<String> out) {
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
            out.add(shadowOf((WebView) v).getLastLoadedUrl());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                loads(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void bottomBarSwitchesTheHomeTabs() {
        List<Integer> changes = new ArrayList<>();
        // The listener receives the new tab position on each switch.
        home.addTabListener(changes::add);
        HomeBottomBar bar = home.getBottomBar();

        bar.findViewById(R.id.video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isHomeTab());
        // The video tab is position 0, the download tab 3, and the home tab 2.
        assertEquals(0, ((HomeController) home).getCurrentPosition());
        assertTrue(bar.findViewById(R.id.video).isSelected());
        assertFalse(bar.findViewById(R.id.home).isSelected());

        bar.findViewById(R.id.download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((HomeController) home).getCurrentPosition());

        bar.findViewById(R.id.home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isHomeTab());
        assertTrue(bar.findViewById(R.id.home).isSelected());
        // One report per switch, in order: video, download, home.
        assertEquals(java.util.Arrays.asList(0, 3, 2), changes);
    }
}
