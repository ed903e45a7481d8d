/*
 * A preference that shows its title in a custom summary TextView. On each bind it sets a click
 * listener that copies the AnonymousIdentity value to the clipboard as plain text and shows a
 * toast. A separate toast is shown when no clipboard service is available.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceViewHolder;

import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.support.preference.Preference;

public class UUIDPreference extends Preference {

    public UUIDPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    };

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView uuidPreferenceTv = (TextView) holder.findViewById(R.id.preference_summary_tv);

        // Set again on every bind, replacing any click listener set from outside. It returns
        // false, so the click is reported as not handled.
        setOnPreferenceClickListener(preference -> {
            ClipboardManager myClipboard = (ClipboardManager) AppInfo.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("select text", AnonymousIdentity.INSTANCE.get());
            if (myClipboard != null) {
                myClipboard.setPrimaryClip(myClip);
                SafeToast.makeText(AppInfo.getAppContext(),R.string.copy_uuid, Toast.LENGTH_SHORT).show();
            } else {
                SafeToast.makeText(getContext(),R.string.close_copy_uuid, Toast.LENGTH_SHORT).show();
            }
            return false;
        });


        uuidPreferenceTv.setText(getTitle());
    }
}
