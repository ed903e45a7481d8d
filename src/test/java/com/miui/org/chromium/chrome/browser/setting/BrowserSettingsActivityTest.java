/*
 * Opens the settings activity on the version screen through the intent extras and checks what the
 * rows show and do. open builds the intent with either a string title or a string resource id, and
 * idles the main looper so the fragment is attached before any lookup. row reuses
 * SettingsEffectTest's layout helper to get a bound row by position. setUp initialises AppInfo and
 * KvPrefs against the test Application before any screen is built.
 */
package com.miui.org.chromium.chrome.browser.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.setting.preferences.VersionPreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * The settings screen shows the preference screen the intent names under the intent's title; on
 * the version screen the UUID row copies the identity, and five quick taps on the icon open the
 * developer screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
    }

    /**
     * The title is sent as an int resource id or as a String, which lets the tests check that both
     * forms end up as the activity title.
     */
    private BrowserSettingsActivity open(Object title) {
        Intent intent = new Intent(app, BrowserSettingsActivity.class);
        intent.putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT, VersionPreferenceFragment.class.getName());
        if (title instanceof Integer) {
            intent.putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE, (Integer) title);
        } else {
            intent.putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE, (String) title);
        }
        ActivityController<BrowserSettingsActivity> controller =
                Robolectric.buildActivity(BrowserSettingsActivity.class, intent).setup();
        // Runs the work setup() posted, including fragment transactions, so findFragmentById finds
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private View row(BrowserSettingsActivity activity, int position) {
        return SettingsEffectTest.row((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content), position);
    }

    @Test
    public void showsTheNamedScreenUnderItsTitleAndCopiesTheUuid() {
        BrowserSettingsActivity activity = open("About");
        assertEquals("About", activity.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof VersionPreferenceFragment);

        TextView version = row(activity, 0).findViewById(R.id.version_info_tv);
        // The first row's version text is expected to start with "V".
        assertTrue(version.getText().toString().startsWith("V"));
        TextView check = row(activity, 1).findViewById(R.id.button_preference);
        assertEquals(app.getString(R.string.check_new_version), check.getText().toString());

        // Row 2 is the UUID row; tapping it puts the anonymous identity on the system clipboard.
        row(activity, 2).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AnonymousIdentity.INSTANCE.get(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An integer title is resolved through the resources, so it must match the version_info
        // string.
        assertEquals(app.getString(R.string.version_info), open(R.string.version_info).getTitle().toString());
    }

    @Test
    public void fiveQuickTapsOnTheIconOpenTheDeveloperScreen() throws Exception {
        BrowserSettingsActivity activity = open("About");
        View icon = row(activity, 0).findViewById(R.id.icon);
        // Four taps only, one short of the five needed.
        for (int i = 0; i < 4; i++) {
            icon.performClick();
        }
        // A pause (the preference reads the wall clock) breaks the streak.
        try {
            // A real 600 ms pause, since the preference times taps by the wall clock and not by
            // the looper's clock.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < 4; i++) {
            icon.performClick();
        }
        // The second run has four taps and nothing has started: the first four did not carry over
        // past the pause.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The fifth tap in the same quick run starts the developer screen.
        icon.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BrowserSettingsActivity.class.getName(), started.getComponent().getClassName());
        // The developer screen opens through the same settings activity, with the version_info
        // string as its title extra.
        assertEquals(app.getString(R.string.version_info), started.getCharSequenceExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE).toString());
    }
}
