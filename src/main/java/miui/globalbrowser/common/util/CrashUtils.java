/*
 * Sends exceptions and log messages to Crashlytics only when Crashlytics.getInstance() returns an
 * instance, so calls made before it is set up are silently dropped.
 */
package miui.globalbrowser.common.util;

import com.crashlytics.android.Crashlytics;

public class CrashUtils {
    public CrashUtils() {
    }

    private static boolean checkInitialized() {
        return Crashlytics.getInstance() != null;
    }

    public static void logException(Throwable throwable) {
        if (checkInitialized()) {
            Crashlytics.logException(throwable);
        }

    }

    public static void log(String message) {
        if (checkInitialized()) {
            Crashlytics.log(message);
        }

    }
}
