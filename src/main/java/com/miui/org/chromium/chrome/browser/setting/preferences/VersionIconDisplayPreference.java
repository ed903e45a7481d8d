/*
 * Shows a version label built from the version name and a tag suffix. Taps on the icon are counted
 * by registerClickAndCheck. The fifth quick tap opens this preference's fragment in
 * BrowserSettingsActivity and shows a developer-mode toast.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceViewHolder;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.setting.BrowserSettingsActivity;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.support.preference.Preference;

public class VersionIconDisplayPreference extends Preference implements View.OnClickListener {
    /**
     * The tap counter and the time of the last tap together hold the state of a run of quick taps;
     * both return to 0 when a run completes.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;

    public VersionIconDisplayPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A tap 500 ms or more after the last one restarts the count at 1; otherwise the count goes up
     * by one. For example, taps at 0, 300, 600, 900 and 1200 ms count 1 through 5, and the fifth
     * returns true and resets both fields. A pause of 500 ms before the fifth tap would reset the
     * count to 1.
     */
    private boolean registerClickAndCheck() {
        clickCount = (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime >= 500 ? 0 : 1) != 0 ? clickCount + 1 : 1;
        lastClickTime = System.currentTimeMillis();
        boolean reached = clickCount >= 5;
        if (reached) {
            clickCount = 0;
            lastClickTime = 0;
        }
        return reached;
    }

    private void openDeveloperMode() {
        if (registerClickAndCheck()) {
            String fragment = getFragment();
            Context context = getContext();
            if (context != null) {
                // Unlike the privacy screen's intent, no key extra is added, only the fragment and
                // the title.
                Intent intent = new Intent(context, BrowserSettingsActivity.class);
                intent.putExtra("browser_preference_show_fragment", fragment);
                intent.putExtra("browser_preference_show_fragment_title", getTitle());
                context.startActivity(intent);
                SafeToast.makeText(context, "enter develop mode !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView versionTv = (TextView) holder.findViewById(R.id.version_info_tv);
        // The label is "V" followed by the version name and then the suffix from AppInfo.
        String versionInfo = "V" + DeviceInfo.getVersionName(getContext()) + AppInfo.getVersionTagSuffix();
        versionTv.setText(versionInfo);

        View view = holder.findViewById(R.id.icon);
        view.setOnClickListener(this);
        holder.itemView.setBackground(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.icon) {
            openDeveloperMode();
        }
    }
}
