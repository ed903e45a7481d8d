/*
 * Static snapshot of the locale and the package version, filled by init when the class first loads
 * and again whenever init is called. A later locale change is not reflected until init runs again.
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.util.Locale;

import miui.globalbrowser.common.AppInfo;

/**
 * App-wide values read once from the device and the package: language, region, version.
 */
public class AppConstants {
    public static final String BUILD_VARIANT = "release";
    public static String VERSION_NAME = "";
    public static String language;
    public static String region;
    /** language and region under the names other callers use. */
    public static String LANGUAGE;
    public static String REGION;
    /** The region as sent to the servers in the "r" request flag. */
    public static String REQUEST_FLAG;
    /** A search engine name to list besides the built-in ones; null when there is none. */
    public static String extraSearchName;
    /**
     * The settings key of the language the user chose for the browser's content.
     */
    public static final String KEY_LANGUAGE = "pref_key_language";

    static {
        // Runs on first use of the class. If the application context is not set yet, VERSION_NAME
        // stays empty until a later init call.
        init();
    }

    /**
     * Reads the current locale and the package's version name again.
     */
    public static void init() {
        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        region = locale.getCountry();
        // REQUEST_FLAG, LANGUAGE and REGION are plain copies made at this moment. Assigning one of
        // them later leaves the others unchanged.
        REQUEST_FLAG = region;
        LANGUAGE = language;
        REGION = region;
        Context context = AppInfo.getAppContext();
        if (context != null) {
            PackageInfo info = PackageUtils.getPackageInfo(context, context.getPackageName(), 0);
            // When there is no package info or no version name, the previous VERSION_NAME is kept.
            if (info != null && info.versionName != null) {
                VERSION_NAME = info.versionName;
            }
        }
    }

    /**
     * Content is asked for in English while the system language is unknown.
     */
    public static boolean isEnglishDefault() {
        // True only when the language read by the last init is null or empty.
        return TextUtils.isEmpty(language);
    }
}
