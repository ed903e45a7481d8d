/*
 * LauncherHelper is built with recording Callbacks and the app's package name. Each test feeds it
 * a hand-made Intent and reads back what resolveIntent routed: onOpenLink records the address,
 * launch target, application id and tab id, while onSearch records the query. A true result means
 * the intent was routed to a callback. The static helpers getLaunchUrl, resolvePackageSource and
 * isKnownPackage are checked on the same intents.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start's intents: an http(s) address from a VIEW intent (or from the app itself, through its
 * launcher's alias) is opened in a tab, a web search searches, and the launcher's own start carries
 * nothing to open.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHelperTest {
    /**
     * The package the helper treats as its own; resolvePackageSource compares an intent's
     * application id against it.
     */
    private static final String PACKAGE = "com.mi.globalbrowser.mini";

    /**
     * One entry per onOpenLink call: index 0 is the address, 1 the launch target, 2 the
     * application id, 3 the target tab id.
     */
    private final List<Object[]> opened = new ArrayList<>();
    private final List<String> searched = new ArrayList<>();
    private LauncherHelper helper;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).get();
        // Records only what the asserts read; referer, headers, the retargeted flag and the intent
        // itself are dropped.
        helper = new LauncherHelper(new LauncherHelper.Callbacks() {
            @Override
            public void onOpenLink(String url, String referer, String headers,
                    LauncherHelper.LaunchTarget launchTarget, String applicationId,
                    int targetTabId, boolean retargeted, Intent intent) {
                opened.add(new Object[]{url, launchTarget, applicationId, targetTabId});
            }

            @Override
            public void onSearch(String query, String applicationId) {
                searched.add(query);
            }
        }, PACKAGE);
    }

    @Test
    public void viewIntentOpensItsAddressInANewTab() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/a?b=1"));
        // A VIEW intent carrying an address does not count as internal, unlike the launcher's own
        // MAIN intent below.
        assertFalse(helper.isInternalIntent(activity, intent));
        assertTrue(helper.resolveIntent(activity, intent));

        assertEquals(1, opened.size());
        assertEquals("https://news.example/a?b=1", opened.get(0)[0]);
        assertEquals(LauncherHelper.LaunchTarget.OPEN_NEW_TAB, opened.get(0)[1]);
        // A tab id of -1 is what the helper passes when the intent names no tab.
        assertEquals(-1, opened.get(0)[3]);
    }

    @Test
    public void anAddressTheAppItselfSendsReachesTheLauncherAndOpensInATab() throws Exception {
        // Opening the address starts an activity whose component is an alias. Its activity info's
        // targetActivity must be ChromeLauncherActivity, and that same intent is then fed to the
        // helper.
        assertTrue(miui.globalbrowser.common_business.intent.IntentUtils.openUrlInBrowser(activity, "https://docs.example/eula.html"));
        Intent own = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(com.miui.org.chromium.chrome.browser.document.ChromeLauncherActivity.class.getName(),
                activity.getPackageManager().getActivityInfo(own.getComponent(), 0).targetActivity);
        assertTrue(helper.resolveIntent(activity, own));
        assertEquals("https://docs.example/eula.html", opened.get(0)[0]);
        assertEquals(LauncherHelper.LaunchTarget.OPEN_NEW_TAB, opened.get(0)[1]);
    }

    @Test
    public void sendersExtrasChooseWhereTheAddressGoes() {
        Intent fromApp = new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/"))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.other.app");
        Intent incognito = new Intent(Intent.ACTION_VIEW, Uri.parse("http://b.example/"))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.other.app")
                .putExtra(LauncherHelper.EXTRA_OPEN_NEW_INCOGNITO_TAB, true);
        Intent toTab = new Intent(Intent.ACTION_VIEW, Uri.parse("http://c.example/"))
                .putExtra(LauncherHelper.LaunchTarget.BRING_TAB_TO_FRONT.name(), 7);
        Intent ownNewTab = new Intent(Intent.ACTION_VIEW, Uri.parse("http://d.example/"))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.other.app")
                .putExtra(Browser.EXTRA_CREATE_NEW_TAB, true);

        // The four intents are resolved in this order, so their records sit at indexes 0 to 3
        // below.
        helper.resolveIntent(activity, fromApp);
        helper.resolveIntent(activity, incognito);
        helper.resolveIntent(activity, toTab);
        helper.resolveIntent(activity, ownNewTab);

        // An application id from another app, with no other extra, reuses that app's tab or else
        // opens a new one, and the id is passed on.
        assertEquals(LauncherHelper.LaunchTarget.REUSE_APP_ID_MATCHING_TAB_ELSE_NEW_TAB, opened.get(0)[1]);
        assertEquals("com.other.app", opened.get(0)[2]);
        // The incognito extra decides the target even though the sender's application id is also
        // set.
        assertEquals(LauncherHelper.LaunchTarget.OPEN_NEW_INCOGNITO_TAB, opened.get(1)[1]);
        // The tab id travels in an int extra keyed by the enum constant's name, so 7 reaches the
        // callback as the target tab.
        assertEquals(LauncherHelper.LaunchTarget.BRING_TAB_TO_FRONT, opened.get(2)[1]);
        assertEquals(7, opened.get(2)[3]);
        // EXTRA_CREATE_NEW_TAB forces a plain new tab even with a foreign application id.
        assertEquals(LauncherHelper.LaunchTarget.OPEN_NEW_TAB, opened.get(3)[1]);
    }

    @Test
    public void webSearchSearchesItsQuery() {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "weather");
        assertTrue(helper.resolveIntent(activity, intent));
        assertEquals(1, searched.size());
        assertEquals("weather", searched.get(0));
        // For a web search, getLaunchUrl returns the query itself rather than an address.
        assertEquals("weather", LauncherHelper.getLaunchUrl(intent));
        assertTrue(opened.isEmpty());
    }

    @Test
    public void nothingToOpenIsNotRouted() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        assertTrue(helper.isInternalIntent(activity, launcher));
        // The launcher's MAIN intent, a web search without a query and a VIEW without data all
        // resolve to false with no callback.
        assertFalse(helper.resolveIntent(activity, launcher));
        assertFalse(helper.resolveIntent(activity, new Intent(Intent.ACTION_WEB_SEARCH)));
        assertFalse(helper.resolveIntent(activity, new Intent(Intent.ACTION_VIEW)));
        assertTrue(opened.isEmpty());
        assertTrue(searched.isEmpty());
        // With nothing to open, getLaunchUrl gives an empty string, not null.
        assertEquals("", LauncherHelper.getLaunchUrl(launcher));
    }

    @Test
    public void packageSourceTellsTheBrowserFromOtherApps() {
        Intent own = new Intent().putExtra(Browser.EXTRA_APPLICATION_ID, PACKAGE);
        Intent other = new Intent().putExtra(Browser.EXTRA_APPLICATION_ID, "com.other.app");
        // Only an application id equal to PACKAGE counts as CHROME; any other id is EXTERNAL.
        assertEquals(LauncherHelper.PackageSource.CHROME, LauncherHelper.resolvePackageSource(PACKAGE, own));
        assertEquals(LauncherHelper.PackageSource.EXTERNAL, LauncherHelper.resolvePackageSource(PACKAGE, other));
        assertTrue(LauncherHelper.isKnownPackage("com.google.android.googlequicksearchbox"));
        assertFalse(LauncherHelper.isKnownPackage("com.other.app"));
        // A null package name is not known.
        assertFalse(LauncherHelper.isKnownPackage(null));
    }
}
