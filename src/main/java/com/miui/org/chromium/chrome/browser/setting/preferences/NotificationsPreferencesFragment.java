/*
 * Shows the notification settings from an XML resource, listens for changes on the main switch and
 * the news, novels and videos switches, and removes the notifications category from the screen.
 * Only the main switch's value is copied to BrowserPreferences. Every change is accepted, so the
 * framework stores each switch's new value.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.os.Bundle;

import androidx.preference.Preference;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import miui.support.preference.PreferenceFragment;

public class NotificationsPreferencesFragment
        extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private static final String PREFERENCE_ENABLE_NOTIFICATIONS = "enable_notifications";
    private static final String PREFERENCE_ENABLE_NEWS = "enable_news";
    private static final String PREFERENCE_ENABLE_NOVELS = "enable_novels";
    private static final String PREFERENCE_ENABLE_VIDEOS = "enable_videos";
    private static final String PREFERENCE_NOTIFICATIONS_CATEGORY = "notifications_category";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.browser_notification_preferences);

        Preference mainSwitch = findPreference(PREFERENCE_ENABLE_NOTIFICATIONS);
        mainSwitch.setOnPreferenceChangeListener(this);
        findPreference(PREFERENCE_ENABLE_NEWS).setOnPreferenceChangeListener(this);
        findPreference(PREFERENCE_ENABLE_NOVELS).setOnPreferenceChangeListener(this);
        findPreference(PREFERENCE_ENABLE_VIDEOS).setOnPreferenceChangeListener(this);
        Preference categoryPreference = findPreference(PREFERENCE_NOTIFICATIONS_CATEGORY);
        // Removed from the screen after the listeners above are attached.
        getPreferenceScreen().removePreference(categoryPreference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Only the main switch is mirrored into BrowserPreferences; other keys fall through and
        // are accepted unchanged.
        if (PREFERENCE_ENABLE_NOTIFICATIONS.equals(key)) {
            boolean isEnabled = ((Boolean) newValue).booleanValue();
            BrowserPreferences.getInstance().setNotificationsEnabled(isEnabled);
            getActivity();
        }
        return true;
    }
}
