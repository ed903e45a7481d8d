package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceViewHolder;

import com.miui.org.chromium.chrome.R;

import miui.support.preference.Preference;

/**
 * Shown as a button labelled with the preference title. Taps on the button are passed to the
 * preference's click listener, if one is set, and to its change listener as a change to true.
 */
public class RebootPreference extends Preference implements View.OnClickListener {
    private Button rebootButton;

    public RebootPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The layout must contain button_preference, or the next line throws.
        rebootButton = (Button) holder.findViewById(R.id.button_preference);
        rebootButton.setOnClickListener(this);
        holder.itemView.setBackground(null);
        rebootButton.setText(getTitle());
    }

    @Override
    public void onClick(View v) {
        if (getOnPreferenceClickListener() != null) {
            getOnPreferenceClickListener().onPreferenceClick(this);
        }
        // The settings screen hears the reset as this preference's change to true.
        callChangeListener(true);
    }
}
