/*
 * Exposes the androidx list preference under this package name. The three constructors used by XML
 * inflation and by code pass through unchanged.
 */
package miui.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's list preference, written on androidx.preference.
 */
public class ListPreference extends androidx.preference.ListPreference {
    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context) {
        super(context);
    }
}
