/*
 * Shows the version preference screen from an XML resource and handles taps on its
 * check-for-new-version entry. onCreate loads the preferences, makes this fragment the click
 * listener, reads the update-due flag and registers a local broadcast receiver, which onDestroy
 * unregisters. A tap on the version-check key runs a network check that shows a long toast when
 * offline. onCreateView wraps the standard preference list in a FrameLayout so the list can be
 * placed inside it.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import com.miui.org.chromium.chrome.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;

import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.support.preference.PreferenceFragment;

public class VersionPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * The field keeps one receiver object, so the unregisterReceiver call in onDestroy matches the
     * registration made in onCreate.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    public VersionPreferenceFragment() {
        VersionCheckState state = VersionCheckState.NORMAL;
    }

    /**
     * Returns false and shows a long toast when NetworkUtil reports no network. getActivity() is
     * dereferenced, so the fragment must be attached.
     */
    private boolean isNetworkAvailable() {
        if (!NetworkUtil.hasNetwork(getActivity().getApplicationContext())) {
            SafeToast.makeText(getActivity().getApplicationContext(), R.string.version_check_no_network, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void initProvider() {
        getActivity().getApplicationContext();
        KvPrefs.isVersionUpdateDue();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The && short-circuits, so the network check and its toast run only for the version-check
        // key. Every click returns true, matching key or not, and so counts as handled.
        if (TextUtils.equals(preference.getKey(), "pref_key_check_new_version") && !isNetworkAvailable()) {
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.version_preferences);
        // The key must exist in version_preferences, or setOnPreferenceClickListener is called on
        // null.
        findPreference("pref_key_check_new_version").setOnPreferenceClickListener(this);
        initProvider();
        IntentFilter intentFilter = new IntentFilter();
        // Registered on the application context's manager; onDestroy unregisters the same receiver
        // from the same manager, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The list is added at full width and wrap-content height, centred vertically, so a short
        // list sits in the middle of the screen.
        FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
        View onCreateView = super.onCreateView(layoutInflater, frameLayout, bundle);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        frameLayout.addView(onCreateView, layoutParams);
        return frameLayout;
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while the fragment is still attached and getActivity()
        // still supplies a context.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    enum VersionCheckState {
        NORMAL,
        CHECKING,
        UPDATE,
        DOWNLOADING,
        PAUSE,
        NEWEST,
        NO_NETWORK,
        INSTALL,
        DOWNLOAD_FAILED,
        RESUME_DOWNLOAD
    }
}
