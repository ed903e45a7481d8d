package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the crash-reporting SDK (com.crashlytics.android:crashlytics), which is not served.
 * Nothing is sent anywhere: what the app hands it is recorded in the lists below.
 */
public class Crashlytics {
    public static final List<Throwable> loggedExceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    public static final List<String> loggedMessages = Collections.synchronizedList(new ArrayList<String>());

    private static final Crashlytics INSTANCE = new Crashlytics();

    /**
     * The stand-in needs no start-up, so there is always an instance.
     */
    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }

    public static void log(String message) {
        loggedMessages.add(message);
    }
}
