/*
 * Hosts one preference fragment, chosen by class name from the intent, and closes when the up
 * arrow is pressed. The title extra may be an Integer resource id or a CharSequence; any other
 * type leaves the default title. The whole extras bundle is passed on, so the fragment reads
 * EXTRA_SHOW_FRAGMENT_KEY and any other extra itself.
 */
package com.miui.org.chromium.chrome.browser.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import miui.support.app.BaseActivity;

/**
 * The settings screen. It shows the preference fragment named by the intent (the root settings
 * screen when none is named) under the title the intent gives, as a string or a string resource.
 * The intent's extras, with the key of the preference to show, become the fragment's arguments.
 */
public class BrowserSettingsActivity extends BaseActivity {
    public static final String EXTRA_SHOW_FRAGMENT = "browser_preference_show_fragment";
    public static final String EXTRA_SHOW_FRAGMENT_TITLE = "browser_preference_show_fragment_title";
    public static final String EXTRA_SHOW_FRAGMENT_KEY = "browser_preference_show_fragment_key";
    private static final String MAIN_FRAGMENT =
            "com.miui.org.chromium.chrome.browser.setting.preferences.MainPreferenceFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The untyped get is used because the title may be stored as either an Integer or a
        // CharSequence.
        Object title = intent.getExtras() != null ? intent.getExtras().get(EXTRA_SHOW_FRAGMENT_TITLE) : null;
        if (title instanceof Integer) {
            setTitle((Integer) title);
        } else if (title instanceof CharSequence) {
            setTitle((CharSequence) title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the fragment from the saved state, so it is
        // created only on the first start.
        if (savedInstanceState == null) {
            String name = intent.getStringExtra(EXTRA_SHOW_FRAGMENT);
            if (TextUtils.isEmpty(name)) {
                name = MAIN_FRAGMENT;
            }
            // The fragment factory builds the class by name through its no-argument constructor. A
            // name that is not a loadable Fragment class fails here with an exception.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), name);
            // The extras may be null, which gives the fragment no arguments.
            fragment.setArguments(intent.getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
