/*
 * Drives a browser window opened on one page under Robolectric with a paused main looper, so each
 * action that posts work is followed by BrowserWindow.idle() before anything is asserted. Two
 * tests cover the quick input bar: its search button follows the clipboard, it shows only while
 * the address is being edited with the keyboard up, and its toggle icon flips a stored setting.
 * The third test feeds a location request through the web view's chrome client. It checks that the
 * prompt's answer reaches the callback as origin, allow flag and remember flag.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The prompts over a page: the quick input bar that comes up with the keyboard and offers the
 * copied text as a search, and the geolocation prompt a page's location request brings up.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuickInputViewTest {
    /**
     * The explicit port and the path matter: the prompt message must show the origin with its
     * port, while the callback must get this full address back unchanged.
     */
    private static final String PAGE = "https://maps.browser.example:8443/near";
    private BrowserWindow window;

    @Before
    public void setUp() throws Exception {
        // Each test builds its own window, and tearDown closes it, so no bar, prompt or setting
        // state carries from one test to the next.
        window = new BrowserWindow(PAGE);
    }

    @After
    public void tearDown() {
        window.close();
    }

    @Test
    public void copiedTextIsOfferedAsASearchOverTheKeyboard() {
        ChromeTabbedActivity activity = window.activity;
        QuickInputView bar = activity.getQuickInputView();
        assertNotNull(bar);
        // With nothing copied yet the search button starts disabled; this is the baseline the
        // clipboard step below changes.
        assertFalse(bar.findViewById(R.id.seek_btn).isEnabled());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "spring tides"));
        // The clipboard change only reaches the bar through posted work, which the paused looper
        // holds until idle runs it.
        BrowserWindow.idle();
        assertTrue("the copied text can be searched", bar.findViewById(R.id.seek_btn).isEnabled());

        // What SoftKeyboardWatcher reports when the keyboard comes up, and goes down. The bar
        // shows only while the address is being edited.
        activity.onKeyboardShown();
        // The keyboard is up but the address is not focused, so the bar stays GONE.
        assertEquals(View.GONE, bar.getVisibility());
        activity.onKeyboardHidden();
        // Clicking and then focusing the address puts it into editing, and idle lets that settle
        // before the keyboard report that follows.
        View address = window.shown(R.id.url_bar);
        address.performClick();
        address.requestFocus();
        BrowserWindow.idle();
        activity.onKeyboardShown();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Tapping search puts the copied "spring tides" into the address bar, which stays in
        // editing mode.
        bar.findViewById(R.id.seek_btn).performClick();
        BrowserWindow.idle();
        EditText urlBar = (EditText) window.shown(R.id.url_bar);
        assertNotNull("the address bar is being edited", urlBar);
        assertEquals("spring tides", urlBar.getText().toString());

        // Hiding the keyboard hides the bar again, even though the address may still be in
        // editing.
        activity.onKeyboardHidden();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void toggleIconSwitchesTheBarSetting() {
        QuickInputView bar = window.activity.getQuickInputView();
        // The value is read before the tap, so the test holds for either stored starting value;
        // only the change is asserted.
        boolean before = BrowserPreferences.getInstance().isToggleEnabled();
        bar.findViewById(R.id.toggle_icon).performClick();
        BrowserWindow.idle();
        assertNotEquals(before, BrowserPreferences.getInstance().isToggleEnabled());
    }

    @Test
    public void locationRequestAsksAndPassesTheAnswerOn() {
        final List<Object[]> answers = new ArrayList<>();
        // Each answer is recorded as {origin, allow, retain} in call order, so the first and
        // second prompts can be checked separately.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(new Object[]{origin, allow, retain});

        // The chrome client is called directly, as the web view would call it on a page's location
        // request.
        shadowOf(window.webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, callback);
        BrowserWindow.idle();
        GeolocationPermissionsPrompt prompt = window.activity.getGeolocationPrompt();
        assertTrue(prompt.isShowing());
        assertNotNull(window.shown(R.id.geolocation_allow));
        String message = ((TextView) prompt.findViewById(R.id.message)).getText().toString();
        // Only the origin with its port is required in the message; the "/near" path need not
        // appear.
        assertTrue(message, message.contains("https://maps.browser.example:8443"));

        ((CheckBox) prompt.findViewById(R.id.geolocation_remember)).setChecked(false);
        // With remember unchecked, denying yields allow=false and retain=false, and the prompt
        // closes.
        window.tap(R.id.geolocation_deny);
        assertFalse(prompt.isShowing());
        assertEquals(1, answers.size());
        assertEquals(PAGE, answers.get(0)[0]);
        assertEquals(false, answers.get(0)[1]);
        assertEquals(false, answers.get(0)[2]);

        // A second request: the remember box is left alone this time, so retain=true shows that it
        // starts checked.
        shadowOf(window.webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, callback);
        BrowserWindow.idle();
        window.tap(R.id.geolocation_allow);
        assertEquals(true, answers.get(1)[1]);
        assertEquals("remembered by default", true, answers.get(1)[2]);
    }
}
