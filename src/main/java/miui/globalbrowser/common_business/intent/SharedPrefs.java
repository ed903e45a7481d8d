/*
 * Thin wrapper over one private SharedPreferences file. Each call looks the file up again by name
 * through AppInfo's application context, so AppInfo must be initialised before the first get or
 * put.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;
import android.content.SharedPreferences;

import miui.globalbrowser.common.AppInfo;

/**
 * A named preferences file of the app. The file is opened on first use through the application
 * context, so an instance may be created before AppInfo.init has run.
 */
public class SharedPrefs {
    private final String name;

    public SharedPrefs(String name) {
        this.name = name;
    }

    private SharedPreferences prefs() {
        return AppInfo.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        prefs().edit().putString(key, value).apply();
    }
}
