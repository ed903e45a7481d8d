/*
 * Builds the browser's main settings screen from an XML preference resource and routes taps and
 * value changes on its entries to browser preferences, analytics, broadcasts and other screens.
 * onCreate loads the resource, makes this fragment the click or change listener of chosen entries,
 * and removes entries that do not apply to this device or mode, such as one of the two search
 * engine lists and the feedback entry. Taps on entries that name a fragment open
 * BrowserSettingsActivity for it, and other taps are matched by key. Turning on the
 * default-browser switch sets a pending flag and opens the system chooser. The next onResume then
 * calls updateSwitchStatus, which checks the outcome once and swaps the entries to match.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.external.DefaultBrowserHelper;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.search.SearchEngineChecker;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;
import com.miui.org.chromium.chrome.browser.search.SearchEngineNotification;
import com.miui.org.chromium.chrome.browser.setting.BrowserSettingsActivity;
import com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserSettingHelper;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.DeviceUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.components.api.FullScreenFeature;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.dialog.ScoreDialog;
import miui.support.preference.CheckBoxPreference;
import miui.support.preference.ListPreference;
import miui.support.preference.PreferenceFragment;

public class MainPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
    /**
     * Switch shown while this app is not the default browser; onCreate keeps it in generalPref
     * only in that case, and removes it when it is already the default.
     */
    private Preference defaultBrowserPreference;
    /**
     * Disabled entry whose summary names the current default browser; shown in place of the switch
     * once this app is the default.
     */
    private Preference showCurrentBrowserPreference;
    private PreferenceGroup generalPref;
    /**
     * Written only by updateSwitchStatus after a chooser round trip.
     */
    private boolean isCurrentDefaultBrowser = false;
    /**
     * Set when the chooser is opened from onPreferenceChange and cleared by the next
     * updateSwitchStatus, so the default check, toast and report run once per chooser launch.
     */
    private boolean waitingForCurrentDefaultBrowserChooser = false;

    /**
     * BrowserSettingsActivity reads these two extras to decide which sub-screen fragment to show
     * and which title to give it.
     */
    private Intent createPreferenceIntent(Context context, String fragment, String title) {
        Intent intent = new Intent(context, BrowserSettingsActivity.class);
        intent.putExtra("browser_preference_show_fragment", fragment);
        intent.putExtra("browser_preference_show_fragment_title", title);
        return intent;
    }

    // Refreshes the default browser entries after returning from the system chooser.
    private void updateSwitchStatus() {
        Activity activity = getActivity();
        // The flag is cleared before the check, so later resumes do nothing until the chooser is
        // opened again; a missing or finishing activity leaves the flag set for a later resume.
        if (waitingForCurrentDefaultBrowserChooser && activity != null && !activity.isFinishing()) {
            waitingForCurrentDefaultBrowserChooser = false;
            isCurrentDefaultBrowser = DefaultBrowserHelper.isDefaultBrowser(activity, activity.getPackageName());
            // On success the switch is swapped for the disabled summary entry, a toast is shown,
            // and the change is both stored and reported as "success".
            if (isCurrentDefaultBrowser) {
                generalPref.removePreference(defaultBrowserPreference);
                showCurrentBrowserPreference.setSummary(DeviceUtils.getDefaultBrowserSummary(activity));
                showCurrentBrowserPreference.setEnabled(false);
                generalPref.addPreference(showCurrentBrowserPreference);

                SafeToast.makeText(activity, activity.getString(R.string.set_default_browser_success), Toast.LENGTH_SHORT).show();
                DefaultBrowserSettingHelper.setHadSetDefaultBrowser(true);
                DefaultBrowserSettingHelper.reportSettingEvent("success");
            } else {
                ((CheckBoxPreference) defaultBrowserPreference).setChecked(false);
                // On failure the switch is unchecked again; where legacy settings are needed both
                // entries are removed, so neither the switch nor the summary stays on screen.
                if (DefaultBrowserHelper.isLegacySettingsNeeded(activity)) {
                    generalPref.removePreference(showCurrentBrowserPreference);
                    generalPref.removePreference(defaultBrowserPreference);
                }
            }
        }
    }

    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity != null && activity.isFinishing()) {
        }
    }

    /**
     * Copies the selected entry's label into the summary, so callers run it after each setValue to
     * keep the text in step with the value.
     */
    private void syncSummary(ListPreference listPreference) {
        listPreference.setSummary(listPreference.getEntry());
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each findPreference call below expects its key to exist in this resource; a missing key
        // gives null, and the next listener call on it throws a NullPointerException.
        addPreferencesFromResource(R.xml.browser_main_preferences);

        // These header entries need only tap handling: those with a fragment open a sub-screen,
        // and the rest are matched by key in onPreferenceClick.
        Preference pref = findPreference("pref_header_key_privacy");
        pref.setOnPreferenceClickListener(this);
        pref =  findPreference("pref_header_key_clear_data");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("pref_header_key_advanced");
        pref.setOnPreferenceClickListener(this);

        // Reset acts when its value changes to checked, so it gets a change listener rather than a
        // click listener.
        pref = findPreference("reset_default_preferences");
        pref.setOnPreferenceChangeListener(this);
        pref = findPreference("pref_header_privacy_agreement");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("pref_header_privacy_policy");
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("pref_header_key_rate_app");
        pref.setOnPreferenceClickListener(this);

        // Kept in a field so updateSwitchStatus can later remove and re-add the default-browser
        // entries in this group.
        generalPref = (PreferenceGroup) findPreference("pref_header_key_general");
        defaultBrowserPreference =  generalPref.findPreference("set_default_browser");
        showCurrentBrowserPreference = generalPref.findPreference("show_default_browser");

        Preference webDownloaderPref = generalPref.findPreference("js_downloader_enabled");
        // When the downloader config is off, the option is set checked before it is removed, so
        // the hidden option holds true.
        if (!KvPrefs.isJsDownloaderConfigEnabled()) {
            ((CheckBoxPreference) webDownloaderPref).setChecked(true);
            generalPref.removePreference(webDownloaderPref);
        }

        Activity activity = getActivity();
        if (activity != null) {
            // Already default: the switch is removed and the disabled summary entry stays.
            // Otherwise the summary entry goes, the switch is listened to and shown unchecked, and
            // on legacy-settings devices it is removed too.
            if (DefaultBrowserHelper.isDefaultBrowser(activity, activity.getPackageName())) {
                generalPref.removePreference(defaultBrowserPreference);
                showCurrentBrowserPreference.setSummary(DeviceUtils.getDefaultBrowserSummary(activity));
                showCurrentBrowserPreference.setEnabled(false);
            } else {
                generalPref.removePreference(showCurrentBrowserPreference);

                defaultBrowserPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) defaultBrowserPreference).setChecked(false);
                if (DefaultBrowserHelper.isLegacySettingsNeeded(activity)) {
                    generalPref.removePreference(defaultBrowserPreference);
                }
            }
        }

        Preference pref2;

        // Only one search engine list stays: external search mode keeps "external_search_engine",
        // otherwise "search_engine". pref2 is left pointing at the kept list for the checker step
        // below.
        if (BrowserPreferences.isExternalSearch()) {
            generalPref.removePreference(findPreference("search_engine"));
            pref2 = findPreference("external_search_engine");
            pref2.setOnPreferenceChangeListener(this);
            syncSummary((ListPreference) pref2);
        } else {
            generalPref.removePreference(findPreference("external_search_engine"));
            pref2 = findPreference("search_engine");
            pref2.setOnPreferenceChangeListener(this);
            SearchEngineDataProvider instance = SearchEngineDataProvider.getInstance(getActivity());
            ListPreference listPreference = (ListPreference) pref2;
            // The stored value is passed through matchEngineName before the summary is synced, so
            // the list shows whatever name the provider matches it to.
            listPreference.setValue(instance.matchEngineName(listPreference.getValue()));
            syncSummary(listPreference);
        }

        Resources resources = getResources();
        // With the checker enabled, the kept list takes its summary and value from the engine name
        // in BrowserPreferences, found as the string resource "search_<name>". For example the
        // name "foo" needs R.string.search_foo; an identifier of 0 means no such resource, and the
        // list stays as set above.
        if (SearchEngineChecker.getInstance(getActivity().getApplicationContext()).isEnabled()) {
            String packageName = getActivity().getPackageName();
            String searchEngineName = BrowserPreferences.getInstance().getSearchEngineName();
            int identifier = resources.getIdentifier("search_" + searchEngineName, "string", packageName);
            if (identifier != 0) {
                pref2.setSummary(resources.getString(identifier));
                ((ListPreference) pref2).setValue(searchEngineName);
            }
        }

        pref2 = findPreference("pref_text_zoom_size");
        pref2.setOnPreferenceChangeListener(this);
        syncSummary((ListPreference) pref2);

        pref2 = findPreference("pref_header_send_feedback");
        Intent intent = new Intent("miui.intent.action.BUGREPORT");

        // The feedback entry stays only if some activity handles the BUGREPORT action; otherwise
        // it is removed from "other_group", so a tap never starts an intent nothing can handle.
        if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            pref2.setOnPreferenceClickListener(this);
        } else {
            ((PreferenceGroup) findPreference("other_group")).removePreference(pref2);
        }

        pref = findPreference("pref_header_key_version");
        // Summary is "V", then the version name, then the tag suffix; a version name "1.2" gives
        // "V1.2" followed by the suffix.
        pref.setSummary("V" + DeviceInfo.getVersionName(getActivity().getApplicationContext()) + AppInfo.getVersionTagSuffix());
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("pref_header_key_nav_mode");
        // Both the summary and the selected index follow DeviceInfo.isFeatureEnabled: enabled
        // gives index 1 and the "show" text, disabled gives index 0 and the "hide" text. The entry
        // is then removed from "other_group", so this screen does not show it.
        pref.setSummary(DeviceInfo.isFeatureEnabled() ? resources.getString(R.string.settings_header_descriptions_show) : resources.getString(R.string.settings_header_descriptions_hide));
        ((ListPreference) pref).setValueIndex(DeviceInfo.isFeatureEnabled() ? 1 : 0);
        pref.setOnPreferenceClickListener(this);
        pref.setOnPreferenceChangeListener(this);
        ((PreferenceGroup) findPreference("other_group")).removePreference(pref);

        findPreference("default_show_incognito").setOnPreferenceChangeListener(this);
        findPreference("enable_incognito_mode").setOnPreferenceClickListener(this);

        pref2 = findPreference("web_full_screen_enabled");
        boolean isBrowserFullScreen = BrowserPreferences.getInstance().isWebFullScreenEnabled();
        // Default and checked state both come from BrowserPreferences, so the box shows the stored
        // setting and not the XML default.
        pref2.setDefaultValue(isBrowserFullScreen);
        ((CheckBoxPreference) pref2).setChecked(isBrowserFullScreen);
        pref2.setOnPreferenceChangeListener(this);

        pref2 = findPreference("pref_default_translate_language");
        pref2.setOnPreferenceChangeListener(this);
        // The list value comes from BrowserPreferences, and the summary is synced to it.
        String translateLanguage = BrowserPreferences.getInstance().getTranslateLanguage();
        ListPreference listPreference = (ListPreference) pref2;
        listPreference.setValue(translateLanguage);
        syncSummary(listPreference);
    }

    @Override 
    public void onResume() {
        super.onResume();
        // Resuming is how this screen learns the chooser has closed, so the pending
        // default-browser check runs here.
        updateSwitchStatus();
    }

    @Override 
    public boolean onPreferenceClick(Preference preference) {
        // Entries without a fragment are handled by key here and return false. Entries with one
        // open BrowserSettingsActivity with their title and return true, even when there is no
        // activity to start it from.
        String fragment = preference.getFragment();
        Activity activity = getActivity();

        if (TextUtils.isEmpty(fragment)) {
            if (activity != null) {
                if (TextUtils.equals(MainPreferenceFragment.PREF_SEND_FEEDBACK, preference.getKey())) {
                    Intent intent = new Intent("miui.intent.action.BUGREPORT");
                    intent.putExtra("packageName", activity.getPackageName());
                    activity.startActivity(intent);
                } else if (TextUtils.equals(MainPreferenceFragment.PREF_HEADER_KEY_PAPER_MODE, preference.getKey())) {
                    // Opens the system Settings sub-screen for paper mode by explicit component
                    // name; any Throwable from startActivity, such as a missing component, is
                    // swallowed and the tap does nothing.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.MAIN");
                    String string = getResources().getString(R.string.pref_header_key_paper_mode);
                    intent.putExtra(":android:show_fragment", "com.android.settings.display.PaperModeFragment");
                    intent.putExtra(":android:no_headers", true);
                    intent.putExtra(":settings:show_fragment_title", string);
                    intent.setClassName("com.android.settings", "com.android.settings.SubSettings");
                    try {
                        getActivity().startActivity(intent);
                    } catch (Throwable e) {}
                } else if (TextUtils.equals(MainPreferenceFragment.PREF_HEADER_KEY_PRIVACY_AGREEMENT, preference.getKey())) {
                    IntentUtils.openUrlInBrowser(activity, PrivacyManager.getInstance().getEulaUrl());
                } else if (TextUtils.equals(MainPreferenceFragment.PREF_HEADER_KEY_PRIVACY_POLICY, preference.getKey())) {
                    IntentUtils.openUrlInBrowser(activity, PrivacyManager.getInstance().getPrivacyPolicyUrl());
                } else if (TextUtils.equals(PREF_HEADER_KEY_RATE_APP, preference.getKey())) {
                    ScoreDialog.showDialog("setting", activity);
                } else if (TextUtils.equals("enable_incognito_mode", preference.getKey())) {
                    // A local broadcast reaches only receivers in this app, which can react to the
                    // incognito setting.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ACTION_INCOGNITO_MODE_PREFERENCES_UPDATE"));
                }
                return false;
            }
            return false;
        }

        if (activity != null) {
            // The title is turned into the sub-screen title; an entry with a fragment but no title
            // would throw here.
            activity.startActivity(createPreferenceIntent(activity, fragment, preference.getTitle().toString()));
        }

        return true;
    }

    @Override 
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (getActivity() == null) {
            // With no activity, every change is rejected.
            return false;
        }

        String key = preference.getKey();

        // Both search lists are handled alike: an analytics event records the old and new engine,
        // the list value, summary and stored engine are updated, and the modified flag is set only
        // when the name really changes. Picking "a" while "a" is current leaves the flag as it is.
        if ("search_engine".equals(key) || "external_search_engine".equals(key)) {
            String searchEngineName = BrowserPreferences.getInstance().getSearchEngineName();
            String newEngine = (String) newValue;

            Map<String, String> params = new HashMap<>();
            params.put("engine_current", searchEngineName);
            params.put("engine_afterswitch", newEngine);
            Analytics.trackWithParams("switch_search_engine", params);

            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue(newEngine);
            syncSummary(listPreference);
            BrowserPreferences.getInstance().setSearchEngine(newEngine);
            if (!TextUtils.equals(searchEngineName, newEngine)) {
                BrowserPreferences.getInstance().setSearchEngineModified(true);
            }
        } else if ("pref_text_zoom_size".equals(key)) {
            ListPreference listPreference2 = (ListPreference) preference;
            String zoom = (String) newValue;
            listPreference2.setValue(zoom);
            syncSummary(listPreference2);
            // The tip toast appears only for values BrowserPreferences does not count as the
            // default zoom.
            if (!BrowserPreferences.isDefaultTextZoom(zoom)) {
                SafeToast.makeText(getActivity(), R.string.text_zoom_tip, Toast.LENGTH_SHORT).show();
            }
        } else if ("miui_quicksearch_enabled".equals(key)) {
            // The notification helper is shown or updated when on and cancelled when off; true
            // lets the framework store the new value.
            boolean enabled = ((Boolean) newValue).booleanValue();
            SearchEngineNotification searchEngineNotification = new SearchEngineNotification(getActivity(), enabled);
            if (enabled) {
                searchEngineNotification.update();
            } else {
                searchEngineNotification.cancel();
            }
            return true;
        } else if ("reset_default_preferences".equals(key)) {
            // Only checking it puts the settings back to their defaults and restarts the browser
            // with the "--restart--" action. Unchecking falls through to return false.
            if (((Boolean) newValue).booleanValue()) {
                BrowserPreferences.getInstance().resetPreferences();
                startActivity(new Intent("--restart--", null, getActivity(), ChromeTabbedActivity.class));
                return true;
            }
        } else {
            if ("pref_header_key_nav_mode".equals(key)) {
                ListPreference listPreference3 = (ListPreference) preference;
                // The value is set only when it differs; this branch then returns false at the
                // end.
                if (!listPreference3.getValue().equals(newValue)) {
                    listPreference3.setValue((String) newValue);
                }
            } else {
                if ("fling_on_border_gesture".equals(key)) {
                    ListPreference listPreference4 = (ListPreference) preference;
                    listPreference4.setValue((String) newValue);
                    syncSummary(listPreference4);
                    // Value and summary are already applied here, so false keeps the framework
                    // from applying them again.
                    return false;
                }
                if (TextUtils.equals("set_default_browser", key)) {
                    boolean enabled = ((Boolean) newValue).booleanValue();
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return false;
                    }

                    // Only turning on acts: the pending flag is set before the chooser opens, so
                    // onResume can check the outcome. Returning true lets the box show checked
                    // until then, and updateSwitchStatus unchecks it if this app did not become
                    // the default.
                    if (enabled) {
                        waitingForCurrentDefaultBrowserChooser = true;
                        DefaultBrowserHelper.openDefaultBrowserChooser(activity, true);
                        AnalyticsConfig.setReferrer("settings");
                        DefaultBrowserSettingHelper.reportSettingEvent("settings_click");
                    }
                    return true;
                } else if (TextUtils.equals("default_show_incognito", key)) {
                    // The click is recorded whatever the new value, but the analytics event fires
                    // only when the option is turned on.
                    KvPrefs.setIncognitoHasClicked();
                    boolean enabled = ((Boolean) newValue).booleanValue();
                    if (enabled) {
                        Analytics.track("incognito_mode_default");
                    }
                    return true;
                } else if (TextUtils.equals("web_full_screen_enabled", key)) {
                    // The new value is stored first, so the FullScreenFeature observers read the
                    // updated setting when notified.
                    BrowserPreferences.getInstance().setWebFullScreenEnabled(((Boolean) newValue).booleanValue());
                    ObserverManager.getCallBackInterface(FullScreenFeature.class).onFullScreenSettingChanged();
                    return true;
                } else if ("pref_default_translate_language".equals(key)) {
                    ListPreference listPreference5 = (ListPreference) preference;
                    String language = (String) newValue;
                    listPreference5.setValue(language);
                    syncSummary(listPreference5);
                    // Stored in BrowserPreferences, which onCreate reads to set this list's value.
                    BrowserPreferences.getInstance().setTranslateLanguage(language);
                }
            }
        }
        // Reached by branches that applied the value themselves, by unchecking reset, and by keys
        // with no branch.
        return false;
    }

    /**
     * These keys are matched against entry keys in onPreferenceClick, so each must equal the key
     * in the XML resource.
     */
    private static final String PREF_SEND_FEEDBACK = "pref_header_send_feedback";
    private final static String PREF_HEADER_KEY_PRIVACY_AGREEMENT = "pref_header_privacy_agreement";
    private final static String PREF_HEADER_KEY_PRIVACY_POLICY = "pref_header_privacy_policy";

    private static final String PREF_HEADER_KEY_RATE_APP = "pref_header_key_rate_app";
    private static final String PREF_HEADER_KEY_PAPER_MODE = "pref_header_key_paper_mode";
}
