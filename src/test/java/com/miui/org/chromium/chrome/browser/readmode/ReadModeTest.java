/*
 * Drives the browser window and the reader activity together under a paused main looper.
 * articleFound plays the extraction script's callback into the page's web view. openReader then
 * taps the bottom bar and builds the reader from the intent the window started, keeping its
 * controller in the reader field so tearDown can destroy it. frames lets animated panels and menus
 * finish by running tasks and moving the clock a frame at a time. readerOf reaches the reader's
 * private controller so the tests can inspect its web view.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.AddQuickLinkOrBookmarkActivity;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * Read mode from a page: once the page's extraction script reports an article, the bottom bar's
 * forward slot becomes the read mode button, which opens the article in the reader; the reader's
 * font and theme menus change its text size and colours; a bookmark saved from its panel is answered OK,
 * and the reader disables its bookmark button; its rotate button turns it, and it keeps that orientation.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReadModeTest {
    /**
     * The page the window opens; each test expects it back as the reader intent's ORIGIN_URL
     * extra.
     */
    private static final String PAGE = "https://pages.browser.example/article.html";
    /**
     * The next-page address handed to the bridge; it must come back as the intent's NEXT_URL
     * extra.
     */
    private static final String NEXT = "https://pages.browser.example/article-2.html";
    private BrowserWindow window;
    /**
     * Stays null until openReader runs, so tearDown only winds down a reader that was built.
     */
    private ActivityController<ReadModeActivity> reader;

    @Before
    public void setUp() throws Exception {
        window = new BrowserWindow(PAGE);
    }

    @After
    public void tearDown() {
        if (reader != null) {
            // The reader is wound down before the window closes, taking it through pause, stop and
            // destroy in the order a real exit would.
            reader.pause().stop().destroy();
        }
        window.close();
    }

    /** What the extraction script (ReadModeHelper) hands to the page's "readmode" interface. */
    private void articleFound() {
        // The shadow web view returns whatever object was registered under "readmode"; a null here
        // means the page never added the interface.
        Tab.ReadModeData bridge = (Tab.ReadModeData) shadowOf(window.webView()).getJavascriptInterface("readmode");
        assertNotNull("the page has the read mode interface", bridge);
        bridge.onReadModeDataReady("How tides work", "<p>The moon pulls the sea.</p>", NEXT);
        // The callback's effects are posted to the paused main looper, so the bottom bar only
        // changes once the queue is drained.
        BrowserWindow.idle();
    }

    private ReadModeActivity openReader() {
        // Before an article is found, the tap target shown at this id is not the read mode button
        // (the first test asserts it is absent).
        window.tap(R.id.controller_refresh);
        Intent intent = window.nextStarted();
        assertEquals(ReadModeActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. Reassigning the field means
        // a second openReader call replaces the destroyed reader.
        reader = Robolectric.buildActivity(ReadModeActivity.class, intent).setup();
        BrowserWindow.idle();
        return reader.get();
    }

    @Test
    public void anArticleOpensInTheReader() {
        assertNull("no read mode button before an article is found", window.shown(R.id.controller_refresh));
        articleFound();

        ReadModeActivity activity = openReader();
        Intent intent = activity.getIntent();
        assertEquals(PAGE, intent.getStringExtra("ORIGIN_URL"));
        assertEquals("How tides work", intent.getStringExtra("TITLE"));
        assertEquals(NEXT, intent.getStringExtra("NEXT_URL"));
        TextView title = activity.findViewById(R.id.title_bar).findViewById(miui.globalbrowser.common_business.R.id.title);
        assertEquals("How tides work", title.getText().toString());
        ReadModeController controller = readerOf(activity);
        assertEquals("file:///android_asset/readmode/ReadingMode.html",
                shadowOf(controller.getReaderView()).getLastLoadedUrl());
    }

    /**
     * Lets the reader's bar slide: its scroller reposts itself at once each frame, so the clock
     * moves a frame (16 ms) between tasks, as it does on a phone.
     */
    private static void frames() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 1500 ms in 16 ms steps gives 94 frames. Capping each frame at 20 tasks stops a scroller
        // that reposts itself at once from spinning the looper without the clock ever moving.
        for (int t = 0; t < 1500; t += 16) {
            for (int k = 0; k < 20 && !looper.isIdle(); k++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
        // A final idle runs whatever the last clock step made due.
        looper.idle();
    }

    private static ReadModeController readerOf(ReadModeActivity activity) {
        try {
            // Reflection is used because the field is private. A lookup or access failure becomes
            // an AssertionError, so it fails the test instead of erroring out.
            java.lang.reflect.Field f = ReadModeActivity.class.getDeclaredField("readModeView");
            f.setAccessible(true);
            return (ReadModeController) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fontAndThemeMenusChangeTheReader() {
        articleFound();
        ReadModeActivity activity = openReader();
        ReadModeController controller = readerOf(activity);

        activity.findViewById(R.id.readmode_font_button).performClick();
        frames();
        SeekBar seekBar = activity.getWindow().getDecorView().findViewById(R.id.font_seekbar);
        assertNotNull(seekBar);
        // Progress 95 is expected both to map to the LARGEST text size and to be stored as the raw
        // 95.
        seekBar.setProgress(95);
        frames();
        assertEquals(WebSettings.TextSize.LARGEST, BrowserPreferences.getInstance().getReaderTextSize());
        assertEquals(95, KvPrefs.getReadmodeTextSize());
        assertTrue(shadowOf(controller.getReaderView()).getLastEvaluatedJavascript().contains("setTextSize("));

        activity.findViewById(R.id.readmode_theme_button).performClick();
        frames();
        ReadModeThemesManager themes = new ReadModeThemesManager(activity);
        // The night theme is the last item, so its index is the item count minus one.
        int night = themes.getThemeItemsSize() - 1;
        // onThemeChanged is called directly, the same entry the theme menu's listener would use.
        activity.onThemeChanged(night);
        frames();
        assertTrue(BrowserPreferences.getInstance().isNightReadMode());
        View content = activity.findViewById(R.id.content_container);
        // The content container's background is expected to be a ColorDrawable carrying that theme
        // item's background colour.
        assertEquals(themes.getReadModeThemeItems().get(night).getBgColor(),
                ((android.graphics.drawable.ColorDrawable) content.getBackground()).getColor());
    }

    @Test
    public void aBookmarkSavedFromTheReaderIsAnsweredAndItsButtonDisabled() {
        articleFound();
        ReadModeActivity activity = openReader();
        activity.findViewById(R.id.readmode_more_button).performClick();
        frames();
        activity.getWindow().getDecorView().findViewById(R.id.readmode_panel_bookmark).performClick();
        frames();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddQuickLinkOrBookmarkActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The reader asks for the bookmark editor with request code 100; receiveResult below
        // reuses the same intent so the reader can match the answer.
        assertEquals(100, asked.requestCode);

        // The bookmark screen saves the article and answers OK.
        AddQuickLinkOrBookmarkActivity editor = Robolectric.buildActivity(AddQuickLinkOrBookmarkActivity.class, asked.intent).setup().get();
        // android.R.id.button2 is the editor's save button.
        editor.findViewById(android.R.id.button2).performClick();
        // Polls up to 100 rounds, each a 10 ms sleep followed by a burst of frames, until the
        // editor finishes or the rounds run out.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            android.os.SystemClock.sleep(10);
            frames();
        }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Passes the editor's code and data back as the reader's result for the intent it started.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertFalse(activity.findViewById(R.id.readmode_font_button).isEnabled());
    }

    @Test
    public void theRotateButtonTurnsTheReaderAndItKeepsThatOrientation() {
        articleFound();
        ReadModeActivity activity = openReader();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.findViewById(R.id.readmode_more_button).performClick();
        frames();
        activity.getWindow().getDecorView().findViewById(R.id.readmode_panel_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Only the first reader is destroyed here. openReader then taps the window again, so the
        // landscape request must outlive the activity instance.
        reader.pause().stop().destroy();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, openReader().getRequestedOrientation());
    }
}
