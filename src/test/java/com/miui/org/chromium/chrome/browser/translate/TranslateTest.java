/*
 * Checks page translation in a BrowserWindow harness opened on a fixed page. setUp clears the
 * saved language key from the shared preferences singleton, and tearDown closes the window. One
 * test goes through the menu, the language chooser dialog and its list popup; the other saves a
 * language and presses the translate prompt's yes button. Both read back the URL the tab's web
 * view was last told to load and check its prefix: the service address with the page
 * percent-encoded as u, then langpair=auto| followed by the target code and an ampersand.
 */
package com.miui.org.chromium.chrome.browser.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Translating a page: the menu's Translate row opens the language chooser, a language is picked
 * from its list, and Translate loads the page through the translate service in the tab; the page
 * prompt's Translate button does the same with the saved language.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TranslateTest {
    private static final String PAGE = "https://pages.browser.example/article.html";
    /**
     * Each test appends the target code and "&" to this prefix, so the code is matched whole
     * rather than as the start of a longer value.
     */
    private static final String SERVICE = "https://translate.googleusercontent.com/translate_c?u="
            + "https%3A%2F%2Fpages.browser.example%2Farticle.html&langpair=auto|";
    private BrowserWindow window;

    @Before
    public void setUp() throws Exception {
        window = new BrowserWindow(PAGE);
        // The preferences object outlives a test: start each one with no language saved.
        BrowserPreferences.getInstance().getPreferences().edit().remove("pref_default_translate_language").commit();
    }

    @After
    public void tearDown() {
        window.close();
    }

    /** The address the tab's page was last told to load (a new load may go to a pending view). */
    private String loadedUrl() {
        WebView pending = (WebView) ((MiWebViewGroup) window.tab().getView()).getPendingWebView();
        WebView view = pending != null ? pending : window.webView();
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void menuTranslatePicksALanguageAndLoadsTheTranslatedPage() {
        window.tap(R.id.bookmark_selector);
        window.tap(R.id.menu_translate);

        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue("the language chooser is open", chooser instanceof LanguageChooserDialog && chooser.isShowing());
        TextView label = chooser.findViewById(R.id.language_name);
        // With no language saved, the chooser opens on English, so the later change to French can
        // be seen.
        assertEquals("English", label.getText().toString());

        chooser.findViewById(R.id.language_select_panel).performClick();
        BrowserWindow.idle();
        // The list shows in another dialog, taken as the newest one, and its ListView is found by
        // walking the decor view.
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The position comes from the resource array of language names rather than a fixed number,
        // so it follows that array's order.
        int french = Arrays.asList(chooser.getContext().getResources().getStringArray(R.array.language_name_list))
                .indexOf("French");
        list.performItemClick(list.getChildAt(french), french, french);
        BrowserWindow.idle();
        assertEquals("French", label.getText().toString());

        chooser.findViewById(R.id.translate_btn).performClick();
        BrowserWindow.idle();
        // Translate both closes the chooser and saves the choice; the saved value is the code
        // "fr", not the shown name.
        assertFalse(chooser.isShowing());
        assertTrue(loadedUrl(), loadedUrl().startsWith(SERVICE + "fr&"));
        assertEquals("fr", BrowserPreferences.getInstance().getTranslateLanguage());
    }

    @Test
    public void promptTranslatesWithTheSavedLanguage() {
        BrowserPreferences.getInstance().setTranslateLanguage("de");
        // The prompt is anchored to the shown bookmark selector view.
        window.tab().showTranslatePrompt(window.shown(R.id.bookmark_selector), false);
        BrowserWindow.idle();

        // The prompt is a PopupWindow rather than a dialog, so it is found through the
        // application's shadow.
        PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the translate prompt is shown", prompt);
        assertTrue(prompt.isShowing());
        prompt.getContentView().findViewById(R.id.btn_yes).performClick();
        BrowserWindow.idle();
        assertFalse(prompt.isShowing());
        assertTrue(loadedUrl(), loadedUrl().startsWith(SERVICE + "de&"));
    }

    /**
     * A depth-first search that returns the first ListView it meets, or null when the tree holds
     * none.
     */
    private static ListView findList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
