/*
 * A base class for custom preference rows under this package name. The three standard constructors
 * pass straight to the androidx Preference.
 */
package miui.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's preference, written on androidx.preference: the app's custom rows extend it.
 */
public class Preference extends androidx.preference.Preference {
    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context) {
        super(context);
    }
}
