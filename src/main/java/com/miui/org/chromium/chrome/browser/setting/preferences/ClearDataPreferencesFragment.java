/*
 * Loads the clear-data preferences from XML and makes this fragment the click listener of every
 * top-level entry. A click is matched by key to one BrowserPreferences clear call, which is
 * followed by a short toast.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import miui.globalbrowser.common.util.SafeToast;
import miui.support.preference.PreferenceFragment;

/**
 * The Clear data screen: a tap on an entry clears that kind of the browser's data (history, cache,
 * cookies, form data) through BrowserPreferences.
 */
public class ClearDataPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.clear_data_preferences);
        PreferenceScreen screen = getPreferenceScreen();
        // Only the screen's direct children get the listener; entries nested inside a category
        // would not.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BrowserPreferences prefs = BrowserPreferences.getInstance();
        String key = preference.getKey();
        if ("clear_history".equals(key)) {
            prefs.clearHistory();
        } else if ("clear_cache".equals(key)) {
            prefs.clearWebCache();
        } else if ("clear_cookies".equals(key)) {
            prefs.clearCookies();
        } else if ("clear_form_data".equals(key)) {
            prefs.clearFormData();
        } else {
            // An unknown key returns false, so the preference's default click handling runs and no
            // toast is shown.
            return false;
        }
        SafeToast.makeText(getActivity(), R.string.pref_clear_data_done, Toast.LENGTH_SHORT).show();
        return true;
    }
}
