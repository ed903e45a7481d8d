/*
 * Static access to the application context and default preferences. Everything delegates to
 * AppInfo, so calls must come after the application has set it up.
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import miui.globalbrowser.common.AppInfo;

/**
 * The application context and the app's default preferences, reachable from anywhere.
 */
public class GlobalContext {
    /**
     * Nothing to hold: the context comes from AppInfo, which the application sets up.
     */
    public static void init(Context context) {
    }

    /**
     * Whatever AppInfo holds is returned, with no caching here.
     */
    public static Context getContext() {
        return AppInfo.getAppContext();
    }

    /**
     * The default preferences file of the package (the one PreferenceManager uses).
     */
    public static SharedPreferences getPreferences() {
        // The context is used without a null check, so this must not run before AppInfo has a
        // context.
        Context context = getContext();
        // For a package named "com.example.app" this opens "com.example.app_preferences".
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Same as getContext.
     */
    public static Context get() {
        return getContext();
    }
}
