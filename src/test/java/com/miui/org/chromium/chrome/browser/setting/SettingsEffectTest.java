/*
 * Opens real settings screens in BrowserSettingsActivity and checks that each choice changes the
 * state it governs. setUp points the BrowserPreferences singleton at this test's Application and
 * default shared preferences and registers it as a change listener, so writes made by the screens
 * reach it. open builds a screen from a fragment class and title and returns the attached
 * fragment, while pick stands in for a list dialog. row measures and lays out a screen's list so
 * its rows can be found by position, and is shared with BrowserSettingsActivityTest.
 */
package com.miui.org.chromium.chrome.browser.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.datacache.SearchEngineDataUpdater;
import com.miui.org.chromium.chrome.browser.privacy.UserExperienceProgram;
import com.miui.org.chromium.chrome.browser.search.SearchEngineChecker;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;
import com.miui.org.chromium.chrome.browser.setting.preferences.ClearDataPreferencesFragment;
import com.miui.org.chromium.chrome.browser.setting.preferences.MainPreferenceFragment;
import com.miui.org.chromium.chrome.browser.setting.preferences.PrivacySecurityPreferencesFragment;
import com.miui.org.chromium.chrome.browser.setting.preferences.SiteSubCookiePreferencesFragment;
import com.miui.org.chromium.chrome.browser.setting.preferences.VersionPreferenceFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.download2.DownloadTestSupport;

/**
 * Settings take effect: the text size reaches the pages' web views, the cookie choices made
 * on the privacy screen's cookie page reach the cookie manager, Clear data clears the history, the
 * reset at the end of the main screen puts the defaults back, Incognito mode switches the browser's
 * mode, the experience program's switch shows its state, and the version screen's buttons work.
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
        // Both private fields are overwritten by reflection: prefs gets the default shared
        // preferences and appContext gets the Application.
        for (String name : new String[]{"prefs", "appContext"}) {
            Field field = BrowserPreferences.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(prefs, name.equals("prefs") ? shared : app);
        }
        // Without this registration, values the screens write would not be seen by
        // BrowserPreferences.
        shared.registerOnSharedPreferenceChangeListener(prefs);
    }

    private PreferenceFragmentCompat open(Class<?> fragment, String title) {
        Intent intent = new Intent(app, BrowserSettingsActivity.class);
        intent.putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        intent.putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE, title);
        BrowserSettingsActivity activity = Robolectric.buildActivity(BrowserSettingsActivity.class, intent).setup().get();
        // Drains posted work so the fragment is attached before it is looked up in the content
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What a list preference's dialog does with the row picked. */
    private static void pick(ListPreference list, String value) {
        // As in the dialog, the value is only stored when the change listener accepts it; a
        // refusal leaves the preference unchanged.
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
        // Follow-up work posted by the listener runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textSizeReachesThePages() {
        WebView page = new WebView(app);
        // Adding the WebView before the screen opens lets BrowserPreferences push the new zoom
        // into its settings.
        BrowserPreferences.getInstance().addWebView(page);
        PreferenceFragmentCompat main = open(MainPreferenceFragment.class, "Settings");

        ListPreference zoom = main.findPreference("pref_text_zoom_size");
        // "130" is an entry value; the summary should then show that entry's label, and 130 should
        // reach both the preference and the page.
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
        // Tapping the cookies row starts a sub-screen rather than opening a dialog; that intent is
        // then built into its own activity.
        cookies.performClick();
        Intent sub = shadowOf(privacy.getActivity()).getNextStartedActivity();
        assertEquals(BrowserSettingsActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals(SiteSubCookiePreferencesFragment.class.getName(),
                sub.getStringExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT));

        BrowserSettingsActivity screen = Robolectric.buildActivity(BrowserSettingsActivity.class, sub).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // By default third-party cookies are blocked in incognito only.
        assertTrue(screen.findViewById(R.id.session_cookies).findViewById(R.id.iv_msr_selected_icon).isSelected());

        // Blocking third-party cookies leaves cookies on in general but off for third parties in
        // the registered page.
        screen.findViewById(R.id.block_third_party_cookies).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(page));

        // Blocking all cookies turns them off entirely and clears the third-party mark, so only
        // one choice shows as selected.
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
            // Both singletons are cleared so they are rebuilt against this test's Application and
            // read the engine data applied below.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Two engines are supplied, and the search_engines array fixes the order of the list
        // entries as Bing then Duck.
        assertTrue(SearchEngineDataUpdater.getInstance().applyRemoteUpdate(app, "{\"data\":{"
                + "\"bing\":{\"label\":\"bing\",\"title\":\"Bing\",\"encoding\":\"UTF-8\","
                + "\"search_uri\":\"https://www.bing.com/search?q={searchTerms}\",\"suggest_uri\":\"\"},"
                + "\"duck\":{\"label\":\"duck\",\"title\":\"Duck\",\"encoding\":\"UTF-8\","
                + "\"search_uri\":\"https://duck.example/?q={searchTerms}\",\"suggest_uri\":\"\"}},"
                + "\"search_engines\":[\"bing\",\"duck\"]}"));
        // Starts from the first engine so that picking duck is a real change.
        BrowserPreferences.getInstance().setSearchEngine("bing");
        PreferenceFragmentCompat main = open(MainPreferenceFragment.class, "Settings");

        ListPreference engines = main.findPreference("search_engine");
        assertArrayEquals(new CharSequence[]{"Bing", "Duck"}, engines.getEntries());
        pick(engines, "duck");
        assertEquals("Duck", engines.getSummary());
        assertEquals("duck", BrowserPreferences.getInstance().getSearchEngineName());
        // The chosen engine's search URL has the query put in place of {searchTerms}.
        assertEquals("https://duck.example/?q=cats",
                BrowserPreferences.getInstance().getSearchEngineInstance().getSearchUrl("cats"));
    }

    @Test
    public void theResetUnderTheVersionPutsTheDefaultsBackAndRestarts() {
        // commit() writes synchronously, so the screen opens with a zoom of 130 already stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_text_zoom_size", "130").commit();
        PreferenceFragmentCompat main = open(MainPreferenceFragment.class, "Settings");
        RecyclerView list = main.getListView();
        // An exact 1080 by 1920 measure followed by layout makes the list bind rows; scrolling
        // first ensures the last rows are among them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        list.layout(0, 0, 1080, 1920);
        // The next-to-last row holds the version summary and the last row holds the reset button.
        TextView version = list.getLayoutManager().findViewByPosition(last - 1).findViewById(android.R.id.summary);
        assertEquals("V1.0", version.getText().toString());

        list.getLayoutManager().findViewByPosition(last).findViewById(R.id.button_preference).performClick();
        assertEquals(100, BrowserPreferences.getInstance().getTextZoom());
        // Besides restoring the zoom to 100, the reset starts an intent whose action is
        // "--restart--".
        assertEquals("--restart--", shadowOf(main.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void clearDataClearsTheHistory() {
        ContentValues visit = new ContentValues();
        visit.put("url", "https://a.example/");
        // visits of 1 makes the row match the visits > 0 query used after the clear.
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
            // After Clear history, no row with visits remains.
            assertEquals(0, history.getCount());
        }
    }

    /** The screen's list laid out, and the row at position. */
    static View row(PreferenceFragmentCompat screen, int position) {
        // Shared with BrowserSettingsActivityTest. findViewByPosition returns null for rows that
        // fall outside the 1920 high layout.
        RecyclerView list = screen.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void incognitoModeTurnsIncognitoOnAndOffAndTellsTheBrowser() {
        List<String> told = new ArrayList<>();
        // The receiver collects every broadcast sent with the incognito-update action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_INCOGNITO_MODE_PREFERENCES_UPDATE"));
        Preference incognito = open(MainPreferenceFragment.class, "Settings").findPreference("enable_incognito_mode");

        incognito.performClick();
        assertTrue(BrowserPreferences.getInstance().isIncognitoModeEnabled());
        // Two taps switch incognito on and then off.
        incognito.performClick();
        assertFalse(BrowserPreferences.getInstance().isIncognitoModeEnabled());
        // LocalBroadcastManager hands broadcasts over on the main looper, so both arrive only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told.size());
    }

    @Test
    public void theExperienceProgramSwitchShowsTheProgramsState() {
        // "Not now" at the first start.
        UserExperienceProgram.getInstance().setEnabled(false);
        PreferenceFragmentCompat privacy = open(PrivacySecurityPreferencesFragment.class, "Privacy");
        assertFalse(((CheckBoxPreference) privacy.findPreference("pref_improve_performance")).isChecked());
    }

    @Test
    public void copyUuidCopiesTheIdFetchedAtTheStart() throws Exception {
        // ChromeApplication has started: the id is stored, and read back on the main thread.
        SharedPreferences ids = app.getSharedPreferences("browser_anonymous_id", Context.MODE_PRIVATE);
        // Polls with a timeout of 5000 until the stored id is non-empty and equals what
        // AnonymousIdentity reports.
        assertTrue(DownloadTestSupport.waitFor(() -> !ids.getString("anonymous_id", "").isEmpty()
                && ids.getString("anonymous_id", "").equals(AnonymousIdentity.INSTANCE.get()), 5000));

        // Row 2 of the version screen is the copy-UUID row.
        row(open(VersionPreferenceFragment.class, "Version"), 2).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ids.getString("anonymous_id", ""), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void checkForUpdatesWithoutANetworkSaysSo() {
        // With no active network, the update check should show the no-network toast instead of
        // checking.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(open(VersionPreferenceFragment.class, "Version"), 1).findViewById(R.id.button_preference).performClick();
        assertEquals(app.getString(R.string.version_check_no_network), ShadowToast.getTextOfLatestToast());
    }
}
