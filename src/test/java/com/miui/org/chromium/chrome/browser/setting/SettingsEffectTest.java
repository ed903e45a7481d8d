package com.miui.org.chromium.chrome.browser.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.datacache.SearchEngineDataUpdater;
import com.miui.org.chromium.chrome.browser.search.SearchEngineChecker;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;
import com.miui.org.chromium.chrome.browser.setting.preferences.ClearDataPreferencesFragment;
import com.miui.org.chromium.chrome.browser.setting.preferences.MainPreferenceFragment;
import com.miui.org.chromium.chrome.browser.setting.preferences.PrivacySecurityPreferencesFragment;
import com.miui.org.chromium.chrome.browser.setting.preferences.SiteSubCookiePreferencesFragment;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * Settings take effect: the text size reaches the pages' web views, the cookie choices made
 * on the privacy screen's cookie page reach the cookie manager, and Clear data clears the history.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsEffectTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        KvPrefs.initPrefs(app);
        // BrowserPreferences is made once per JVM; bind it to this test's Application (a phone has one).
        BrowserPreferences prefs = BrowserPreferences.getInstance();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);
        for (String name : new String[]{"prefs", "appContext"}) {
            Field field = BrowserPreferences.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(prefs, name.equals("prefs") ? shared : app);
        }
        shared.registerOnSharedPreferenceChangeListener(prefs);
    }

    private PreferenceFragmentCompat open(Class<?> fragment, String title) {
        Intent intent = new Intent(app, BrowserSettingsActivity.class);
        intent.putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        intent.putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE, title);
        BrowserSettingsActivity activity = Robolectric.buildActivity(BrowserSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What a list preference's dialog does with the row picked. */
    private static void pick(ListPreference list, String value) {
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textSizeReachesThePages() {
        WebView page = new WebView(app);
        BrowserPreferences.getInstance().addWebView(page);
        PreferenceFragmentCompat main = open(MainPreferenceFragment.class, "Settings");

        ListPreference zoom = main.findPreference("pref_text_zoom_size");
        pick(zoom, "130");
        assertEquals(zoom.getEntry(), zoom.getSummary());
        assertEquals(130, BrowserPreferences.getInstance().getTextZoom());
        assertEquals(130, page.getSettings().getTextZoom());
    }

    @Test
    public void cookieChoicesReachTheCookieManager() {
        WebView page = new WebView(app);
        BrowserPreferences.getInstance().addWebView(page);
        PreferenceFragmentCompat privacy = open(PrivacySecurityPreferencesFragment.class, "Privacy");
        Preference cookies = privacy.findPreference("pref_site_setting_cookies");
        cookies.performClick();
        Intent sub = shadowOf(privacy.getActivity()).getNextStartedActivity();
        assertEquals(BrowserSettingsActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals(SiteSubCookiePreferencesFragment.class.getName(),
                sub.getStringExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT));

        BrowserSettingsActivity screen = Robolectric.buildActivity(BrowserSettingsActivity.class, sub).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // By default third-party cookies are blocked in incognito only.
        assertTrue(screen.findViewById(R.id.session_cookies).findViewById(R.id.iv_msr_selected_icon).isSelected());

        screen.findViewById(R.id.block_third_party_cookies).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(page));

        screen.findViewById(R.id.block_all_cookies).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertFalse(screen.findViewById(R.id.block_third_party_cookies)
                .findViewById(R.id.iv_third_party_selected_icon).isSelected());
    }

    @Test
    public void theEngineChosenFromTheListOfTheEngineDataIsTheSearchEngine() throws Exception {
        // A new Application per test: the engine data is read through this one.
        for (Class<?> type : new Class<?>[]{SearchEngineDataProvider.class, SearchEngineChecker.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        assertTrue(SearchEngineDataUpdater.getInstance().applyRemoteUpdate(app, "{\"data\":{"
                + "\"bing\":{\"label\":\"bing\",\"title\":\"Bing\",\"encoding\":\"UTF-8\","
                + "\"search_uri\":\"https://www.bing.com/search?q={searchTerms}\",\"suggest_uri\":\"\"},"
                + "\"duck\":{\"label\":\"duck\",\"title\":\"Duck\",\"encoding\":\"UTF-8\","
                + "\"search_uri\":\"https://duck.example/?q={searchTerms}\",\"suggest_uri\":\"\"}},"
                + "\"search_engines\":[\"bing\",\"duck\"]}"));
        BrowserPreferences.getInstance().setSearchEngine("bing");
        PreferenceFragmentCompat main = open(MainPreferenceFragment.class, "Settings");

        ListPreference engines = main.findPreference("search_engine");
        assertArrayEquals(new CharSequence[]{"Bing", "Duck"}, engines.getEntries());
        pick(engines, "duck");
        assertEquals("Duck", engines.getSummary());
        assertEquals("duck", BrowserPreferences.getInstance().getSearchEngineName());
        assertEquals("https://duck.example/?q=cats",
                BrowserPreferences.getInstance().getSearchEngineInstance().getSearchUrl("cats"));
    }

    @Test
    public void clearDataClearsTheHistory() {
        ContentValues visit = new ContentValues();
        visit.put("url", "https://a.example/");
        visit.put("visits", 1);
        visit.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(BrowserContract.HistoryContract.uri, visit);
        PreferenceFragmentCompat main = open(MainPreferenceFragment.class, "Settings");
        main.findPreference("pref_header_key_clear_data").performClick();
        Intent sub = shadowOf(main.getActivity()).getNextStartedActivity();
        assertEquals(ClearDataPreferencesFragment.class.getName(),
                sub.getStringExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT));

        BrowserSettingsActivity screen = Robolectric.buildActivity(BrowserSettingsActivity.class, sub).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat clear = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        clear.findPreference("clear_history").performClick();
        try (Cursor history = app.getContentResolver().query(BrowserContract.HistoryContract.uri, null,
                "visits > 0", null, null)) {
            assertEquals(0, history.getCount());
        }
    }
}
