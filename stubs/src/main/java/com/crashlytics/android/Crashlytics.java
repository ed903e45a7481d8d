/*
 * Both log calls drop their input, where the real SDK keeps it for the next crash report.
 */
package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting SDK (com.crashlytics.android:crashlytics), which is not served.
 * Nothing is sent anywhere.
 */
public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    /**
     * The stand-in needs no start-up, so there is always an instance.
     */
    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
    }

    public static void log(String message) {
    }
}
