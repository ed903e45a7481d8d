/*
 * Exposes the androidx check box preference under this package name. The three constructors used
 * by XML inflation and by code pass through unchanged.
 */
package miui.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's check box preference, written on androidx.preference.
 */
public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }
}
