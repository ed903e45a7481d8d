/*
 * Drives the page's long-press menu in Robolectric. Each test sets the WebView's hit test result,
 * has the web view fill a menu built from the framework's ContextMenuBuilder, and then either
 * checks which items are visible or performs one. The looper is paused, so every action is
 * followed by BrowserWindow.idle() before its effect is checked: a tab, the clipboard, a started
 * intent or a saved file. Each test gets a fresh BrowserWindow on PAGE, closed in tearDown.
 */
package com.miui.org.chromium.chrome.browser.contextmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The long-press menu on a page: the web view builds it for what was pressed (a link, an image, a
 * phone number) and each item does its job: a new tab in the background or in front, the link
 * copied, shared or downloaded, a number dialled.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContextMenuTest {
    private static final String PAGE = "https://pages.browser.example/article.html";
    private static final String LINK = "https://pages.browser.example/other.html";
    private BrowserWindow window;

    @Before
    public void setUp() throws Exception {
        window = new BrowserWindow(PAGE);
    }

    @After
    public void tearDown() {
        window.close();
    }

    /** A long press on the page's web view, on what the hit test reports. */
    private ContextMenu longPress(int type, String extra) throws Exception {
        WebView webView = window.webView();
        // The shadow's hit test result stands for the pressed element: its type, and as extra the
        // link, the image URL or the number.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // ContextMenuBuilder is an internal framework class, so it is made by reflection, with the
        // activity as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(window.activity);
        // createContextMenu fills the menu for the hit test result set above.
        webView.createContextMenu(menu);
        return menu;
    }

    private static boolean shows(ContextMenu menu, int id) {
        // Items may be present yet hidden, so an item counts only when it exists and is visible.
        return menu.findItem(id) != null && menu.findItem(id).isVisible();
    }

    private void choose(ContextMenu menu, int id) {
        // The failure message names the item's resource entry.
        assertTrue("item shown: " + window.activity.getResources().getResourceEntryName(id), shows(menu, id));
        menu.performIdentifierAction(id, 0);
        // With the looper paused, the item's posted work runs only here.
        BrowserWindow.idle();
    }

    @Test
    public void aLinkOffersItsItemsOnly() throws Exception {
        ContextMenu menu = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK);
        assertTrue(shows(menu, R.id.contextmenu_open_in_new_tab));
        assertTrue(shows(menu, R.id.contextmenu_open_in_new_tab_and_show));
        assertTrue(shows(menu, R.id.contextmenu_copy_link));
        assertTrue(shows(menu, R.id.contextmenu_save_link));
        assertTrue(shows(menu, R.id.contextmenu_share_link));
        // Image and dial items stay hidden for a link, just as link items stay hidden for an
        // image.
        assertFalse(shows(menu, R.id.contextmenu_open_image));
        assertFalse(shows(menu, R.id.contextmenu_dial_url));

        ContextMenu image = longPress(WebView.HitTestResult.IMAGE_TYPE, "https://pages.browser.example/tide.png");
        assertTrue(shows(image, R.id.contextmenu_open_image));
        assertFalse(shows(image, R.id.contextmenu_open_in_new_tab));
    }

    @Test
    public void openInNewTabKeepsThePageInFront() throws Exception {
        Tab page = window.tab();
        int tabs = window.activity.getTabModelSelector().getTotalTabCount();
        choose(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.contextmenu_open_in_new_tab);
        // The background tab adds one to the count while the page stays the current tab.
        assertEquals(tabs + 1, window.activity.getTabModelSelector().getTotalTabCount());
        assertSame(page, window.tab());

        choose(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.contextmenu_open_in_new_tab_and_show);
        assertEquals(tabs + 2, window.activity.getTabModelSelector().getTotalTabCount());
        // Open-and-show adds a second tab and makes it the current one, on the pressed link.
        assertNotSame(page, window.tab());
        assertEquals(LINK, window.tab().getUrl());
    }

    @Test
    public void copyLinkPutsItOnTheClipboard() throws Exception {
        choose(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.contextmenu_copy_link);
        ClipboardManager clipboard = (ClipboardManager) window.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareLinkSendsIt() throws Exception {
        choose(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.contextmenu_share_link);
        Intent chooser = window.nextStarted();
        // Share starts a chooser, and the ACTION_SEND intent rides in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPhoneNumberIsDialled() throws Exception {
        ContextMenu menu = longPress(WebView.HitTestResult.PHONE_TYPE, "+1 555 0100");
        // The dial action is performed directly, without the visibility check that choose makes.
        menu.performIdentifierAction(R.id.contextmenu_dial_url, 0);
        BrowserWindow.idle();
        Intent dial = window.nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }

    @Test
    public void savingADataLinkKeepsItsText() throws Exception {
        File dir = new File(BrowserPreferences.getInstance().getDownloadPath());
        // In the data link, %3D decodes to = while + stays a plus, so the saved file should read
        // 1+1=2.
        choose(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "data:text/plain,1+1%3D2"), R.id.contextmenu_save_link);
        File[] saved = null;
        // Waits up to 100 × 50 ms, about 5 s, for a non-empty .txt file in the download folder,
        // since the file appears after the item's action returns.
        for (int i = 0; i < 100 && (saved == null || saved.length == 0 || saved[0].length() == 0); i++) {
            Thread.sleep(50);
            saved = dir.listFiles((folder, name) -> name.endsWith(".txt"));
        }
        assertEquals("1+1=2", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }
}
