/*
 * Sorts an incoming intent and hands it to the activity's Callbacks. resolveIntent sends search
 * actions that carry a non-empty query to onSearch. VIEW intents, and intents with no action, go
 * to onOpenLink when they carry data, with a LaunchTarget chosen from their extras. Static helpers
 * read the launch address and decide whether an intent came from this package. The last launch
 * intent sits in a static field that all instances share.
 */
package com.miui.org.chromium.chrome.browser;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import miui.globalbrowser.common_business.intent.IntentUtils;

/**
 * Reads the intents that start the browser and routes them: an address to open goes to
 * {@link Callbacks#onOpenLink} with how to place it, a web search to {@link Callbacks#onSearch}.
 */
public class LauncherHelper {
    /** Extra naming the application that sent the intent. */
    public static final String EXTRA_APPLICATION_ID = Browser.EXTRA_APPLICATION_ID;
    /** Extra asking for a new incognito tab. */
    public static final String EXTRA_OPEN_NEW_INCOGNITO_TAB =
            "com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB";

    /**
     * Search apps that hand an address or a query to the browser: back from a tab they opened
     * stays in the browser instead of returning to them.
     */
    private static final Set<String> KNOWN_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.quicksearchbox",
            "com.google.android.googlequicksearchbox"));

    /**
     * Written by recordLaunchIntent; being static, it is shared by all instances and lasts as long
     * as the process.
     */
    private static Intent sLastLaunchIntent;

    /** Where an address from an intent is opened. */
    public enum LaunchTarget {
        REUSE_URL_MATCHING_TAB_ELSE_NEW_TAB,
        REUSE_APP_ID_MATCHING_TAB_ELSE_NEW_TAB,
        CLOBBER_CURRENT_TAB,
        /**
         * resolveIntent picks this when the int extra keyed by this constant's name holds a tab id
         * other than -1.
         */
        BRING_TAB_TO_FRONT,
        OPEN_NEW_TAB,
        OPEN_NEW_INCOGNITO_TAB
    }

    /** Who sent the intent that started the launcher. */
    public enum PackageSource {
        /**
         * The first constant is used when the intent names this package as its sender or its
         * target; every other intent is EXTERNAL.
         */
        CHROME,
        EXTERNAL
    }

    /** The activity that opens what an intent asks for. */
    public interface Callbacks {
        /**
         * From resolveIntent: referer is the calling activity's referrer or null, headers is
         * always null, targetTabId is -1 unless a tab id was given, and retargeted is always
         * false.
         */
        void onOpenLink(String url, String referer, String headers, LaunchTarget launchTarget,
                String applicationId, int targetTabId, boolean retargeted, Intent intent);

        void onSearch(String query, String applicationId);
    }

    /** The launcher activity's side. */
    public interface LauncherCallbacks {
        void onSearchRequested(String query, String referrer);

        void onIntentHandled(String url, String packageName, String referrerUrl,
                LaunchTarget action, String incomingIntentUri, int activityType,
                boolean openInExistingDocumentTask, Intent intent);
    }

    private final Callbacks callbacks;
    private final String packageName;

    public LauncherHelper(Callbacks callbacks, String packageName) {
        this.callbacks = callbacks;
        this.packageName = packageName;
    }

    public static boolean isKnownPackage(String applicationId) {
        return applicationId != null && KNOWN_PACKAGES.contains(applicationId);
    }

    public static void recordLaunchIntent(Intent intent) {
        sLastLaunchIntent = intent;
    }


    /**
     * The address an intent asks to open: its data, else the query of a search, else "".
     */
    public static String getLaunchUrl(Intent intent) {
        if (intent == null) {
            return "";
        }
        String url = intent.getDataString();
        // Empty data falls back to the search query extra; for example, a search intent with query
        // " cats " and no data gives "cats", since the result is trimmed.
        if (TextUtils.isEmpty(url)) {
            url = IntentUtils.getStringExtra(intent, SearchManager.QUERY);
        }
        return url == null ? "" : url.trim();
    }

    public static PackageSource resolvePackageSource(String packageName, Intent intent) {
        // The intent counts as this package's when its application-id extra or its explicit
        // package equals packageName. With a null intent, only a null packageName matches, because
        // TextUtils.equals treats two nulls as equal.
        String sender = intent == null ? null : IntentUtils.getStringExtra(intent, EXTRA_APPLICATION_ID);
        if (TextUtils.equals(packageName, sender)
                || (intent != null && TextUtils.equals(packageName, intent.getPackage()))) {
            return PackageSource.CHROME;
        }
        return PackageSource.EXTERNAL;
    }

    /**
     * The browser's own start from the home screen: it carries nothing to open.
     */
    public boolean isInternalIntent(Activity activity, Intent intent) {
        // A MAIN intent that carries data is not counted as internal.
        return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getData() == null;
    }

    /**
     * An intent with nothing to route is left to the activity.
     */
    public boolean interceptIntent(Activity activity, Intent intent) {
        // Only a null intent is intercepted; any real intent goes on to be handled.
        return intent == null;
    }

    public void handleIntent(Activity activity, Intent intent) {
        // The result of resolveIntent is dropped here, so callers can't tell whether anything was
        // opened.
        resolveIntent(activity, intent);
    }

    /**
     * Routes a VIEW intent's address (or an address with no action) or a web search's query to the callbacks. Returns whether the
     * intent asked for something to open.
     */
    public boolean resolveIntent(Activity activity, Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        String applicationId = IntentUtils.getStringExtra(intent, EXTRA_APPLICATION_ID);
        // Search actions are checked before the action filter below, which would otherwise reject
        // them.
        if (Intent.ACTION_WEB_SEARCH.equals(action) || Intent.ACTION_SEARCH.equals(action)) {
            String query = IntentUtils.getStringExtra(intent, SearchManager.QUERY);
            if (TextUtils.isEmpty(query)) {
                return false;
            }
            callbacks.onSearch(query, applicationId);
            return true;
        }
        // The app's own intents for the browser (IntentUtils) name an address without an action.
        if (action != null && !Intent.ACTION_VIEW.equals(action)) {
            return false;
        }
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }
        String url = data.toString();
        String referer = null;
        // The referrer comes from the activity, not from the intent; with no activity it stays
        // null.
        Uri referrerUri = activity == null ? null : activity.getReferrer();
        if (referrerUri != null) {
            referer = referrerUri.toString();
        }
        int tabId = IntentUtils.getIntExtra(intent, LaunchTarget.BRING_TAB_TO_FRONT.name(), -1);
        LaunchTarget target;
        // The order of these tests sets the precedence. Incognito comes first, then a given tab
        // id. Next comes a new tab, when one is asked for, when no application id is given, or
        // when the sender is this app. Only another app's id leads to reusing that app's tab: for
        // example, a VIEW intent from another app with no other extras gives
        // REUSE_APP_ID_MATCHING_TAB_ELSE_NEW_TAB.
        if (IntentUtils.getBooleanExtra(intent, EXTRA_OPEN_NEW_INCOGNITO_TAB, false)) {
            target = LaunchTarget.OPEN_NEW_INCOGNITO_TAB;
        } else if (tabId != -1) {
            target = LaunchTarget.BRING_TAB_TO_FRONT;
        } else if (IntentUtils.getBooleanExtra(intent, Browser.EXTRA_CREATE_NEW_TAB, false)
                || TextUtils.isEmpty(applicationId) || TextUtils.equals(applicationId, packageName)) {
            target = LaunchTarget.OPEN_NEW_TAB;
        } else {
            target = LaunchTarget.REUSE_APP_ID_MATCHING_TAB_ELSE_NEW_TAB;
        }
        callbacks.onOpenLink(url, referer, null, target, applicationId, tabId, false, intent);
        return true;
    }
}
