/*
 * Lets screens extend PreferenceFragmentCompat under this package name while building their
 * preference tree themselves.
 */
package miui.support.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The support library's preference screen, written on androidx's PreferenceFragmentCompat. The
 * app's screens load their preferences themselves in onCreate (addPreferencesFromResource), so
 * onCreatePreferences has nothing to add.
 */
public class PreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Empty body: the callback is abstract in PreferenceFragmentCompat and adds nothing here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
